/*
 * Carries one file's identity, location, size, type, checksum and transfer progress plus a
 * selection flag, and flattens all of them into a Parcel so a list can move between screens.
 */
package com.jalbedor.wifidirect.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一个待发送或已接收的文件。选择页通过 Intent 传递，所以实现 Parcelable。
 */
public class FileItem implements Parcelable {
    private String id;
    private String name;
    private String path;
    private Uri uri;
    private long size;
    private FileType type;
    private String mimeType;
    private long lastModified;
    private String checksum;
    /**
     * Bytes moved so far; kept through parceling.
     */
    private long transferredBytes;
    private boolean selected;

    /**
     * Fields keep Java defaults until set; type and uri may stay null.
     */
    public FileItem() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; any mismatch shifts
     * every later value.
     */
    protected FileItem(Parcel in) {
        id = in.readString();
        name = in.readString();
        path = in.readString();
        // Uri's class loader is passed so the nested Uri can be rebuilt.
        uri = in.readParcelable(Uri.class.getClassLoader());
        size = in.readLong();
        String typeName = in.readString();
        // The type travels as its enum name, null allowed; renaming a FileType constant breaks
        // reading a parcel written with the old name.
        type = typeName == null ? null : FileType.valueOf(typeName);
        mimeType = in.readString();
        lastModified = in.readLong();
        checksum = in.readString();
        transferredBytes = in.readLong();
        // Selection is one byte: 1 for true, 0 for false.
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(path);
        // Written with writeParcelable, which also handles a null Uri.
        dest.writeParcelable(uri, flags);
        dest.writeLong(size);
        dest.writeString(type == null ? null : type.name());
        dest.writeString(mimeType);
        dest.writeLong(lastModified);
        dest.writeString(checksum);
        dest.writeLong(transferredBytes);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors inside, so 0.
        return 0;
    }

    /**
     * Android looks this field up by name to rebuild a FileItem from a Parcel.
     */
    public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public FileType getType() {
        return type;
    }

    public void setType(FileType type) {
        this.type = type;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public void setTransferredBytes(long transferredBytes) {
        this.transferredBytes = transferredBytes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
