package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;

/**
 * Stand-in for SDL's SDLSurface: the view the game draws on, and its own window insets listener.
 */
public class SDLSurface extends SurfaceView implements View.OnApplyWindowInsetsListener {
    public SDLSurface(Context context) {
        super(context);
        setOnApplyWindowInsetsListener(this);
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        return insets;
    }
}
