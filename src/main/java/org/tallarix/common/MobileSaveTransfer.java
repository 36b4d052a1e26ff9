/*
 * Moves a save archive between the app's cache and a document the user picks through the system
 * file pickers, with at most one transfer active per instance. start creates an Operation with its
 * own cache workspace. For export it has the callbacks build the ZIP on a single worker thread and
 * then opens a create-document picker; for import it opens an open-document picker directly. The
 * host passes activity results to selected, which copies the stream on the worker, checks imports
 * and asks for confirmation before install. An operation ends in complete, which cleans up and
 * reports through finished, and destroy is meant for when the activity goes away.
 */
package org.tallarix.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class MobileSaveTransfer {
    /**
     * Shared by all instances so request codes keep changing; each operation advances it by two.
     */
    private static final AtomicInteger REQUESTS = new AtomicInteger(0);

    public interface Callbacks {
        /**
         * A null return means success and any other value is shown as the error; action 0 builds
         * the export archive, 1 checks an imported archive and 2 installs it, as the callers'
         * progress texts show.
         */
        String processArchive(String archivePath, String saves, String workspacePath, int action);
        /**
         * A null result makes the import confirmation use the built-in overwrite warning.
         */
        default String confirmationMessage() {
            return null;
        }
        /**
         * Called from complete, with true only after action 2 returned no error.
         */
        void finished(boolean imported);
    }

    private final Activity activity;
    /**
     * One thread, so an operation's archive and copy steps run in the order they are queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The transfer in progress; start ignores new requests while it is set, and complete clears
     * it.
     */
    private Operation active;
    private boolean destroyed;

    public MobileSaveTransfer(Activity activity) {
        this.activity = activity;
    }

    public static Intent createZipImportIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/x-zip-compressed"});
        return intent;
    }

    /**
     * Treats a finishing activity like a destroyed one, so no dialogs or pickers are opened on it.
     */
    private boolean closed() {
        return destroyed || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * The limit must be positive and the title only letters, digits, underscore or hyphen, since
     * it becomes part of the archive file name; bad input throws on the caller's thread, and the
     * rest runs on the UI thread.
     */
    public void start(String saves, boolean importing, String exportedTitle, long archiveLimit, Callbacks callbacks) {
        if (archiveLimit <= 0L || !exportedTitle.matches("[A-Za-z0-9_-]+"))
            throw new IllegalArgumentException("Invalid save transfer policy");
        activity.runOnUiThread(() -> {
            // A request made while another is active is dropped without calling its finished.
            if (active != null) return;
            if (closed()) { callbacks.finished(false); return; }
            try {
                Operation operation = new Operation(saves, importing, activity.getCacheDir(), exportedTitle, archiveLimit, callbacks);
                active = operation;
                if (importing) {
                    operation.waitingForPicker = true;
                    activity.startActivityForResult(createZipImportIntent(), operation.importRequest);
                } else {
                    processing(operation, "正在準備存檔 ZIP…", () -> {
                        // Action 0 fills operation.archive on the worker before the user is asked
                        // where to save it.
                        String error = process(operation, 0);
                        activity.runOnUiThread(() -> {
                            hideProgress(operation);
                            if (closed()) { complete(operation, false); return; }
                            if (error != null) { message(operation, error, false); return; }
                            try {
                                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                create.addCategory(Intent.CATEGORY_OPENABLE);
                                create.setType("application/zip");
                                // Offers the timestamped archive name as the default document
                                // title.
                                create.putExtra(Intent.EXTRA_TITLE, operation.archive.getName());
                                operation.waitingForPicker = true;
                                activity.startActivityForResult(create, operation.exportRequest);
                            } catch (RuntimeException e) {
                                message(operation, "無法開啟系統檔案介面。", false);
                            }
                        });
                    });
                }
            } catch (IOException | RuntimeException e) {
                // If the Operation constructor threw, active is still null because the check above
                // returned for any earlier one, so the caller only gets finished(false).
                if (active != null) message(active, "無法開始存檔操作：" + e.getMessage(), false);
                else callbacks.finished(false);
            }
        });
    }

    /**
     * Turns a callback exception into an error text so the worker's UI follow-up still runs.
     */
    private String process(Operation operation, int action) {
        try {
            return operation.callbacks.processArchive(operation.archive.getAbsolutePath(), operation.saves, operation.workspace.getAbsolutePath(), action);
        } catch (RuntimeException e) { return "存檔操作失敗：" + e.getMessage(); }
    }

    private void processing(Operation operation, String text, Runnable task) {
        // The progress dialog cannot be cancelled; running tells destroy that a worker task will
        // post its own completion.
        if (closed()) { complete(operation, false); return; }
        operation.progress = new AlertDialog.Builder(activity).setTitle("存檔管理").setMessage(text).setCancelable(false).show();
        operation.running = true;
        // execute throws once the worker is shut down, and the failure is then shown as a message.
        try { worker.execute(task); } catch (RuntimeException e) { operation.running = false; message(operation, "無法開始存檔操作。", false); }
    }

    private void hideProgress(Operation operation) { operation.running = false; if (operation.progress != null) { operation.progress.dismiss(); operation.progress = null; } }

    /**
     * Guarded by completed, so later calls from dismiss or cancel listeners do nothing.
     */
    private void complete(Operation operation, boolean imported) {
        if (!operation.completed) {
            operation.completed = true;
            hideProgress(operation);
            if (operation.dialog != null) { operation.dialog.dismiss(); operation.dialog = null; }
            operation.archive.delete();
            // Cleared first, so a transfer that finished() starts is not dropped.
            if (active == operation) active = null;
            operation.callbacks.finished(imported);
            // File.delete removes the directory only if it is empty, which the archive deletion
            // above helps make possible.
            operation.workspace.delete();
        }
    }

    private void message(Operation operation, String text, boolean importedResult) {
        hideProgress(operation);
        // Once the activity is closed, the result is reported directly instead of shown.
        if (closed()) { complete(operation, importedResult); return; }
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("存檔管理").setMessage(text).setPositiveButton("確定", null).create();
        operation.importedResult = importedResult;
        operation.dialog = dialog;
        // Closing the dialog in any way finishes the operation with the result it carries.
        dialog.setOnDismissListener(dialogInterface -> complete(operation, importedResult));
        dialog.show();
    }

    private void copy(Operation operation, InputStream in, OutputStream out) throws IOException {
        if (in == null || out == null) throw new IOException("無法開啟所選檔案。");
        byte[] buffer = new byte[65536];
        long total = 0L;
        int count;
        while ((count = in.read(buffer)) != -1) {
            // Comparing with the room left avoids overflowing total: with a 10 MiB limit, 10485700
            // bytes read and a 200-byte chunk, 200 > 60 and the copy stops. The message gives the
            // limit in whole MiB.
            if (count > operation.archiveLimit - total) throw new IOException("ZIP 檔案超過 " + (operation.archiveLimit / 1048576L) + " MiB。");
            total += count;
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    /**
     * Returns false for request codes that are not the active operation's, so the host can route
     * them elsewhere; a repeated result for it is consumed but ignored.
     */
    public boolean selected(int requestCode, int resultCode, Intent data) {
        Operation operation = active;
        if (operation == null || (requestCode != operation.importRequest && requestCode != operation.exportRequest)) return false;
        if (!operation.waitingForPicker) return true;
        operation.waitingForPicker = false;
        // A cancelled picker or closed activity ends the operation with no message.
        if (closed() || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) { complete(operation, false); return true; }
        final Uri uri = data.getData();
        processing(operation, operation.importing ? "正在校驗存檔 ZIP…" : "正在匯出存檔 ZIP…", () -> {
            String error = null;
            try {
                if (operation.importing) {
                    // The picked document is copied into the cache archive under the size limit
                    // before action 1 checks it.
                    try (InputStream in = activity.getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(operation.archive)) { copy(operation, in, out); }
                    error = process(operation, 1);
                } else {
                    // Mode w writes the prepared archive over the chosen document.
                    try (InputStream in = new FileInputStream(operation.archive);
                         OutputStream out = activity.getContentResolver().openOutputStream(uri, "w")) { copy(operation, in, out); }
                }
            } catch (IOException | RuntimeException e) { error = "檔案讀寫失敗：" + e.getMessage(); }
            final String finalError = error;
            activity.runOnUiThread(() -> {
                hideProgress(operation);
                if (finalError != null) message(operation, finalError, false);
                else if (operation.importing && !closed()) {
                    String confirmation = operation.callbacks.confirmationMessage();
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("導入存檔")
                        .setMessage(confirmation != null ? confirmation : "將覆蓋 ZIP 內對應槽位，其他槽位保留。是否繼續？")
                        .setNegativeButton("取消", (d, which) -> complete(operation, false))
                        .setPositiveButton("確定", (d, which) -> install(operation)).create();
                    operation.dialog = dialog;
                    // Cancelling with back also ends the operation without installing.
                    dialog.setOnCancelListener(d -> complete(operation, false));
                    dialog.show();
                }
                else message(operation, operation.importing ? "存檔匯入已取消。" : "存檔已匯出。", false);
            });
        });
        return true;
    }

    /**
     * Runs action 2 only after the user confirmed; message passes true to finished only when it
     * returned no error.
     */
    private void install(Operation operation) {
        processing(operation, "正在匯入存檔…", () -> {
            String error = process(operation, 2);
            activity.runOnUiThread(() -> message(operation, error == null ? "存檔已匯入。" : error, error == null));
        });
    }

    /**
     * shutdown lets a queued or running task finish, and its UI callback then takes the closed()
     * paths that complete the operation, so only an idle operation is completed here.
     */
    public void destroy() {
        destroyed = true;
        worker.shutdown();
        if (active != null) {
            boolean running = active.running;
            if (active.progress != null) { active.progress.dismiss(); active.progress = null; }
            if (active.dialog != null) {
                // Listeners are removed so this dismissal does not itself finish the operation;
                // whether it finishes here depends on running.
                active.dialog.setOnDismissListener(null); active.dialog.setOnCancelListener(null);
                active.dialog.dismiss(); active.dialog = null;
            }
            if (!running) complete(active, active.importedResult);
        }
    }

    /**
     * Holds one transfer's files, request codes and dialog state; the non-final fields change as
     * the transfer moves through its steps.
     */
    private static final class Operation {
        final boolean importing; final int importRequest; final int exportRequest;
        final File archive; final File workspace; final String saves; final Callbacks callbacks; final long archiveLimit;
        AlertDialog progress; AlertDialog dialog; boolean running; boolean waitingForPicker; boolean completed; boolean importedResult;

        Operation(String saves, boolean importing, File cacheRoot, String exportedTitle, long archiveLimit, Callbacks callbacks) throws IOException {
            this.archiveLimit = archiveLimit;
            this.callbacks = callbacks;
            this.saves = saves;
            this.importing = importing;
            // A random directory name keeps separate transfers from sharing files; mkdirs
            // returning false aborts start.
            this.workspace = new File(cacheRoot, "save-transfer/" + UUID.randomUUID());
            if (!workspace.mkdirs()) throw new IOException("無法建立暫存目錄。");
            String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
            // The name is the title plus a local yyyyMMdd-HHmmss timestamp.
            this.archive = new File(workspace, exportedTitle + "-" + time + ".zip");
            // Paired request codes: even for import, the following odd one for export.
            this.importRequest = 0x6000 | (REQUESTS.getAndAdd(2) & 0x1ffe);
            // The masked counter gives even codes from 0x6000 to 0x7ffe, so a counter of 6 yields
            // 0x6006 and 0x6007, and pairs repeat after 4096 operations.
            this.exportRequest = this.importRequest + 1;
        }
    }
}
