/*
 * Reads image, audio and video rows from the external MediaStore and groups them for callers.
 * Every public method goes through query. query returns the path of each existing file plus any
 * extra columns, with the most recently modified first. Images are counted per parent folder,
 * audio is grouped by artist, and videos stay one flat list. The grouping maps are LinkedHashMaps,
 * so each group appears where its newest file was first met. The single instance holds the
 * application context that query uses to reach the ContentResolver.
 */
package com.syritec.qianyi.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.syritec.qianyi.bean.ArtistInfo;
import com.syritec.qianyi.bean.ImageFolderInfo;
import com.syritec.qianyi.bean.ImageInfo;
import com.syritec.qianyi.bean.MusicInfo;
import com.syritec.qianyi.bean.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从媒体库读取可分享的文件：图片按所在文件夹分组，音乐按歌手分组，视频一个列表，新的在前。
 * 查询较慢，在子线程调用；返回的列表可以增删（页签会往里插入广告）。
 */
public class FileManager {
    private static FileManager instance;
    private final Context context;

    private FileManager(Context context) {
        this.context = context;
    }

    public static synchronized FileManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The instance is rebuilt when a different application context is passed, so the held
        // context matches the latest one given.
        if (instance == null || instance.context != app) {
            instance = new FileManager(app);
        }
        return instance;
    }

    /**
     * 图片文件夹及其图片数
     */
    public List<ImageFolderInfo> getImageFolders() {
        // Insertion order keeps folders ordered by their newest image because rows arrive newest
        // first: rows a/1, b/2, a/3 give a=2 then b=1.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String[] row : query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            // getParent returns null for a path with no directory part; that null then becomes a
            // key like any other folder.
            String dir = new File(row[0]).getParent();
            Integer count = counts.get(dir);
            counts.put(dir, count == null ? 1 : count + 1);
        }
        List<ImageFolderInfo> folders = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            folders.add(new ImageFolderInfo(entry.getKey(), entry.getValue()));
        }
        return folders;
    }

    /**
     * 直接放在 dir 里的图片（不含子文件夹）
     */
    public List<ImageInfo> getImgListByDir(String dir) {
        List<ImageInfo> images = new ArrayList<>();
        for (String[] row : query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            // Only an exact parent match is kept, so a/b/c.jpg is not listed for dir a; dir must
            // not be null or equals throws.
            if (dir.equals(new File(row[0]).getParent())) {
                images.add(new ImageInfo(row[0]));
            }
        }
        return images;
    }

    /**
     * 歌手及其歌曲，没有歌手信息的归到“未知歌手”
     */
    public List<ArtistInfo> getMusics() {
        Map<String, List<MusicInfo>> musics = new LinkedHashMap<>();
        for (String[] row : query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.ARTIST)) {
            // A null artist and MediaStore's unknown marker both fall into the same 未知歌手 group.
            String artist = row[1] == null || MediaStore.UNKNOWN_STRING.equals(row[1]) ? "未知歌手" : row[1];
            List<MusicInfo> list = musics.get(artist);
            if (list == null) {
                list = new ArrayList<>();
                musics.put(artist, list);
            }
            list.add(new MusicInfo(row[0]));
        }
        List<ArtistInfo> artists = new ArrayList<>();
        for (Map.Entry<String, List<MusicInfo>> entry : musics.entrySet()) {
            artists.add(new ArtistInfo(entry.getKey(), entry.getValue()));
        }
        return artists;
    }

    public List<VideoInfo> getVideos() {
        List<VideoInfo> videos = new ArrayList<>();
        for (String[] row : query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            videos.add(new VideoInfo(row[0]));
        }
        return videos;
    }

    /**
     * 媒体库里文件仍在的行：第一列是路径，其后是 columns 各列
     */
    private List<String[]> query(Uri uri, String... columns) {
        // Slot 0 is the DATA path column and the extra columns follow in the order given, so
        // row[1] holds the first extra column.
        String[] projection = new String[columns.length + 1];
        projection[0] = MediaStore.MediaColumns.DATA;
        System.arraycopy(columns, 0, projection, 1, columns.length);
        List<String[]> rows = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        // With no cursor the caller gets an empty list, not null.
        if (cursor == null) {
            return rows;
        }
        try {
            while (cursor.moveToNext()) {
                String[] row = new String[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    int index = cursor.getColumnIndex(projection[i]);
                    // A column the provider does not return leaves null in that slot instead of
                    // throwing.
                    row[i] = index < 0 ? null : cursor.getString(index);
                }
                // Rows with no path, or whose file no longer exists on disk at query time, are
                // dropped.
                if (row[0] != null && new File(row[0]).exists()) {
                    rows.add(row);
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a row throws.
            cursor.close();
        }
        return rows;
    }
}
