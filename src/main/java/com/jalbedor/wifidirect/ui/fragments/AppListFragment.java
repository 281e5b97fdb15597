/*
 * Lists the device's installed apps that lack the system flag in a four-column grid and lets the
 * user pick them as APK files to send. loadData reads the package list on a background thread,
 * then on the UI thread builds the adapter, reapplies earlier picks from selectedFiles by package
 * name and refreshes the count. Selection changes arrive through handleAppSelection, which mirrors
 * them into selectedFiles and notifies the listener. getSelectedFiles instead rebuilds FileItems
 * from the adapter's own selected set, so the adapter is what the host reads.
 */
package com.jalbedor.wifidirect.ui.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.GridLayoutManager;

import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.FileType;
import com.jalbedor.wifidirect.ui.AppListAdapter;
import com.jalbedor.wifidirect.ui.FileSelectionActivity.AppItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppListFragment extends BaseFileFragment {
    private AppListAdapter adapter;
    /**
     * Picks recorded by handleAppSelection, keyed by package name in the FileItem id; loadData
     * uses those ids to restore the adapter's selection when the list is rebuilt.
     */
    private List<FileItem> selectedFiles = new ArrayList<>();

    @Override
    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
    }

    @Override
    protected String getFileTypeName() {
        return "应用";
    }

    @Override
    public void loadData() {
        // 在后台线程加载应用列表
        new Thread(() -> {
            // Querying packages, labels, icons and APK sizes runs off the UI thread; only the
            // adapter swap below is posted back to it.
            List<AppItem> apps = loadInstalledApps();
            
            // If the fragment is no longer attached the result is discarded and adapter is left
            // unchanged, so the adapter-guarded methods keep working on whatever was there before,
            // initially nothing.
            if(getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    adapter = new AppListAdapter(apps, new AppListAdapter.OnAppSelectedListener() {
                        @Override
                        public void onAppSelected(AppItem app, boolean isSelected) {
                            handleAppSelection(app, isSelected);
                        }
                    });
                    
                    // 如果之前有选中的应用需要恢复
                    Set<String> selectedPackages = new HashSet<>();
                    for (FileItem selectedFile : selectedFiles) {
                        if (selectedFile.getId() != null) {
                            selectedPackages.add(selectedFile.getId());
                        }
                    }
                    if (!selectedPackages.isEmpty()) {
                        adapter.setSelectedApps(selectedPackages);
                    }
                    
                    recyclerView.setAdapter(adapter);
                    updateFileCount();
                });
            }
        }).start();
    }

    private List<AppItem> loadInstalledApps() {
        List<AppItem> apps = new ArrayList<>();
        // A fragment detached before this runs has no context; loadData then drops the result.
        Context context = getContext();
        if (context == null) return apps;
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);

        for (ApplicationInfo app : installedApps) {
            // Only apps without FLAG_SYSTEM are listed; updated system apps still carry that flag,
            // so they are skipped too.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                AppItem item = new AppItem();
                item.packageName = app.packageName;
                item.appName = pm.getApplicationLabel(app).toString();
                item.sourceDir = app.sourceDir;
                
                try {
                    item.icon = pm.getApplicationIcon(app);
                } catch (Exception e) {
                    item.icon = pm.getDefaultActivityIcon();
                }
                
                // getPackageInfo throws if the package was removed after the listing, which lands
                // in the catch and records size 0; otherwise the size is the byte length of the
                // APK file at sourceDir.
                try {
                    pm.getPackageInfo(app.packageName, 0);
                    item.size = new File(app.sourceDir).length();
                } catch (Exception e) {
                    item.size = 0;
                }
                
                apps.add(item);
            }
        }
        
        return apps;
    }

    @Override
    public void toggleSelectAll() {
        if (adapter != null) {
            adapter.toggleSelectAll();
            // The count refresh is posted to run after the adapter's toggle has been applied,
            // instead of inside the current UI-thread step.
            recyclerView.post(() -> updateFileCount());
        }
    }

    @Override
    public List<FileItem> getSelectedFiles() {
        List<FileItem> result = new ArrayList<>();
        
        if (adapter != null) {
            Set<String> selectedPackages = adapter.getSelectedApps();
            
            // Each selected package triggers a linear scan of the adapter, so cost grows with
            // selected times listed apps; a package absent from the current list yields no
            // FileItem.
            for (String packageName : selectedPackages) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    AppItem appItem = adapter.getAppAt(i);
                    if (appItem != null && packageName.equals(appItem.packageName)) {
                        FileItem fileItem = new FileItem();
                        fileItem.setId(appItem.packageName);
                        // 确保应用名称以.apk后缀结尾
                        String appName = appItem.appName;
                        // Example: the label "Maps" becomes "Maps.apk", while "Tool.APK" is kept
                        // as is because the comparison is lower-cased.
                        if (!appName.toLowerCase().endsWith(".apk")) {
                            appName += ".apk";
                        }
                        fileItem.setName(appName);
                        fileItem.setSize(appItem.size);
                        fileItem.setType(FileType.APK);
                        fileItem.setMimeType("application/vnd.android.package-archive");
                        fileItem.setPath(appItem.sourceDir);
                        
                        result.add(fileItem);
                        break;
                    }
                }
            }
        }
        
        return result;
    }

    @Override
    public void clearSelection() {
        selectedFiles.clear();
        if (adapter != null) {
            adapter.clearSelection();
        }
        recyclerView.post(() -> updateFileCount());
    }

    @Override
    protected void updateFileCount() {
        if (adapter != null && tvFileCount != null) {
            // The label shows the number of listed apps, not the number selected.
            int totalCount = adapter.getItemCount();
            int selectedCount = adapter.getSelectedCount();
            
            // 更新文件计数显示
            tvFileCount.setText(getFileTypeName() + " (" + totalCount + ")");
            
            // 更新全选按钮文字
            if (tvSelectAll != null) {
                // A non-empty list is required, so with 0 apps and 0 selected the equality holds
                // but the button still shows the select-all text.
                boolean allSelected = selectedCount == totalCount && totalCount > 0;
                tvSelectAll.setText(allSelected ? "取消全选" : "全选");
            }
        }
    }

    final void handleAppSelection(AppItem app, boolean isSelected) {
        if (isSelected) {
            FileItem fileItem = new FileItem();
            fileItem.setId(app.packageName);
            // 确保应用名称以.apk后缀结尾
            String appName = app.appName;
            if (!appName.toLowerCase().endsWith(".apk")) {
                appName += ".apk";
            }
            fileItem.setName(appName);
            fileItem.setSize(app.size);
            fileItem.setType(FileType.APK);
            fileItem.setMimeType("application/vnd.android.package-archive");
            fileItem.setPath(app.sourceDir);
            // Adding does not check for duplicates; the removeIf below drops every entry with that
            // package name, so one deselect clears any repeats.
            selectedFiles.add(fileItem);
        } else {
            selectedFiles.removeIf(file -> file.getId().equals(app.packageName));
        }
        
        // 更新文件计数和选择状态
        recyclerView.post(() -> updateFileCount());
        
        // 通知监听器
        if(listener != null) {
            // The FileItem argument is always null for app selections, so listeners must not rely
            // on it here.
            listener.onFileSelected(null, isSelected);
        }
        
        // The total reported comes from getSelectedFiles, which reads the adapter's selected set
        // rather than selectedFiles.
        notifySelectionChanged();
    }
}
