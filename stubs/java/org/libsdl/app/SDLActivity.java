package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for SDL's Java layer (SDLActivity), which no package registry serves. It keeps only
 * what the project uses: the hooks it overrides, the insets call and SDL's start, which loads the
 * libraries, shows the surface and hands the arguments to the native main.
 */
public class SDLActivity extends Activity {
    private static SDLActivity mSingleton;

    public static native void onNativeInsetsChanged(int left, int right, int top, int bottom);

    private static native void nativeRunMain(String[] arguments);

    /** The running activity, as SDL keeps it for native code. */
    public static Context getContext() {
        return mSingleton;
    }

    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) System.loadLibrary(library);
        mSingleton = this;
        setContentView(createSDLSurface(this));
        // Calls the native main synchronously here, unlike SDL, which runs it on its own thread
        // once the surface is ready.
        nativeRunMain(getArguments());
    }
}
