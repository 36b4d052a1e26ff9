/*
 * Runs the mod import and removal dialogs on the UI thread, while native calls do the preparation
 * and the change itself. start records the store and either asks to confirm removal or opens a ZIP
 * picker. The activity forwards the pick to selected, which copies the content to a cache file on
 * one background thread, has prepareMod check it, then shows an error or a replace confirmation.
 * Confirming shows a progress dialog and calls requestModChange. complete ends the transfer
 * through cancelMod, and only when that succeeds does it delete the archive and clear active so
 * another start is accepted.
 */
package org.tallarix.sango;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ModTransfer {
    /**
     * Passed to startActivityForResult and matched in the activity's onActivityResult.
     */
    static final int REQUEST = 0x5343;

    private final SangoActivity activity;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AlertDialog progress;
    /**
     * active blocks new starts until complete succeeds; working marks the background copy, during
     * which destroy leaves completion to the worker's callback.
     */
    private boolean active, working;
    private String store;
    private File archive;

    ModTransfer(SangoActivity activity) {
        this.activity = activity;
    }

    /**
     * store is set before the finishing check, so a later complete() cancels the same store. An
     * active transfer keeps its own store.
     */
    void start(String storeName, boolean remove) {
        activity.runOnUiThread(() -> {
            if (!active) store = storeName;
            // A finishing activity releases the requested store at once without any dialog.
            if (activity.isFinishing() || activity.isDestroyed()) {
                cancelMod(storeName);
                return;
            }
            if (active) return;
            active = true;
            // Removal needs no archive, so it goes straight to confirmation.
            if (remove) {
                confirm(true);
                return;
            }
            try {
                File transferDirectory = new File(activity.getCacheDir(), "mod-transfer");
                if (!transferDirectory.isDirectory() && !transferDirectory.mkdirs()) {
                    throw new IOException("無法建立 MOD 暫存目錄。");
                }
                // A fixed name, so each import overwrites the previous archive.
                archive = new File(transferDirectory, "selected-mod.zip");
                activity.startActivityForResult(SangoActivity.createZipImportIntent(), REQUEST);
            } catch (IOException | RuntimeException unavailable) {
                result("無法選擇 MOD：" + unavailable.getMessage());
            }
        });
    }

    private static native void requestModChange(boolean remove);

    /**
     * Returns null when the archive is acceptable, otherwise a message that selected shows to the
     * user.
     */
    private static native String prepareMod(String archivePath, String storeName);

    /**
     * complete treats false as not released and keeps the archive and the active flag.
     */
    private static native boolean cancelMod(String storeName);

    private void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * A non-cancelable dialog that replaces any current one and stays until hideProgress.
     */
    private void processing(String message) {
        hideProgress();
        progress = new AlertDialog.Builder(activity)
                .setTitle("MOD 管理")
                .setMessage(message)
                .setCancelable(false)
                .show();
    }

    private void complete() {
        hideProgress();
        // A missing store is passed as an empty name.
        if (cancelMod(store == null ? "" : store)) {
            if (archive != null) archive.delete();
            active = false;
        }
    }

    /**
     * May be called from any thread; the work is posted to the UI thread.
     */
    void result(String message) {
        activity.runOnUiThread(() -> {
            hideProgress();
            if (activity.isFinishing() || activity.isDestroyed()) {
                complete();
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("MOD 管理")
                    .setMessage(message)
                    .setPositiveButton("確定", null)
                    .create();
            // The dismiss listener fires for the button and for back alike, so every way of
            // closing the message ends the transfer.
            dialog.setOnDismissListener(ignored -> complete());
            dialog.show();
        });
    }

    /**
     * Cancelling by button or back ends the transfer; confirming keeps it active behind the
     * progress dialog.
     */
    private void confirm(boolean remove) {
        String message = remove
                ? "移除目前 MOD 並恢復內置資源？存檔將保留。"
                : "替換目前 MOD 並返回標題？存檔將保留。";
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(remove ? "移除 MOD" : "替換 MOD")
                .setMessage(message)
                .setNegativeButton("取消", (ignored, which) -> complete())
                .setPositiveButton("確定", (ignored, which) -> {
                    processing("正在重新載入遊戲資源…");
                    requestModChange(remove);
                })
                .create();
        dialog.setOnCancelListener(ignored -> complete());
        dialog.show();
    }

    void selected(int resultCode, Intent data) {
        // A pick that arrives with no active transfer, is cancelled or carries no URI just ends
        // the transfer.
        if (!active || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            complete();
            return;
        }
        Uri uri = data.getData();
        processing("正在解壓及校驗 MOD…");
        // Set before the task is queued, so a destroy during the copy does not complete while the
        // worker still uses archive and store.
        working = true;
        worker.execute(() -> {
            String error;
            try {
                try (InputStream input = activity.getContentResolver().openInputStream(uri);
                     FileOutputStream output = new FileOutputStream(archive)) {
                    if (input == null) throw new IOException("無法讀取所選 ZIP。");
                    long copied = 0;
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        copied += read;
                        // The limit is 2,147,483,648 bytes; the check comes before the write, so
                        // the chunk crossing it is never written.
                        if (copied > 2L * 1024 * 1024 * 1024) {
                            throw new IOException("MOD ZIP 超過 2 GiB。");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                // Runs on the worker thread, after the streams above are closed and the archive is
                // fully written.
                error = prepareMod(archive.getAbsolutePath(), store);
            } catch (IOException | RuntimeException failure) {
                error = "MOD 讀取失敗：" + failure.getMessage();
            }
            // Copied into a final local so the UI-thread lambda can capture it.
            String prepared = error;
            activity.runOnUiThread(() -> {
                // Cleared first so that a complete triggered from here is not blocked.
                working = false;
                hideProgress();
                if (activity.isFinishing() || activity.isDestroyed()) {
                    complete();
                } else if (prepared != null) {
                    result(prepared);
                } else {
                    confirm(false);
                }
            });
        });
    }

    /**
     * shutdown lets a running copy finish; its UI callback then sees the destroyed activity and
     * calls complete itself.
     */
    void destroy() {
        hideProgress();
        worker.shutdown();
        if (active && !working) {
            complete();
        }
    }
}
