/*
 * Keeps its state in static fields shared across calls. prepareMod unpacks a MOD ZIP into its
 * staging folder and records the store name. A later requestModChange reads that name and moves
 * the folder into place on a new thread. While that thread runs, the changing flag makes cancelMod
 * return false. processSaveArchive exports, checks or installs save archives on the calling
 * thread. prepareMod and processSaveArchive both return I/O failures as a message string instead
 * of throwing them.
 */
package org.tallarix.sango;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.libsdl.app.SDLActivity;

/**
 * Stand-in for the game's native runtime, libsango_runtime (the engine itself is not rebuilt
 * here). stubs/sango_runtime.c forwards every native method of the Java code to the method of the
 * same name here. It reports what it is given and does the file work of MODs and saves plainly:
 * a MOD is staged in files/mod-staging/STORE and installed as files/mod-installed; a save store
 * is the folder files/STORE. The licence server it stands in for refuses every code.
 */
final class SangoRuntime {
    static String[] arguments;
    static int[] safeArea;
    private static volatile boolean changing;
    private static volatile String stagedStore;

    private static File files() {
        return SDLActivity.getContext().getFilesDir();
    }

    private static File staging(String store) {
        return new File(files(), "mod-staging/" + store);
    }

    static void nativeRunMain(String[] arguments) {
        SangoRuntime.arguments = arguments;
        System.out.println("sango_runtime main: " + String.join(" ", arguments));
    }

    static void onNativeInsetsChanged(int left, int right, int top, int bottom) {
        safeArea = new int[] { left, right, top, bottom };
        System.out.println("sango_runtime safe area (left, right, top, bottom): " + Arrays.toString(safeArea));
    }

    static String deviceCode() {
        return String.format("%08X", (Build.MANUFACTURER + Build.MODEL + Build.FINGERPRINT).hashCode());
    }

    static String activate(String authorizationCode) {
        return "邀請碼無法驗證：授權伺服器無法使用。";
    }

    static void finish() {
        System.out.println("sango_runtime: authorization dialog closed");
    }

    static String prepareMod(String archivePath, String storeName) {
        File staging = staging(storeName);
        try {
            BuiltinResources.deleteTree(staging, files());
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archivePath))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    File target = new File(staging, entry.getName());
                    if (!target.getCanonicalPath().startsWith(staging.getCanonicalPath() + File.separator)) {
                        throw new IOException("MOD 含有不安全的路徑：" + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        target.getParentFile().mkdirs();
                        Files.copy(zip, target.toPath());
                    }
                }
            }
            if (!BuiltinResources.hasGameResources(staging)) {
                throw new IOException("MOD ZIP 頂層沒有 Sango.PAK 或 Sango.ini。");
            }
            stagedStore = storeName;
            return null;
        } catch (IOException failure) {
            cancelMod(storeName);
            return "MOD 無法使用：" + failure.getMessage();
        }
    }

    /** Applies the change on the runtime's own thread, then reports it as the engine does. */
    static void requestModChange(boolean remove) {
        SangoActivity activity = (SangoActivity) SDLActivity.getContext();
        File files = activity.getFilesDir();
        File installed = new File(files, "mod-installed");
        String store = stagedStore;
        changing = true;
        new Thread(() -> {
            String text;
            try {
                if (remove) {
                    text = installed.exists() ? "MOD 已移除，已恢復內置資源。" : "目前沒有已安裝的 MOD。";
                    BuiltinResources.deleteTree(installed, files);
                } else if (store == null) {
                    text = "沒有待安裝的 MOD。";
                } else {
                    BuiltinResources.deleteTree(installed, files);
                    BuiltinResources.move(staging(store), installed);
                    text = "MOD 已安裝。";
                }
            } catch (IOException failure) {
                text = "MOD 變更失敗：" + failure.getMessage();
            }
            changing = false;
            activity.showModResult(text);
        }, "sango_runtime").start();
    }

    static boolean cancelMod(String storeName) {
        if (changing) return false;
        try {
            BuiltinResources.deleteTree(staging(storeName), files());
        } catch (IOException ignored) {
            // A leftover staging folder is cleared by the next prepareMod.
        }
        if (storeName.equals(stagedStore)) stagedStore = null;
        return true;
    }

    /** A save archive holds plain files only, each a save slot, and at least one. */
    private static Map<String, byte[]> readSaves(String archivePath) throws IOException {
        Map<String, byte[]> slots = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archivePath))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (name.contains("/") || name.contains("\\") || name.matches("\\.*")) {
                    throw new IOException("ZIP 含有存檔以外的項目：" + name);
                }
                slots.put(name, zip.readAllBytes());
            }
        }
        if (slots.isEmpty()) throw new IOException("所選檔案不是存檔 ZIP，或其中沒有存檔。");
        return slots;
    }

    /** Action 0 writes the store's saves to the archive, 1 checks the archive, 2 installs it. */
    static String processSaveArchive(String archivePath, String storeName, String workspacePath, int action) {
        File store = new File(files(), storeName);
        try {
            if (action == 0) {
                File[] slots = store.listFiles(File::isFile);
                if (slots == null || slots.length == 0) return "沒有可匯出的存檔。";
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archivePath))) {
                    for (File slot : slots) {
                        zip.putNextEntry(new ZipEntry(slot.getName()));
                        Files.copy(slot.toPath(), zip);
                    }
                }
                return null;
            }
            Map<String, byte[]> slots = readSaves(archivePath);
            if (action == 2) {
                if (!store.isDirectory() && !store.mkdirs()) throw new IOException("無法建立存檔目錄。");
                for (Map.Entry<String, byte[]> slot : slots.entrySet()) {
                    Files.write(new File(store, slot.getKey()).toPath(), slot.getValue());
                }
            }
            return null;
        } catch (IOException failure) {
            return "存檔處理失敗：" + failure.getMessage();
        }
    }

    static void finishSaveTransfer(boolean imported) {
        System.out.println("sango_runtime: save transfer ended" + (imported ? ", saves reloaded" : ""));
    }
}
