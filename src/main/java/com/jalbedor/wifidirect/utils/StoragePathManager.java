/*
 * Maps each FileType to its own folder under a shared base folder inside the public Pictures,
 * Movies, Music or Downloads directory, and creates folders on demand. getDirectoryForType gives a
 * target folder, and ensureUniqueFile gives a free File within a folder after cutting the
 * requested name down to one that stays inside it. getStorageLocations builds display entries for
 * the same folders, and openLocation and copyPathToClipboard act on a directory or path. No state
 * is kept between calls; every lookup goes to the file system.
 */
package com.jalbedor.wifidirect.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.jalbedor.R;
import com.jalbedor.wifidirect.model.FileType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 统一的存储路径策略：按照文件类型归档到独立文件夹，并保证目录存在。
 */
public final class StoragePathManager {
    private static final String TAG = "StoragePathManager";
    /**
     * Name of the shared folder under each public base directory; every per-type folder sits one
     * level below it.
     */
    private static final String BASE_FOLDER_NAME = "\u5feb\u4f20";

    private StoragePathManager() {
    }

    /**
     * Each case goes through a base getter and ensureDir, so both the base folder and the type
     * folder are created if missing. Types without their own case go to "other" under the
     * Downloads base. getStorageLocations repeats these paths inline, so a change here needs the
     * same change there.
     */
    public static File getDirectoryForType(FileType type) {
        switch (type) {
            case IMAGE:
                return ensureDir(new File(getPicturesBase(), "image"));
            case VIDEO:
                return ensureDir(new File(getMoviesBase(), "video"));
            case AUDIO:
                return ensureDir(new File(getMusicBase(), "music"));
            case CONTACT:
                return ensureDir(new File(getDownloadBase(), "contact"));
            case APK:
                return ensureDir(new File(getDownloadBase(), "app"));
            case DOCUMENT:
                return ensureDir(new File(getDownloadBase(), "folder"));
            default:
                return ensureDir(new File(getDownloadBase(), "other"));
        }
    }

    /**
     * Creates the directory if needed and cleans up the name. If that name is taken, it adds _1,
     * _2 and so on before the last dot until a name is free. With a.txt and a_1.txt present it
     * returns a_2.txt, notes becomes notes_1, and .cfg becomes _1.cfg. Nothing is created here, so
     * the name is only known to be free at the moment of the check.
     */
    public static File ensureUniqueFile(File directory, String fileName) {
        ensureDir(directory);
        String safeName = resolveFileName(directory, fileName);
        File target = new File(directory, safeName);
        if (!target.exists()) {
            return target;
        }
        String namePart = safeName;
        String extension = "";
        int dotIndex = safeName.lastIndexOf('.');
        if (dotIndex >= 0) {
            namePart = safeName.substring(0, dotIndex);
            extension = safeName.substring(dotIndex);
        }
        int index = 1;
        while (true) {
            File candidate = new File(directory, namePart + "_" + index + extension);
            if (!candidate.exists()) {
                return candidate;
            }
            index++;
        }
    }

    /**
     * Keeps the name as given when it resolves inside the directory, which can include subfolders
     * such as sub/a.txt. Otherwise backslashes become slashes and only the last segment is kept,
     * so ../../x.txt becomes x.txt. Empty names, and last segments of . or .., fall back to the
     * current time in milliseconds. For example, a/.. resolves to the directory itself, fails
     * isInside and ends up as a timestamp.
     */
    private static String resolveFileName(File directory, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return String.valueOf(System.currentTimeMillis());
        }
        if (isInside(directory, new File(directory, fileName))) {
            return fileName;
        }
        String name = new File(fileName.replace('\\', '/')).getName();
        if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
            return String.valueOf(System.currentTimeMillis());
        }
        return name;
    }

    /**
     * Canonical paths resolve .. first. The added separator stops /base2/f from matching /base,
     * and means the directory itself does not count as inside. If a canonical path can't be
     * computed, the target counts as outside, which sends the name through last-segment stripping.
     */
    private static boolean isInside(File directory, File target) {
        try {
            String base = (directory == null ? new File("") : directory).getCanonicalPath();
            String path = target.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns six entries in fixed order: app, video, image, audio, contact, other. Each directory
     * is created if missing while the list is built.
     */
    public static List<StorageLocationItem> getStorageLocations(Context context) {
        List<StorageLocationItem> items = new ArrayList<>();
        items.add(buildItem(context, R.string.storage_location_app, getDirectoryForType(FileType.APK),
                R.drawable.ic_phone_android));
        items.add(buildItem(context, R.string.storage_location_video, ensureDir(new File(getMoviesBase(), "video")),
                R.drawable.ic_videocam));
        items.add(buildItem(context, R.string.storage_location_image, ensureDir(new File(getPicturesBase(), "image")),
                R.drawable.ic_image));
        items.add(buildItem(context, R.string.storage_location_audio, ensureDir(new File(getMusicBase(), "music")),
                R.drawable.ic_music_note));
        items.add(buildItem(context, R.string.storage_location_contact,
                ensureDir(new File(getDownloadBase(), "contact")), R.drawable.ic_device_avatar));
        items.add(buildItem(context, R.string.storage_location_other, ensureDir(new File(getDownloadBase(), "other")),
                R.drawable.ic_insert_drive_file));
        return items;
    }

    /**
     * Returns true only when an activity resolves for the view intent and is started. A null
     * directory, no handler, or any exception, such as getUriForFile rejecting a path the provider
     * does not cover, gives false.
     */
    public static boolean openLocation(Context context, File directory) {
        if (directory == null) {
            return false;
        }
        try {
            // A file:// Uri handed to another app throws from Android 7; the folder goes out as a
            // content Uri of the app's FileProvider.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", directory);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "*/*");
            // NEW_TASK allows starting from a non-Activity context; the read grant lets the
            // receiving app open the content Uri.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            // 允许无法处理的情况直接返回
        }
        return false;
    }

    public static void copyPathToClipboard(Context context, String path) {
        ClipboardManager clipboardManager =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // If no manager is returned, the clipboard is left unchanged and the caller is not told.
        if (clipboardManager != null) {
            ClipData clip =
                    ClipData.newPlainText("storage_path", path);
            clipboardManager.setPrimaryClip(clip);
        }
    }

    private static StorageLocationItem buildItem(Context context, int titleResId, File directory, int iconRes) {
        String displayPath = formatDisplayPath(directory);
        return new StorageLocationItem(context.getString(titleResId), displayPath, iconRes, directory);
    }

    /**
     * Null passes through. The result of mkdirs is not checked, so the returned File may not
     * exist.
     */
    private static File ensureDir(File file) {
        if (file == null) {
            return null;
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Each base getter adds the shared folder name to one public directory and creates it;
     * getDirectoryForType adds the type folder below it.
     */
    private static File getDownloadBase() {
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return ensureDir(new File(base, BASE_FOLDER_NAME));
    }

    private static File getPicturesBase() {
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return ensureDir(new File(base, BASE_FOLDER_NAME));
    }

    private static File getMoviesBase() {
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        return ensureDir(new File(base, BASE_FOLDER_NAME));
    }

    private static File getMusicBase() {
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return ensureDir(new File(base, BASE_FOLDER_NAME));
    }

    /**
     * Swaps the external storage root for a fixed label. If the root is /storage/emulated/0, then
     * /storage/emulated/0/Download/x/app shows as the label followed by /Download/x/app. Paths
     * outside the root are returned unchanged, and null gives an empty string.
     */
    private static String formatDisplayPath(File directory) {
        if (directory == null) {
            return "";
        }
        String absolutePath = directory.getAbsolutePath();
        String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (absolutePath.startsWith(externalRoot)) {
            return absolutePath.replace(externalRoot, "\u624b\u673a\u5b58\u50a8");
        }
        return absolutePath;
    }

    /**
     * Immutable entry for one location: title text, display path, icon resource id, and the real
     * directory, which is kept so the location can be acted on.
     */
    public static class StorageLocationItem {
        private final String name;
        private final String displayPath;
        private final int iconRes;
        private final File directory;

        public StorageLocationItem(String name, String displayPath, int iconRes, File directory) {
            this.name = name;
            this.displayPath = displayPath;
            this.iconRes = iconRes;
            this.directory = directory;
        }

        public String getName() {
            return name;
        }

        public String getDisplayPath() {
            return displayPath;
        }

        public int getIconRes() {
            return iconRes;
        }

        public File getDirectory() {
            return directory;
        }
    }
}
