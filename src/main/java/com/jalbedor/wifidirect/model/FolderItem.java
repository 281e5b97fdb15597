/*
 * Describes one row of a file browser: a folder with a file count, or a file whose icon type comes
 * from its extension. Directories keep the type OTHER.
 */
package com.jalbedor.wifidirect.model;

/**
 * 文件浏览中的一项：文件夹或文件。
 */
public class FolderItem {

    /** 文件列表中显示图标用的类型 */
    public enum FileType {
        /**
         * Separate from model.FileType; inside this class FileType means this nested enum.
         */
        IMAGE, VIDEO, AUDIO, DOCUMENT, PDF, ARCHIVE, APK, TEXT, OTHER
    }

    public String name;
    public String path;
    public boolean isDirectory;
    public int fileCount;
    public long size;
    /**
     * Default OTHER, left unchanged for directories.
     */
    public FileType fileType = FileType.OTHER;

    /** 文件夹 */
    public FolderItem(String name, String path, int fileCount) {
        this.name = name;
        this.path = path;
        this.isDirectory = true;
        // size stays 0 for folders built here.
        this.fileCount = fileCount;
    }

    public FolderItem(String name, String path, boolean isDirectory) {
        this.name = name;
        this.path = path;
        this.isDirectory = isDirectory;
        // Only files are classified; a folder named photos.jpg stays OTHER.
        if (!isDirectory) {
            this.fileType = typeOf(name);
        }
    }

    private static FileType typeOf(String name) {
        // A null name becomes empty and ends up OTHER; matching ignores case.
        String n = name == null ? "" : name.toLowerCase();
        int dot = n.lastIndexOf('.');
        // Extension after the last dot: Photo.JPG gives jpg and IMAGE, backup.tar.gz gives gz and
        // ARCHIVE, README has no dot and gives OTHER.
        String ext = dot >= 0 ? n.substring(dot + 1) : "";
        switch (ext) {
            case "jpg": case "jpeg": case "png": case "gif": case "webp": case "bmp": case "heic":
                return FileType.IMAGE;
            case "mp4": case "avi": case "mov": case "mkv": case "3gp": case "flv": case "wmv":
                return FileType.VIDEO;
            case "mp3": case "wav": case "flac": case "aac": case "m4a": case "ogg": case "wma":
                return FileType.AUDIO;
            case "doc": case "docx": case "xls": case "xlsx": case "ppt": case "pptx":
                return FileType.DOCUMENT;
            case "pdf":
                return FileType.PDF;
            case "zip": case "rar": case "7z": case "tar": case "gz":
                return FileType.ARCHIVE;
            case "apk":
                return FileType.APK;
            case "txt": case "log": case "md":
                return FileType.TEXT;
            default:
                return FileType.OTHER;
        }
    }
}
