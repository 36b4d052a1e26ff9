/*
 * Drives SangoActivity under Robolectric through the calls the native runtime makes, while
 * SangoRuntime records what it receives and does the MOD and save file work. Each test starts a
 * fresh activity, then uses await to pump the main looper while worker threads finish, pick to
 * answer the document picker with a file under the activity's files folder, and dialog and click
 * to wait for alert dialogs by the start of their message and confirm them. The checks read the
 * files left behind, the static fields of SangoRuntime, the clipboard, toasts and started intents.
 */
package org.tallarix.sango;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.tallarix.common.MobileSaveTransfer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives SangoActivity's public methods as the native runtime calls them. */
@RunWith(RobolectricTestRunner.class)
public class SangoActivityTest {
    private ActivityController<SangoActivity> controller;
    private SangoActivity activity;
    /**
     * The activity's files folder, where the helpers below write their inputs and SangoRuntime
     * keeps saves and MODs.
     */
    private File files;

    @Before
    public void start() {
        // setup runs create, start and resume, so nativeRunMain has already recorded the arguments
        // when a test begins.
        controller = Robolectric.buildActivity(SangoActivity.class).setup();
        activity = controller.get();
        files = activity.getFilesDir();
    }

    /** Runs the main looper until the probe answers, while the workers and the runtime work. */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        // Polls up to 1000 times with a 10 ms sleep between tries, about ten seconds plus idle
        // time, before failing.
        for (int i = 0; i < 1000; i++) {
            // Idling first lets results that worker threads post to the main looper run before the
            // probe reads them.
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static AlertDialog dialog(String message) throws InterruptedException {
        return await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Returns null, so await keeps polling, until the latest alert dialog is showing and
            // its message starts with the given text; an earlier dialog that is still the latest
            // is therefore not taken for the next one.
            return dialog != null && dialog.isShowing()
                    && shadowOf(dialog).getMessage().toString().startsWith(message) ? dialog : null;
        });
    }

    private static void click(AlertDialog dialog) {
        // Idling after the click runs the work that the button handler posts before the caller
        // checks files or waits for the next dialog.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent pick(File chosen) throws InterruptedException {
        // Waits for the activity to request a document, answers as if the user chose the given
        // file, and returns the picker intent so a test can check its action and title.
        ShadowActivity.IntentForResult picker = await(() -> shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(picker.intent, RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        return picker.intent;
    }

    private File write(String path, String content) throws IOException {
        File file = new File(files, path);
        // Creates parent folders such as saves/ so that tests can seed nested paths.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    private File zip(String path, String entry, String content) throws IOException {
        File file = new File(files, path);
        // Writes an archive with a single entry; the entry name decides whether the runtime
        // accepts it as game files or as a save slot.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes());
        }
        return file;
    }

    /** The first text view, depth first, whose text or hint starts with the given text. */
    private static <T extends TextView> T find(View view, String text) {
        // Also checks the hint, so an empty input field is found by its placeholder;
        // String.valueOf keeps a missing hint from throwing.
        if (view instanceof TextView && (((TextView) view).getText().toString().startsWith(text)
                || String.valueOf(((TextView) view).getHint()).startsWith(text))) {
            @SuppressWarnings("unchecked") T found = (T) view;
            return found;
        }
        // The search returns the first match depth first, so a label that is a prefix of another
        // earlier in the tree wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void startInstallsTheBundledResourcesAndHandsTheirPathsToNativeMain() {
        File data = new File(files, "mod-builtin/game");
        assertTrue(new File(data, "Sango.ini").isFile());
        assertTrue(new File(files, "mod-builtin/game-resources.sha256").isFile());
        String evidence = new File(files, "window-evidence").getAbsolutePath();
        // The same bundled folder fills both --data and --legacy-data while files/game does not
        // exist.
        assertArrayEquals(new String[] { "--data", data.getAbsolutePath(), "--legacy-data", data.getAbsolutePath(),
                "--window-evidence", evidence }, SangoRuntime.arguments);
        assertTrue(new File(evidence).isDirectory());
        File legacy = new File(files, "game");
        legacy.mkdirs();
        // Once files/game exists, getArguments puts that folder in the --legacy-data slot, index
        // 3, in place of the bundled copy.
        assertEquals(legacy.getAbsolutePath(), activity.getArguments()[3]);
    }

    @Test
    public void safeAreaOfTheSurfaceReachesNative() {
        View surface = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        surface.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(5, 0, 0, 0)).build());
        // The order is left, right, top, bottom; the left side takes the cutout's 5 over the
        // system bar's 1, while right 3, top 2 and bottom 4 come from the system bars, so each
        // side takes the larger of the two values.
        assertArrayEquals(new int[] { 5, 3, 2, 4 }, SangoRuntime.safeArea);
    }

    @Test
    public void authorizationShowsTheDeviceCodeOpensTheLinkAndShowsTheRefusal() throws Exception {
        activity.showTestAuthorization(true, "https://example.invalid/invite");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // substring(4) drops the four-character label 設備碼： and leaves the code itself.
        String code = find(root, "設備碼：").getText().toString().substring(4);
        assertFalse(code.isEmpty());
        find(root, "複製設備碼").performClick();
        assertEquals(code, activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("設備碼已複製", ShadowToast.getTextOfLatestToast());

        TextView header = find(root, "內測授權");
        ((Spanned) header.getText()).getSpans(0, header.length(), ClickableSpan.class)[0].onClick(header);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.invalid/invite", link.getDataString());

        find(root, "輸入或貼上邀請碼").setText("ABCD-1234");
        TextView verify = find(root, "驗證");
        TextView later = find(root, "稍後");
        verify.performClick();
        // 稍後 stays disabled while the check runs, and 驗證 becoming enabled again marks its end.
        assertFalse(later.isEnabled());
        await(() -> verify.isEnabled() ? verify : null);
        // SangoRuntime.activate refuses every code with a fixed message, so asking it for that
        // message gives the text that must now be visible.
        assertEquals(View.VISIBLE, find(root, SangoRuntime.activate("")).getVisibility());
        assertTrue(later.isEnabled());
        later.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void modImportInstallsThePickedZipAndRefusesOneWithoutGameFiles() throws Exception {
        // The second request, made while the first still waits for a pick, must be ignored: the
        // single pick below is staged under store mods.
        activity.startModTransfer("mods", false);
        activity.startModTransfer("other", false);
        pick(zip("mod.zip", "Sango.ini", "mod"));
        AlertDialog replace = dialog("替換目前 MOD");
        // The zip is staged before the replace prompt is confirmed, and mod-installed changes only
        // after the click.
        assertTrue(new File(files, "mod-staging/mods/Sango.ini").isFile());
        click(replace);
        // This result dialog comes from the runtime thread of SangoRuntime through showModResult,
        // once the move into mod-installed is done.
        click(dialog("MOD 已安裝"));
        assertEquals("mod", Files.readString(new File(files, "mod-installed/Sango.ini").toPath()));

        activity.startModTransfer("mods", false);
        // An archive holding only readme.txt fails the game-file check in prepareMod, so no
        // replace prompt appears.
        pick(zip("other.zip", "readme.txt", "no game files"));
        dialog("MOD 無法使用");
    }

    @Test
    public void modRemovalDeletesTheInstalledMod() throws Exception {
        File installed = write("mod-installed/Sango.ini", "mod").getParentFile();
        activity.startModTransfer("mods", true);
        click(dialog("移除目前 MOD"));
        dialog("MOD 已移除");
        assertFalse(installed.exists());
    }

    @Test
    public void saveExportWritesEverySaveToTheChosenDocument() throws Exception {
        write("saves/slot1.sav", "one");
        write("saves/slot2.sav", "two");
        activity.startSaveTransfer("saves", false);
        File document = new File(files, "exported.zip");
        Intent picker = pick(document);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The suggested file name carries an eight-digit date and a six-digit time.
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches("Sango1-Saves-\\d{8}-\\d{6}\\.zip"));
        dialog("存檔已匯出。");
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(document))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        entries.sort(null);
        assertEquals(Arrays.asList("slot1.sav", "slot2.sav"), entries);

        // An export that the finished callback of a cancelled import starts runs at once.
        MobileSaveTransfer transfer = new MobileSaveTransfer(activity);
        // Import is true, so a picker opens first; cancelling it through selected with
        // RESULT_CANCELED must call finished, which starts an export from inside the callback.
        transfer.start("saves", true, "Saves", 1, new MobileSaveTransfer.Callbacks() {
            @Override
            public String processArchive(String archivePath, String saves, String workspacePath, int action) {
                return null;
            }

            @Override
            public void finished(boolean imported) {
                transfer.start("saves", false, "Saves", 1, this);
            }
        });
        transfer.selected(shadowOf(activity).getNextStartedActivityForResult().requestCode, RESULT_CANCELED, null);
        // The create-document request of that export must appear without further user action.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent.getAction());
    }

    @Test
    public void saveImportReplacesTheSlotsOfTheZipAndRefusesAFileThatIsNoZip() throws Exception {
        File slot1 = write("saves/slot1.sav", "old");
        File slot2 = write("saves/slot2.sav", "kept");
        activity.startSaveTransfer("saves", true);
        pick(zip("import.zip", "slot1.sav", "new"));
        // The prompt warns that the slots named in the zip are overwritten; slot2 is not in the
        // zip and keeps its content.
        click(dialog("將覆蓋 ZIP 內對應槽位"));
        click(dialog("存檔已匯入。"));
        assertEquals("new", Files.readString(slot1.toPath()));
        assertEquals("kept", Files.readString(slot2.toPath()));

        activity.startSaveTransfer("saves", true);
        // A plain text file is refused as a save archive, and slot1 keeps the value imported
        // above.
        pick(write("notes.txt", "not a zip"));
        dialog("存檔處理失敗");
        assertEquals("new", Files.readString(slot1.toPath()));
    }

    @Test
    public void destroyEndsEachHelper() {
        activity.showTestAuthorization(false, "https://example.invalid/invite");
        Dialog authorization = ShadowDialog.getLatestDialog();
        activity.startSaveTransfer("saves", true);
        // Destroying the activity must close the open authorization dialog and leave the
        // save-transfer cache folder empty while an import is still pending.
        controller.destroy();
        assertFalse(authorization.isShowing());
        assertArrayEquals(new String[0], new File(activity.getCacheDir(), "save-transfer").list());
    }
}
