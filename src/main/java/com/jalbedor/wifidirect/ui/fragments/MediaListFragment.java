/*
 * Lists the device's audio files from MediaStore in a single-column list and keeps the ones the
 * user picks as FileItem records. The view is bound and the adapter attached first, then data
 * loads at once if read permission is held, or after PermissionLauncher reports a grant. loadData
 * queries on a worker thread into audioList and then hands that same list to the adapter on the UI
 * thread. Adapter callbacks add or remove FileItems keyed by MediaStore id, notify the listener
 * and refresh the select-all label from the adapter's own selected count.
 */
package com.jalbedor.wifidirect.ui.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.analytics.Track;
import com.jalbedor.lib.okpermission.PermissionLauncher;
import com.jalbedor.wifidirect.model.AudioItem;
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.FileType;
import com.jalbedor.wifidirect.ui.AudioListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MediaListFragment extends BaseFileFragment {

    private AudioListAdapter audioAdapter;
    /**
     * Filled by the worker thread in loadAudioFiles and read on the UI thread by the adapter and
     * updateFileCount.
     */
    private List<AudioItem> audioList = new ArrayList<>();
    private List<FileItem> selectedFiles = new ArrayList<>();

    /**
     * Passed to PermissionLauncher and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_MEDIA_PERMISSION = 5001;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only the list and the select-all label are looked up here, and updateFileCount in this
        // class touches only tvSelectAll.
        recyclerView = view.findViewById(R.id.recycler_view);
        // 使用父类已定义的字段
        tvSelectAll = view.findViewById(R.id.tv_select_all);

        initTabs(view);
        // The adapter must be attached before loading starts, so that the UI-thread callback in
        // loadData has an adapter to update.
        setupRecyclerView();
        setupSelectAllButton();

        if (hasMediaPermissions()) {
            loadData();
        } else {
            requestMediaPermissions();
        }
    }

    private void initTabs(View view) {
        // 不使用tab切换，直接显示音频
        setupRecyclerView();
    }

    @Override
    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Creating the adapter only once means repeated calls, here from initTabs and then from
        // onViewCreated, reattach the same instance and keep its selection state.
        if (audioAdapter == null) {
            audioAdapter = new AudioListAdapter(audioList, new AudioListAdapter.OnAudioSelectedListener() {
                @Override
                public void onAudioSelected(AudioItem audio, boolean isSelected) {
                    handleAudioSelection(audio, isSelected);
                }
            });
        }
        recyclerView.setAdapter(audioAdapter);
    }

    @Override
    public void loadData() {
        // The MediaStore query runs off the main thread, and results are only pushed back while
        // the fragment still has an activity and is added.
        new Thread(() -> {
            loadAudioFiles();
            if (getActivity() != null && isAdded()) {
                getActivity().runOnUiThread(() -> {
                    // The fragment can be detached between posting this runnable and its running,
                    // so isAdded is checked again before views are touched.
                    if (!isAdded()) return;
                    if (audioAdapter != null) {
                        audioAdapter.updateData(audioList);
                    }
                    updateFileCount();
                });
            }
        }).start();
    }

    private void loadAudioFiles() {
        // Clearing first makes a reload replace the list instead of appending to it, and if the
        // context is gone the list is left empty.
        audioList.clear();

        // A fragment detached before the worker runs has no context: nothing is loaded.
        Context context = getContext();
        if (context == null) return;
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATE_MODIFIED
        };

        // Newest files come first, by modification time.
        String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";

        // A null cursor leaves the list empty, with no error raised.
        Cursor cursor = contentResolver.query(uri, projection, null, null, sortOrder);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                AudioItem item = new AudioItem();
                // getColumnIndexOrThrow throws IllegalArgumentException if a projected column is
                // absent from the cursor.
                item.id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                item.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                item.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                item.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                item.duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                item.artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                item.album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                item.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED));
                // The item URI is the audio collection URI with the row id appended as a path
                // segment; for example, id "42" adds "/42".
                item.uri = Uri.withAppendedPath(uri, item.id);

                // 确保所有字段都有值，避免null pointer
                if (item.id == null) item.id = "";
                if (item.name == null) item.name = "未知音频";
                if (item.path == null) item.path = "";
                if (item.artist == null) item.artist = "未知艺术家";
                if (item.album == null) item.album = "未知专辑";

                audioList.add(item);
            }
            cursor.close();
        }
    }


    /**
     * Returns false while detached, and onViewCreated then takes the request path.
     */
    private boolean hasMediaPermissions() {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        // On Android 13+ only the audio read permission is needed, as only audio is loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean hasAudioPermission = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
            return hasAudioPermission;
        }

        // Below API 33, reading audio through MediaStore is gated by the storage read permission.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestMediaPermissions() {
        if (getActivity() == null) {
            return;
        }

        // The two branches differ only in the permission requested, its label and reason strings,
        // and the analytics event names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            new com.jalbedor.lib.okpermission.PermissionLauncher()
                    .with(this, REQUEST_MEDIA_PERMISSION)
                    .granted(new com.jalbedor.lib.okpermission.PermissionLauncher.PermissionSuccess() {
                        @Override
                        public void onGranted() {
                            // After a grant, data is reloaded only if the fragment is still
                            // attached to an activity.
                            if (getActivity() != null) {
                                loadData();
                            }
                            if (getActivity() != null) {
                                Track.event(getActivity(), "permission_media_granted");
                            }
                        }
                    })
                    .denied(new com.jalbedor.lib.okpermission.PermissionLauncher.PermissionFail() {
                        @Override
                        public void onDenied(java.util.List<String> rejectPermissionList) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "需要媒体访问权限以加载音/视频文件，点击重试以再次申请。", Toast.LENGTH_LONG).show();
                                Track.event(getActivity(), "permission_media_denied");
                            }
                        }
                    })
                    .request(
                            new String[]{Manifest.permission.READ_MEDIA_AUDIO},
                            new String[]{"音频权限"},
                            new String[]{"用于加载音频文件"}
                    );
        } else {
            new com.jalbedor.lib.okpermission.PermissionLauncher()
                    .with(this, REQUEST_MEDIA_PERMISSION)
                    .granted(new com.jalbedor.lib.okpermission.PermissionLauncher.PermissionSuccess() {
                        @Override
                        public void onGranted() {
                            if (getActivity() != null) {
                                loadData();
                            }
                            if (getActivity() != null) {
                                Track.event(getActivity(), "permission_storage_granted");
                            }
                        }
                    })
                    .denied(new com.jalbedor.lib.okpermission.PermissionLauncher.PermissionFail() {
                        @Override
                        public void onDenied(java.util.List<String> rejectPermissionList) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "需要媒体访问权限以加载音/视频文件，点击重试以再次申请。", Toast.LENGTH_LONG).show();
                                Track.event(getActivity(), "permission_storage_denied");
                            }
                        }
                    })
                    .request(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            new String[]{"存储权限"},
                            new String[]{"用于加载媒体文件"}
                    );
        }
    }

    /**
     * Handles results delivered to the fragment under this request code and reloads only when
     * every result is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_MEDIA_PERMISSION) {

            // An empty result array counts as denied; for example [GRANTED, DENIED] stops at the
            // second entry and shows the toast.
            boolean granted = grantResults.length != 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                loadData();
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "需要媒体访问权限以加载音/视频文件，点击重试以再次申请。", Toast.LENGTH_LONG).show();
                }
            }

        }
    }


    @Override
    public void toggleSelectAll() {
        if (audioAdapter != null) {
            audioAdapter.toggleSelectAll();
        }
        // The label refresh is posted so it reads the adapter's count after the toggle has been
        // applied.
        recyclerView.post(() -> updateFileCount());
    }

    @Override
    public List<FileItem> getSelectedFiles() {
        return new ArrayList<>(selectedFiles);
    }

    @Override
    public void clearSelection() {
        selectedFiles.clear();
        if (audioAdapter != null) {
            audioAdapter.clearSelection();
        }
        recyclerView.post(() -> updateFileCount());
    }

    /**
     * Counts come from the adapter and the loaded list, not from selectedFiles, so the label
     * reflects what the adapter shows as ticked.
     */
    @Override
    protected void updateFileCount() {
        int currentCount = 0;
        int totalCount = 0;

        if (audioAdapter != null) {
            totalCount = audioList.size();
            currentCount = audioAdapter.getSelectedCount();
        }

        // 更新全选按钮文字：如果全部选中，显示"取消全选"；否则显示"全选"
        if (tvSelectAll != null) {
            // The label switches to "取消全选" only when every loaded item is selected and at least
            // one exists: 5 of 5 switches it, while 0 of 0 or 4 of 5 keeps "全选".
            boolean allSelected = currentCount == totalCount && totalCount > 0;
            tvSelectAll.setText(allSelected ? "取消全选" : "全选");
        }
    }

    /**
     * Rebuilds the adapter's ticks from selectedFiles by MediaStore id, clearing first so that
     * entries no longer in the list end up unticked.
     */
    private void syncAdapterSelection() {
        if (audioAdapter != null) {
            // 清空当前选择
            audioAdapter.clearSelection();

            // 只同步音频类型的选择
            for (FileItem item : selectedFiles) {
                if (item.getType() == FileType.AUDIO) {
                    audioAdapter.setSelected(item.getId(), true);
                }
            }
        }
    }

    /**
     * Entries are keyed by MediaStore id, and the existence check keeps a repeated selected
     * callback from adding the same audio twice.
     */
    private void handleAudioSelection(AudioItem audio, boolean isSelected) {
        if (isSelected) {
            // 添加音频到选中列表（检查是否已存在）
            if (!selectedFiles.stream().anyMatch(file -> file.getId().equals(audio.id))) {
                FileItem fileItem = new FileItem();
                fileItem.setId(audio.id);
                fileItem.setName(audio.name);
                fileItem.setPath(audio.path);
                fileItem.setUri(audio.uri);
                fileItem.setSize(audio.size);
                fileItem.setType(FileType.AUDIO);
                selectedFiles.add(fileItem);
            }
        } else {
            // 从选中列表中移除音频
            selectedFiles.removeIf(file -> file.getId().equals(audio.id));
        }

        // The label refresh is posted, while the listener and notifySelectionChanged below run at
        // once, before that refresh.
        recyclerView.post(() -> updateFileCount());

        // 通知监听者更新选择计数
        if (listener != null) {
            listener.onFileSelected(null, isSelected);
        }

        notifySelectionChanged();
    }


    private void updateTabCounts() {
    }

    @Override
    protected String getFileTypeName() {
        // Returned as the type name that the base class uses for this tab.
        return "媒体";
    }
}
