/*
 * SDL activity that routes calls to the authorization, mod and save transfer helpers, passes
 * activity results on to them and tears them down on destroy. Before the native library starts,
 * getArguments has BuiltinResources install the bundled "game" asset tree into app storage, then
 * passes the resulting data, legacy-data and window-evidence paths as arguments. On Android 11 and
 * later it also reports safe-area insets to native code.
 */
package org.tallarix.sango;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.tallarix.common.MobileSaveTransfer;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public final class SangoActivity extends SDLActivity {
    /**
     * Null when the build switch is off, which is why every use is null-checked.
     */
    private final TestAuthorization testAuthorization = AuthorizationBuildConfig.ENABLED ? new TestAuthorization(this) : null;
    private final ModTransfer modTransfer = AuthorizationBuildConfig.MOD_MANAGEMENT ? new ModTransfer(this) : null;
    private final MobileSaveTransfer saveTransfer = new MobileSaveTransfer(this);

    /**
     * Does nothing when the helper is disabled.
     */
    public void showTestAuthorization(boolean fresh, String contact) {
        if (testAuthorization != null) testAuthorization.show(fresh, contact);
    }

    public void startModTransfer(String store, boolean remove) {
        if (modTransfer != null) modTransfer.start(store, remove);
    }

    public void showModResult(String message) {
        if (modTransfer != null) modTransfer.result(message);
    }

    static Intent createZipImportIntent() {
        return MobileSaveTransfer.createZipImportIntent();
    }

    /**
     * The callbacks route archive processing and the finish notice to native code.
     */
    public void startSaveTransfer(String storeName, boolean importing) {
        saveTransfer.start(
                storeName,
                importing,
                "Sango1-Saves",
                40L * 1024 * 1024,
                new MobileSaveTransfer.Callbacks() {
                    @Override
                    public String processArchive(String archivePath, String storeName, String workspacePath, int action) {
                        return processSaveArchive(archivePath, storeName, workspacePath, action);
                    }

                    @Override
                    public void finished(boolean imported) {
                        finishSaveTransfer(imported);
                    }
                });
    }

    private static native void finishSaveTransfer(boolean imported);

    private static native String processSaveArchive(String archivePath, String storeName, String workspacePath, int action);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The save transfer gets first claim and returns true when the result was its own.
        if (saveTransfer.selected(requestCode, resultCode, data)) {
            return;
        }
        // Mod picks are recognised by request code; everything else goes to SDL's handling.
        if (requestCode == ModTransfer.REQUEST && modTransfer != null) {
            modTransfer.selected(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Helpers are torn down before SDL's own destroy runs.
        if (testAuthorization != null) testAuthorization.destroy();
        if (modTransfer != null) modTransfer.destroy();
        saveTransfer.destroy();
        super.onDestroy();
    }

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context) {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                WindowInsets result = super.onApplyWindowInsets(view, insets);
                // Below API 30 nothing is reported; above it, system bars and display cutout are
                // combined into one safe-area rectangle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets safeArea = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    SDLActivity.onNativeInsetsChanged(
                            safeArea.left, safeArea.right, safeArea.top, safeArea.bottom);
                }
                return result;
            }
        };
    }

    @Override
    protected String[] getLibraries() {
        return new String[] { "sango_runtime" };
    }

    /**
     * An asset path with no listed children is treated as a file. It is written to a ".copy"
     * sibling and renamed, so an interrupted copy never takes the final name. An existing target
     * is kept as is, without comparing content. Directories are created and walked recursively.
     */
    private void prepareAssets(String assetPath, File target) throws IOException {
        String[] children = getAssets().list(assetPath);
        if (children == null || children.length == 0) {
            if (target.exists()) return;
            File partial = new File(target.getPath() + ".copy");
            try (InputStream input = getAssets().open(assetPath);
                 FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            }
            if (!partial.renameTo(target)) throw new IOException("Cannot finalize " + target);
        } else {
            if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Cannot create " + target);
            for (String child : children) {
                prepareAssets(assetPath + "/" + child, new File(target, child));
            }
        }
    }

    /**
     * Reads at most 128 bytes of the bundled identity and trims it; prepare then rejects anything
     * that is not 64 lowercase hex digits.
     */
    private File prepareBuiltinAssets() throws IOException {
        String identity;
        try (InputStream source = getAssets().open("game-resources.sha256");
             ByteArrayOutputStream value = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[128];
            int count;
            while ((count = source.read(buffer)) != -1) {
                if (value.size() + count > 128) {
                    throw new IOException("Invalid bundled resource identity");
                }
                value.write(buffer, 0, count);
            }
            identity = new String(value.toByteArray(), StandardCharsets.UTF_8).trim();
        }
        // The copier fills the staging directory from the "game" asset tree.
        return BuiltinResources.prepare(
                getFilesDir(), identity, target -> prepareAssets("game", target));
    }

    @Override
    protected String[] getArguments() {
        // This is files/game, separate from the installed tree under mod-builtin.
        File legacyData = new File(getFilesDir(), "game");
        File evidence = new File(getFilesDir(), "window-evidence");
        File data;
        try {
            data = prepareBuiltinAssets();
            if (!evidence.isDirectory() && !evidence.mkdirs()) throw new IOException("Cannot create evidence directory");
        } catch (IOException failure) {
            Log.e("Sango", "Cannot prepare game resources", failure);
            // Rethrown unchecked so start-up fails instead of launching without resources.
            throw new IllegalStateException(failure);
        }
        // An existing files/game directory is passed as legacy data; otherwise the installed
        // builtin tree is passed in its place.
        File userData = !legacyData.isDirectory() ? data : legacyData;
        return new String[] {
            "--data", data.getAbsolutePath(),
            "--legacy-data", userData.getAbsolutePath(),
            "--window-evidence", evidence.getAbsolutePath()
        };
    }
}
