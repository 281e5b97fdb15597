/*
 * Browses the device's external storage as a folder list and keeps one selection of files and
 * folders that survives moving between folders. Loading runs on a background thread that lists the
 * current directory into a fresh list, folders first, then hands it to the adapter on the UI
 * thread, with row flags read from selectedFiles. selectedFiles is shared by the loader, the UI
 * thread and the threads that select or unselect a folder's contents, so each of them works on it
 * inside a synchronized block on the list itself. pathStack and currentPath move together:
 * entering a folder pushes, back pops, and breadcrumb taps rebuild the stack from the root before
 * reloading.
 */
package com.jalbedor.wifidirect.ui.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.jalbedor.R;
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.FileType;
import com.jalbedor.wifidirect.model.FolderItem;
import com.jalbedor.wifidirect.ui.FolderListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileListFragment extends BaseFileFragment {
    /**
     * Replaced as a whole by loadFolders rather than edited in place; the adapter gets each new
     * reference through updateData.
     */
    private List<FolderItem> folderList = new ArrayList<>();
    private FolderListAdapter adapter;
    private String currentPath;
    private String rootPath;
    private LinearLayout breadcrumbContainer;
    /**
     * Holds the selection for every folder visited, not only the one shown, matched by path
     * everywhere. The list object is also the lock every thread synchronizes on, so it must not be
     * reassigned.
     */
    private List<FileItem> selectedFiles = new ArrayList<>();
    /**
     * The bottom entry is rootPath and the top is currentPath; back navigation stays inside the
     * tree only while the stack holds more than one entry.
     */
    private java.util.Stack<String> pathStack = new java.util.Stack<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        return inflater.inflate(R.layout.fragment_file_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rootPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        currentPath = rootPath;
        // The stack always starts with the root, so its top is the folder being shown. Entries
        // left from a previous view are dropped along with its folder.
        pathStack.clear();
        pathStack.push(currentPath);
        
        // recyclerView and tvSelectAll are base-class fields; they are assigned here, before
        // super.onViewCreated, so they are set by the time the base implementation runs.
        breadcrumbContainer = view.findViewById(R.id.breadcrumb_container);
        recyclerView = view.findViewById(R.id.recycler_view);
        tvSelectAll = view.findViewById(R.id.tv_select_all);
        
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created once per fragment instance; a recreated view is given the same
        // adapter and click handlers.
        if (adapter == null) {
            adapter = new FolderListAdapter(folderList, new FolderListAdapter.OnFolderClickListener() {
                @Override
                public void onFolderClick(FolderItem folder) {
                    enterFolder(folder);
                }

                @Override
                public void onFolderSelected(FolderItem folder, boolean isSelected) {
                    handleFolderSelection(folder, isSelected);
                }
            });
        }
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void loadData() {
        // Covers loadData being called before onViewCreated has set the paths, seeding the root
        // and the stack the same way.
        if (currentPath == null) {
            currentPath = rootPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
            pathStack.clear();
            pathStack.push(currentPath);
        }
        
        // 检查权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && 
            !android.os.Environment.isExternalStorageManager()) {
            // 权限不足时直接返回空列表
            folderList.clear();
            if (adapter != null) {
                adapter.updateData(folderList);
            }
            // Without all-files access on Android 11 and later the list is emptied, yet the
            // breadcrumb and select-all label are still refreshed, so the path shows with no rows.
            updatePathDisplay();
            updateFileCount();
            return;
        }
        
        // 异步加载数据
        new Thread(() -> {
            // loadFolders runs on this worker thread and swaps folderList only when listing is
            // done; the UI-thread block below reads the finished reference.
            loadFolders(currentPath);
            
            // If the fragment was detached while listing, there is no activity and the result is
            // dropped without touching any view.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (adapter != null) {
                        adapter.updateData(folderList);
                        
                        // 通过post更新选择状态
                        recyclerView.post(() -> {
                            // Posted so the row flags and the label are set after updateData has
                            // been handled on the main thread's queue.
                            updateSelectionStates();
                            updateFileCount();
                        });
                    }
                    updatePathDisplay();
                });
            }
        }).start();
    }

    /**
     * Sets each visible row's flag to whether selectedFiles has an entry with the same path; the
     * lock stops a selection thread changing the list mid-scan. Cost is rows times selected
     * entries.
     */
    private void updateSelectionStates() {
        if (adapter != null && folderList != null) {
            synchronized (selectedFiles) {
                for (FolderItem folder : folderList) {
                    boolean shouldBeSelected = selectedFiles.stream()
                        .anyMatch(item -> item.getPath().equals(folder.path));
                    adapter.setSelected(folder.path, shouldBeSelected);
                }
            }
        }
    }
    
    private void loadFolders(String path) {
        // 在新列表中加载，加载完成后才替换 folderList：界面线程和另一次加载不会读到加载一半的列表
        List<FolderItem> folders = new ArrayList<>();
        
        // A missing path or a plain file yields an empty list rather than an error.
        java.io.File directory = new java.io.File(path);
        if (!directory.exists() || !directory.isDirectory()) {
            folderList = folders;
            return;
        }
        
        // 检查当前文件夹是否被选中，如果选中则子项继承选择状态
        boolean parentSelected;
        // When the folder being listed is itself selected, every visible child is added to the
        // selection as it is listed, so a folder selected from its parent shows its contents as
        // selected once entered.
        synchronized (selectedFiles) {
            parentSelected = selectedFiles.stream()
                .anyMatch(item -> item.getPath().equals(path));
        }
        
        // listFiles returns null on an I/O error or denied access, leaving the list empty; entries
        // keep whatever order listFiles gives.
        java.io.File[] contents = directory.listFiles();
        if (contents != null) {
            // 先添加文件夹，然后添加文件
            for (java.io.File file : contents) {
                // Hidden entries are skipped in both passes; the first pass takes directories and
                // the second regular files, so folders always come before files.
                if (file.isDirectory() && !file.isHidden()) {
                    // Each subfolder is opened once to count it, so listing time grows with the
                    // number of subfolders.
                    int fileCount = countFilesInDirectory(file);
                    FolderItem folder = new FolderItem(file.getName(), 
                        file.getAbsolutePath(), fileCount);
                    folders.add(folder);
                    
                    // 如果父文件夹被选中，则自动选中所有子文件夹
                    if (parentSelected) {
                        addToSelectedFiles(folder);
                    } else {
                        checkFolderSelectionState(folder);
                    }
                }
            }
            
            for (java.io.File file : contents) {
                if (file.isFile() && !file.isHidden()) {
                    // 创建文件项
                    FolderItem fileItem = new FolderItem(file.getName(), 
                        file.getAbsolutePath(), false);
                    // Only file rows get a size; folder rows carry the direct file count instead.
                    fileItem.size = file.length();
                    folders.add(fileItem);
                    
                    // 如果父文件夹被选中，则自动选中所有文件
                    if (parentSelected) {
                        addToSelectedFiles(fileItem);
                    } else {
                        checkFolderSelectionState(fileItem);
                    }
                }
            }
        }
        // Assigned last so readers see either the old list or the finished new one.
        folderList = folders;
    }
    
    /**
     * Counts only regular files directly inside the folder, hidden ones included; subfolders and
     * their contents add nothing. An unreadable folder counts as 0.
     */
    private int countFilesInDirectory(java.io.File directory) {
        java.io.File[] contents = directory.listFiles();
        if (contents == null) return 0;
        
        int count = 0;
        for (java.io.File file : contents) {
            if (file.isFile()) {
                count++;
            }
        }
        return count;
    }
    
    private void enterFolder(FolderItem folder) {
        currentPath = folder.path;
        // Pushing keeps the stack top equal to currentPath; loadData then lists the new folder.
        pathStack.push(currentPath);
        loadData();
    }

    /**
     * Returns true when it moved up a level and false at the root, leaving the press to the
     * caller.
     */
    public boolean onBackPressed() {
        if (pathStack.size() > 1) {
            // 记录当前要离开的路径
            String previousPath = currentPath;
            
            // 返回上一级
            pathStack.pop();
            // After the pop the new top is the parent folder, which becomes currentPath.
            currentPath = pathStack.peek();
            
            // 根据子项选择情况更新刚离开的文件夹的选择状态
            updateParentFolderSelectionState(previousPath);
            
            // The folder just left is re-evaluated before the reload, so the parent's list shows
            // its updated flag.
            loadData();
            return true;
        }
        return false;
    }
    
    /**
     * Marks a folder selected when all its non-hidden descendants are selected and unselects it
     * when any is not. Example: leaving /r/A whose only descendants /r/A/x and /r/A/B are both
     * selected adds /r/A. An empty folder has no descendants, so it counts as fully selected and
     * is added.
     */
    private void updateParentFolderSelectionState(String childFolderPath) {
        java.io.File childFolder = new java.io.File(childFolderPath);
        if (!childFolder.exists() || !childFolder.isDirectory()) {
            return;
        }
        
        // 检查子文件夹的所有内容是否都被选中
        List<String> allChildPaths = new ArrayList<>();
        collectAllChildPaths(childFolder, allChildPaths);
        
        synchronized (selectedFiles) {
            boolean allChildrenSelected = true;
            for (String childPath : allChildPaths) {
                boolean isSelected = selectedFiles.stream()
                    .anyMatch(item -> item.getPath().equals(childPath));
                if (!isSelected) {
                    allChildrenSelected = false;
                    break;
                }
            }
        
            // 检查该文件夹当前是否被选中
            boolean parentSelected = selectedFiles.stream()
                .anyMatch(item -> item.getPath().equals(childFolderPath));
        
            if (allChildrenSelected && !parentSelected) {
                // 所有子项都被选中，选中该文件夹
                FileItem item = new FileItem();
                item.setId(childFolderPath);
                item.setName(new java.io.File(childFolderPath).getName());
                item.setPath(childFolderPath);
                item.setType(FileType.DOCUMENT);
                selectedFiles.add(item);
            } else if (!allChildrenSelected && parentSelected) {
                // 不是所有子项都被选中，取消选择该文件夹
                selectedFiles.removeIf(item -> item.getPath().equals(childFolderPath));
            }
        }
    }
    
    /**
     * Depth-first: each child path is added before its own children, and hidden entries and
     * everything under them are skipped.
     */
    private void collectAllChildPaths(java.io.File folder, List<String> paths) {
        java.io.File[] children = folder.listFiles();
        if (children == null) return;
        
        for (java.io.File child : children) {
            if (!child.isHidden()) {
                paths.add(child.getAbsolutePath());
                if (child.isDirectory()) {
                    collectAllChildPaths(child, paths);
                }
            }
        }
    }

    /**
     * Rebuilds the breadcrumb from scratch, one text view per segment with chevrons between them.
     * Example: root /storage/emulated/0 and current /storage/emulated/0/DCIM/Camera give the root
     * label, DCIM, Camera.
     */
    private void updatePathDisplay() {
        if (breadcrumbContainer == null) return;
        
        breadcrumbContainer.removeAllViews();
        
        // 构建路径层级
        List<String> pathSegments = new ArrayList<>();
        // Index 0 always stands for rootPath and later indexes count folder levels below it, the
        // numbering navigateToLevel expects.
        pathSegments.add("手机存储");
        
        if (!currentPath.equals(rootPath)) {
            // The relative part comes from removing the rootPath text and a leading slash, then
            // splitting on slashes and dropping empty pieces.
            String relativePath = currentPath.replace(rootPath, "");
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.substring(1);
            }
            String[] segments = relativePath.split("/");
            
            for (String segment : segments) {
                if (!segment.isEmpty()) {
                    pathSegments.add(segment);
                }
            }
        }
        
        // 如果路径太长，只显示根目录和最后几级
        List<String> displaySegments = optimizePathDisplay(pathSegments);
        
        for (int i = 0; i < displaySegments.size(); i++) {
            // Maps back to the segment's index in the full path, so a tap still reaches the right
            // level after the path was shortened.
            final int originalIndex = getOriginalIndex(i, pathSegments, displaySegments);
            String segment = displaySegments.get(i);
            
            TextView tv = new TextView(getContext());
            tv.setText(segment);
            tv.setTextSize(16);
            tv.setTextColor(0xFF333333);
            // The last segment is the folder on screen and is drawn bold; earlier ones are grey.
            if (i == displaySegments.size() - 1) {
                tv.setTextColor(0xFF333333);  // 当前文件夹为深色粗体
                tv.setTypeface(null, android.graphics.Typeface.BOLD);
            } else {
                tv.setTextColor(0xFF666666);  // 其他层级为灰色
            }
            tv.setPadding(4, 8, 4, 8);
            
            // 对于长文件夹名称，设置最大宽度和省略号
            tv.setMaxWidth((int) (120 * getResources().getDisplayMetrics().density));
            tv.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
            tv.setSingleLine(true);
            
            // 如果不是最后一级且不是省略号，添加点击事件
            if (i < displaySegments.size() - 1 && !segment.equals("...")) {
                // Only ancestor segments are tappable; the current folder and the ellipsis get no
                // listener, so getOriginalIndex's -1 is never passed on.
                tv.setOnClickListener(v -> navigateToLevel(originalIndex));
                
                // 添加点击效果
                tv.setBackground(createClickableBackground());
            }
            
            breadcrumbContainer.addView(tv);
            
            // 添加分隔符（除了最后一个）
            if (i < displaySegments.size() - 1) {
                // Separators go only between segments, so n labels get n minus 1 chevrons of 12
                // dp.
                ImageView separator = new ImageView(getContext());
                separator.setImageResource(R.drawable.ic_chevron_right);
                
                // 调整separator的大小和位置
                LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                    (int) (12 * getResources().getDisplayMetrics().density),
                    (int) (12 * getResources().getDisplayMetrics().density)
                );
                separatorParams.setMargins(4, 0, 4, 0);
                separatorParams.gravity = android.view.Gravity.CENTER_VERTICAL;
                separator.setLayoutParams(separatorParams);
                separator.setColorFilter(0xFF999999);
                breadcrumbContainer.addView(separator);
            }
        }
        
        // 滚动到最右边
        breadcrumbContainer.post(() -> {
            // Posted so the scroll runs after the new children are laid out; it applies only when
            // the container sits directly in a HorizontalScrollView, and keeps the current folder
            // in view.
            android.view.ViewParent parent = breadcrumbContainer.getParent();
            if (parent instanceof android.widget.HorizontalScrollView) {
                ((android.widget.HorizontalScrollView) parent).fullScroll(
                    android.view.View.FOCUS_RIGHT);
            }
        });
    }
    
    /**
     * 优化路径显示，避免路径过长
     */
    private List<String> optimizePathDisplay(List<String> originalSegments) {
        // Paths of up to five segments are shown whole; from six on the result is root, ellipsis,
        // parent and current. Example: root, a, b, c, d, e becomes root, ..., d, e.
        if (originalSegments.size() <= 4) {
            // 路径较短，全部显示
            return originalSegments;
        }
        
        List<String> optimized = new ArrayList<>();
        
        // 总是显示根目录
        optimized.add(originalSegments.get(0));
        
        // With exactly five segments this branch is skipped and the copy equals the original.
        if (originalSegments.size() > 5) {
            // 路径很长，显示省略号和最后几级
            optimized.add("..."); // 省略号
            optimized.add(originalSegments.get(originalSegments.size() - 2)); // 上一级
            optimized.add(originalSegments.get(originalSegments.size() - 1)); // 当前级
        } else {
            // 路径中等长度，显示全部
            for (int i = 1; i < originalSegments.size(); i++) {
                optimized.add(originalSegments.get(i));
            }
        }
        
        return optimized;
    }
    
    /**
     * 获取原始索引
     */
    private int getOriginalIndex(int displayIndex, List<String> originalSegments, List<String> displaySegments) {
        // The root is display index 0 and full index 0 whether or not the path was shortened.
        if (displayIndex == 0) {
            return 0; // 根目录
        }
        
        String currentItem = displaySegments.get(displayIndex);
        if (currentItem.equals("...")) {
            return -1; // 省略号不可点击
        }
        
        // 计算实际索引
        int actualIndex = originalSegments.size() - (displaySegments.size() - displayIndex);
        // The display and full lists share their tail, so the index is full size minus the
        // distance from the end. Example: six segments shown as four, display index 2 gives 6
        // minus 2, index 4, segment d. Without shortening the sizes match and the index is
        // unchanged.
        return Math.max(0, actualIndex);
    }
    
    /**
     * 创建可点击的背景效果
     */
    private android.graphics.drawable.Drawable createClickableBackground() {
        android.graphics.drawable.StateListDrawable stateDrawable = new android.graphics.drawable.StateListDrawable();
        
        // 按下状态
        android.graphics.drawable.GradientDrawable pressed = new android.graphics.drawable.GradientDrawable();
        pressed.setColor(0x1A2196F3); // 浅蓝色背景
        // Corner radius of 4 dp converted to pixels with the screen density.
        pressed.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        
        // 正常状态
        android.graphics.drawable.GradientDrawable normal = new android.graphics.drawable.GradientDrawable();
        normal.setColor(android.graphics.Color.TRANSPARENT); // 透明
        normal.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        // The empty state set matches any state, so it must come after the pressed entry; a
        // StateListDrawable uses the first entry that matches.
        stateDrawable.addState(new int[]{}, normal);
        
        return stateDrawable;
    }
    
    private void navigateToLevel(int level) {
        // Level 0 resets to the root with a one-entry stack.
        if (level == 0) {
            // 返回根目录
            currentPath = rootPath;
            pathStack.clear();
            pathStack.push(currentPath);
        } else {
            // 构建目标路径
            String relativePath = currentPath.replace(rootPath, "");
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.substring(1);
            }
            
            String[] segments = relativePath.split("/");
            StringBuilder targetPath = new StringBuilder(rootPath);
            
            // Keeps the first level segments of the current relative path. Example: current
            // root/DCIM/Camera/Trip with level 2 gives root/DCIM/Camera.
            for (int i = 0; i < level && i < segments.length; i++) {
                if (!segments[i].isEmpty()) {
                    targetPath.append("/").append(segments[i]);
                }
            }
            
            currentPath = targetPath.toString();
            
            // 重构路径栈
            pathStack.clear();
            // The stack is rebuilt with one entry per level, root included, so back from the
            // target climbs one folder at a time. Example: level 2 pushes root, root/DCIM,
            // root/DCIM/Camera.
            pathStack.push(rootPath);
            
            String tempPath = rootPath;
            for (int i = 0; i < level && i < segments.length; i++) {
                if (!segments[i].isEmpty()) {
                    tempPath += "/" + segments[i];
                    pathStack.push(tempPath);
                }
            }
        }
        
        loadData();
    }

    /**
     * Selecting adds the row's own entry at once and, for a folder, starts a thread that adds its
     * subtree; unselecting removes the entry at once and, for a folder, starts a thread that
     * removes everything under it. The row flag, label, listener and selection notice are updated
     * right away, before any thread ends.
     */
    private void handleFolderSelection(FolderItem folder, boolean isSelected) {
        if (isSelected) {
            // 选择文件夹
            // 选择线程可能正在加入其他条目
            synchronized (selectedFiles) {
                // The membership check and the add share one lock so a duplicate cannot slip in
                // between them; the thread starts only when the entry was newly added.
                if (!selectedFiles.stream().anyMatch(item -> item.getPath().equals(folder.path))) {
                    FileItem item = new FileItem();
                    item.setId(folder.path);
                    item.setName(folder.name);
                    item.setPath(folder.path);
                    item.setType(FileType.DOCUMENT);
                    selectedFiles.add(item);
                
                    // 如果是文件夹，异步递归选择所有子文件
                    if (folder.isDirectory) {
                        new Thread(() -> {
                            selectFolderContents(folder.path);
                        
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // 强制去重
                                    deduplicateSelectedFiles();
                                    // 更新界面显示
                                    if (adapter != null) {
                                        // Runs on the UI thread after the subtree walk; duplicates
                                        // are removed first so the flags and count see each path
                                        // once.
                                        updateSelectionStates();
                                        updateFileCount();
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
            
            // 如果是单个文件被选中，检查父文件夹状态
            if (!folder.isDirectory) {
                // With true this call changes nothing: it only removes selected ancestors when a
                // file is unselected.
                updateParentFolderSelectionOnFileChange(folder.path, true);
            }
        } else {
            // 取消选择文件夹（选择线程可能正在加入其内容）
            synchronized (selectedFiles) {
                // Removing the folder's own entry first makes a running selectFolderContents for
                // it stop at its next child.
                selectedFiles.removeIf(item -> item.getPath().equals(folder.path));
            }
            
            // 如果是文件夹，异步递归取消选择所有子文件
            if (folder.isDirectory) {
                new Thread(() -> {
                    // Off the UI thread, removes every entry under the folder in one locked pass.
                    unselectFolderContents(folder.path);
                    
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // 强制去重并更新显示
                            deduplicateSelectedFiles();
                            if (adapter != null) {
                                updateSelectionStates();
                                updateFileCount();
                            }
                            
                            // 更新父文件夹状态
                            updateParentFolderSelectionOnFileChange(folder.path, false);
                        });
                    }
                }).start();
            } else {
                // 如果是文件被取消选择，立即更新父文件夹状态
                updateParentFolderSelectionOnFileChange(folder.path, false);
            }
        }
        
        // 更新当前项目的选中状态
        if (adapter != null) {
            // Sets the tapped row at once, without waiting for a background thread.
            adapter.setSelected(folder.path, isSelected);
        }
        
        // 刷新全选按钮状态
        recyclerView.post(() -> updateFileCount());
        
        // 通知监听器
        if (listener != null) {
            // The listener receives null instead of a file; only the flag carries information.
            listener.onFileSelected(null, isSelected);
        }
        
        // 触发选择变化通知
        notifySelectionChanged();
    }
    
    /**
     * 当文件状态改变时，更新父文件夹的选择状态
     */
    private void updateParentFolderSelectionOnFileChange(String filePath, boolean fileSelected) {
        // Walks up from the file: while the parent is selected it is removed and the same check
        // repeats one level higher, stopping at the first unselected ancestor or the filesystem
        // root. Example: unselecting /r/A/B/x.txt with /r/A/B and /r/A selected removes both.
        String parentPath = new File(filePath).getParentFile() != null ? 
            new File(filePath).getParentFile().getAbsolutePath() : null;
        
        if (parentPath == null) return;
        
        boolean parentRemoved = false;
        // 检查是否需要更新父文件夹状态
        synchronized (selectedFiles) {
            boolean parentSelected = selectedFiles.stream()
                .anyMatch(item -> item.getPath().equals(parentPath));
            
            // 如果文件被取消选择但父文件夹还是选中状态，需要取消父文件夹
            if (!fileSelected && parentSelected) {
                selectedFiles.removeIf(item -> item.getPath().equals(parentPath));
                parentRemoved = true;
            }
        }
        
        // The recursive call is made outside the lock; each level takes it again.
        if (parentRemoved) {
            // 递归检查上级父文件夹
            updateParentFolderSelectionOnFileChange(parentPath, false);
            
            recyclerView.post(() -> updateFileCount());
        }
    }
    
    /**
     * Adds every non-hidden descendant depth-first, typed by extension. Before each add it checks
     * that folderPath is still selected, so an unselect that removed it ends this walk; a
     * subfolder is added before its recursion, so the check passes inside it.
     */
    private void selectFolderContents(String folderPath) {
        File folder = new File(folderPath);
        if (!folder.exists() || !folder.isDirectory()) {
            return;
        }
        
        File[] contents = folder.listFiles();
        if (contents == null) return;
        
        for (File file : contents) {
            if (!file.isHidden()) {
                String filePath = file.getAbsolutePath();
                
                synchronized (selectedFiles) {
                    // 文件夹已被取消选择（取消选择的线程可能先结束），不再加入其内容
                    if (selectedFiles.stream().noneMatch(item -> item.getPath().equals(folderPath))) {
                        return;
                    }
                    // 检查是否已经存在，防止重复
                    if (!selectedFiles.stream().anyMatch(item -> 
                        item.getPath().equals(filePath))) {
                        
                        FileItem item = new FileItem();
                        item.setId(filePath);
                        item.setName(file.getName());
                        item.setPath(filePath);
                        
                        // 根据文件类型设置类型
                        if (file.isDirectory()) {
                            item.setType(FileType.DOCUMENT);
                        } else {
                            String fileName = file.getName();
                            // Lowercased so Photo.JPG matches; matches needs the whole extension
                            // to equal one choice, so jpgx falls through to DOCUMENT.
                            String extension = getFileExtension(fileName).toLowerCase();
                            if (extension.matches("jpg|jpeg|png|gif|bmp|webp")) {
                                item.setType(FileType.IMAGE);
                            } else if (extension.matches("mp4|3gp|mkv|avi|mov")) {
                                item.setType(FileType.VIDEO);
                            } else if (extension.matches("mp3|wav|ogg|m4a|aac")) {
                                item.setType(FileType.AUDIO);
                            } else {
                                item.setType(FileType.DOCUMENT);
                            }
                        }
                        
                        selectedFiles.add(item);
                    }
                }
                
                // 如果是子文件夹，递归处理
                if (file.isDirectory()) {
                    // Recursion happens outside the lock, letting other threads take it between
                    // entries.
                    selectFolderContents(filePath);
                }
            }
        }
    }
    
    /**
     * An entry goes when its path starts with the folder path plus the separator, or when any of
     * its ancestors equals the folder path; the folder's own entry is left to the caller. Removals
     * are collected first because removing from the list while iterating it throws.
     */
    private void unselectFolderContents(String folderPath) {
        synchronized (selectedFiles) {
            // 移除该文件夹下的所有文件项
            List<FileItem> toRemove = new ArrayList<>();
            for (FileItem item : selectedFiles) {
                if (item != null && item.getPath() != null) {
                    String itemPath = item.getPath();
                    // 检查路径是否是文件夹路径下的项目
                    if (itemPath.startsWith(folderPath + File.separator)) {
                        toRemove.add(item);
                        continue;
                    }
                    // 逐级检查所有父级路径
                    for (File currentParent = new File(itemPath).getParentFile(); currentParent != null;
                            currentParent = currentParent.getParentFile()) {
                        if (currentParent.getAbsolutePath().equals(folderPath)) {
                            toRemove.add(item);
                            break;
                        }
                    }
                }
            }
            selectedFiles.removeAll(toRemove);
        }
    }
    
    /**
     * Returns the text after the last dot: a.tar.gz gives gz, .nomedia gives nomedia, and a name
     * with no dot gives an empty string.
     */
    private String getFileExtension(String fileName) {
        int lastDot = fileName.lastIndexOf(".");
        return lastDot >= 0 ? fileName.substring(lastDot + 1) : "";
    }
    
    /**
     * Adds a DOCUMENT entry unless the path is already present, so listing a selected folder again
     * adds nothing twice.
     */
    private void addToSelectedFiles(FolderItem folder) {
        // Runs on the loader thread while folder-selection threads may change the list
        synchronized (selectedFiles) {
            if (!selectedFiles.stream().anyMatch(item -> item.getPath().equals(folder.path))) {
                FileItem item = new FileItem();
                item.setId(folder.path);
                item.setName(folder.name);
                item.setPath(folder.path);
                item.setType(FileType.DOCUMENT);
                selectedFiles.add(item);
            }
        }
    }
    
    /**
     * 检查文件夹应该被选中的状态
     */
    private void checkFolderSelectionState(FolderItem folder) {
        // 只检查是否被选中，不修改选择列表，也不更新 adapter
        synchronized (selectedFiles) {
            selectedFiles.stream()
                .anyMatch(item -> item.getPath().equals(folder.path));
        }
    }
    
    /**
     * 同步文件夹选择状态
     */
    private void syncFolderSelectionState(FolderItem folder, boolean selected) {
        // Keeps one row's entry and adapter flag in step: selecting adds an entry only when none
        // has the path, unselecting removes every entry with it.
        if (adapter == null) return;
        
        if (selected) {
            // 文件夹被选中，确保它在选中列表中
            if (!selectedFiles.stream().anyMatch(item -> item.getPath().equals(folder.path))) {
                FileItem item = new FileItem();
                item.setId(folder.path);
                item.setName(folder.name);
                item.setPath(folder.path);
                item.setType(FileType.DOCUMENT);
                selectedFiles.add(item);
                adapter.setSelected(folder.path, true);
            }
        } else {
            // 文件夹被取消选择，从选中列表中移除
            selectedFiles.removeIf(item -> item.getPath().equals(folder.path));
            adapter.setSelected(folder.path, false);
        }
    }
    
    /**
     * 检查并更新文件夹的选择状态显示
     */
    private void checkAndUpdateFolderSelectionState(FolderItem folder) {
        // Reads membership by path and pushes it to that adapter row.
        if (adapter == null) return;
        
        // 检查这个文件夹是否在选中列表中
        boolean isSelected = selectedFiles.stream()
            .anyMatch(item -> item.getPath().equals(folder.path));
        
        // 更新适配器中的选择状态
        adapter.setSelected(folder.path, isSelected);
    }

    @Override
    public void toggleSelectAll() {
        if (adapter != null) {
            // Only the adapter's own state changes here; the label is refreshed on the next queued
            // message, after the adapter's change.
            adapter.toggleSelectAll();
        }
        
        // 刷新全选按钮状态
        recyclerView.post(() -> updateFileCount());
    }

    @Override
    public List<FileItem> getSelectedFiles() {
        // 确保在获取前进行去重
        deduplicateSelectedFiles();
        
        // 只返回顶层选择的项目，避免重复处理
        List<FileItem> topLevelFiles = new ArrayList<>();
        synchronized (selectedFiles) {
            for (FileItem item : selectedFiles) {
                // hasSelectedParentFolder scans the whole list once per ancestor, so it runs
                // inside the same lock as this loop.
                if (item != null && item.getPath() != null && !hasSelectedParentFolder(item.getPath())) {
                    topLevelFiles.add(item);
                }
            }
        }
        return topLevelFiles;
    }
    
    /**
     * 检查文件路径的父文件夹是否也被选中
     */
    private boolean hasSelectedParentFolder(String filePath) {
        if (filePath == null) return false;
        
        File file = new File(filePath);
        File parent = file.getParentFile();
        
        while (parent != null) {
            String parentPath = parent.getAbsolutePath();
            boolean parentSelected = selectedFiles.stream()
                .anyMatch(item -> item != null && parentPath.equals(item.getPath()));
            if (parentSelected) {
                return true;
            }
            parent = parent.getParentFile();
        }
        return false;
    }

    @Override
    public void clearSelection() {
        synchronized (selectedFiles) {
            selectedFiles.clear();
        }
        if (adapter != null) {
            // The adapter is cleared too, so rows lose their checks without a reload.
            adapter.clearSelection();
        }
        
        // 刷新全选按钮状态
        recyclerView.post(() -> updateFileCount());
    }
    
    /**
     * 更新全选按钮状态
     */
    @Override
    protected void updateFileCount() {
        // 强制去重，确保计数准确
        deduplicateSelectedFiles();
        
        // Counts rows of the current folder whose paths are in selectedFiles; only when every row
        // is selected does the label switch to the clear-all text.
        int totalItems = adapter != null && folderList != null ? folderList.size() : 0;
        int selectedCount = 0;
        
        // 只计算当前文件夹中被选择的项目
        if (adapter != null && folderList != null) {
            synchronized (selectedFiles) {
                for (FolderItem folder : folderList) {
                    boolean isSelected = selectedFiles.stream()
                        .anyMatch(item -> item.getPath().equals(folder.path));
                    if (isSelected) {
                        selectedCount++;
                    }
                }
            }
        }
        
        // 更新全选按钮状态
        if (tvSelectAll != null) {
            // An empty folder never counts as all selected, so it keeps the select-all text.
            boolean allSelected = selectedCount == totalItems && totalItems > 0;
            tvSelectAll.setText(allSelected ? "取消全选" : "全选");
        }
        
        // 通知选择变化
        notifySelectionChanged();
    }
    
    /**
     * 计算顶层选中项的数量（不含父文件夹已被选中的项）
     */
    private int calculateTotalSelectedCount() {
        // Same filter as getSelectedFiles, counted instead of collected.
        if (selectedFiles == null || selectedFiles.isEmpty()) {
            return 0;
        }
        
        int totalCount = 0;
        synchronized (selectedFiles) {
            for (FileItem item : selectedFiles) {
                if (item != null && item.getPath() != null && !hasSelectedParentFolder(item.getPath())) {
                    totalCount++;
                }
            }
        }
        return totalCount;
    }
    
    /**
     * 去重选中的文件列表
     */
    private void deduplicateSelectedFiles() {
        // Keeps one entry per path: the map holds the position of a path's first entry but, since
        // put replaces the value, the object from its last one. Example: A1, B, A2 becomes A2, B.
        synchronized (selectedFiles) {
            // 使用LinkedHashMap保持顺序并去重
            Map<String, FileItem> uniqueFiles = new LinkedHashMap<>();
            for (FileItem item : selectedFiles) {
                if (item != null && item.getPath() != null) {
                    uniqueFiles.put(item.getPath(), item);
                }
            }
            
            // 清空并重新添加唯一的项目
            selectedFiles.clear();
            selectedFiles.addAll(uniqueFiles.values());
        }
    }
    

    private void openFilePicker() {
        // Opens the system chooser for content of any MIME type with multiple choice allowed; the
        // result returns to onActivityResult under request code 1003.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "选择文件"), 1003);
    }

    @Override
    protected String getFileTypeName() {
        // The label this fragment returns for its kind of item.
        return "文件";
    }
}
