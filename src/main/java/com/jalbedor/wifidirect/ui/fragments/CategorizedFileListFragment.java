/*
 * Scans device storage on a background thread and shows the results as four collapsible groups in
 * a RecyclerView: office documents, e-books, archives and files of at least 50 MB. The scan thread
 * fills the shared categories list and its FileItem lists, locking the list and then each
 * category, while the main thread reads the same lists to draw and select. When the scan ends, a
 * runnable posted to the main looper clears the loading state, refreshes the adapter and dismisses
 * the progress dialog. Header clicks and selections change FileCategory and FileItem state in
 * place and then notify only the adapter rows they touched.
 */
package com.jalbedor.wifidirect.ui.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.wifidirect.model.FileCategory;
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.ui.CategorizedFileListAdapter;
import com.jalbedor.wifidirect.ui.StickyHeaderItemDecoration;
import com.jalbedor.wifidirect.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 分类型文件列表 Fragment
 * 按文件类型分类显示
 */
public class CategorizedFileListFragment extends BaseFileFragment {

    /**
     * Built in setupRecyclerView, so it is null until the view has been created.
     */
    private RecyclerView recyclerView;
    private CategorizedFileListAdapter adapter;
    /**
     * Filled in a fixed order by initCategories, and categorizeFile relies on that order: index 0
     * office, 1 e-book, 2 archive, 3 large file. The adapter receives this same list, so adding,
     * removing or reordering entries breaks both.
     */
    private List<FileCategory> categories;

    /**
     * Created only when loadData finds an activity, and dismissed from the main-thread runnable
     * posted after the scan.
     */
    private ProgressDialog progressDialog;
    /**
     * Single thread, so scans run one after another. onViewCreated creates a new one each time and
     * onDestroyView shuts it down.
     */
    private ExecutorService scanExecutor;
    /**
     * Bound to the main looper so that scan results are posted to the UI thread whatever the state
     * of the view.
     */
    private Handler mainHandler;
    // 标志位，防止重复加载
    private volatile boolean isLoadingFiles = false;
    // 标记是否已经执行过一次加载
    private volatile boolean isLoadedOnce = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_categorized_file_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recycler_view);

        // 初始化文件计数控件
        try {
            // Both views are optional in the layout, and tvSelectAll only gets a click handler
            // when it exists.
            tvFileCount = view.findViewById(R.id.tv_file_count);
            tvSelectAll = view.findViewById(R.id.tv_select_all);
            if (tvSelectAll != null) {
                tvSelectAll.setOnClickListener(v -> toggleSelectAll());
            }
        } catch (Exception e) {
            // 如果布局文件中没有这些控件，忽略
        }

        // 初始化异步加载相关组件
        mainHandler = new Handler(Looper.getMainLooper());
        scanExecutor = Executors.newSingleThreadExecutor();

        // Categories must exist before setupRecyclerView, which hands the same list to the
        // adapter. A recreated view keeps the ones the first scan filled, as loadData scans once.
        if (categories == null) {
            // initCategories must run before setupRecyclerView, because the adapter takes the list
            // reference and not a copy of its contents.
            initCategories();
        }
        setupRecyclerView();

        // 开始扫描文件（异步，只在第一次创建时执行）
        loadData();
    }

    /**
     * 初始化分类列表
     */
    private void initCategories() {
        // The insertion order sets the indexes that categorizeFile reads with get(0) to get(3).
        categories = new ArrayList<>();
        categories.add(new FileCategory(FileCategory.CategoryType.OFFICE_DOCUMENT,
                "办公文档", "支持 word,ppt,excel,wps 等格式"));
        categories.add(new FileCategory(FileCategory.CategoryType.EBOOK,
                "电子书籍", "支持 txt,chm,ebk,umd 等格式"));
        categories.add(new FileCategory(FileCategory.CategoryType.ARCHIVE,
                "压缩包", "支持 rar,zip,7z,iso 等格式"));
        categories.add(new FileCategory(FileCategory.CategoryType.LARGE_FILE,
                "大文件", "支持50M以上任意格式文件"));
    }

    /**
     * Builds the layout manager, the sticky header decoration, the adapter with its three
     * callbacks, and a touch listener. The decoration instance is captured by the touch listener,
     * so both must come from this call.
     */
    @Override
    protected void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // 添加吸顶header装饰器（仅分类模式）
        StickyHeaderItemDecoration stickyHeaderDecoration = new StickyHeaderItemDecoration();
        recyclerView.addItemDecoration(stickyHeaderDecoration);

        // Each callback changes the model first and then notifies only the affected rows. The rows
        // are found through getHeaderPositionForCategory, and a full refresh is the fallback when
        // a position cannot be resolved.
        adapter = new CategorizedFileListAdapter(categories, new CategorizedFileListAdapter.OnFileCategoryListener() {
            @Override
            public void onCategoryClick(FileCategory category) {
                // 找到分类的索引
                int categoryIndex = categories.indexOf(category);
                // indexOf uses FileCategory equality. A category that is no longer in the list
                // gets no update.
                if (categoryIndex == -1) return; // 分类不存在
                
                // 保存当前的展开状态（用于判断是折叠还是展开）
                boolean wasExpanded = category.isExpanded();
                
                // Reads the adapter currently attached to the RecyclerView, which may differ from
                // the field, and stops if none is set.
                final CategorizedFileListAdapter adapter = 
                    (CategorizedFileListAdapter) recyclerView.getAdapter();
                if (adapter == null) return;
                
                // 获取分类头部的位置
                int headerPos = adapter.getHeaderPositionForCategory(categoryIndex);
                if (headerPos == RecyclerView.NO_POSITION) return;
                // The file count must match the number of child rows the adapter shows under an
                // expanded header, or the range notifications below fall out of step with the
                // adapter.
                int itemCount = category.getFiles().size();
                
                // 使用保存的展开状态来判断动画类型
                // wasExpanded = true 表示之前已展开，点击后要折叠（收起）
                // wasExpanded = false 表示之前已折叠，点击后要展开
                try {
                    // wasExpanded was read before the state changed. Expanding a header at
                    // position 4 with 3 files inserts positions 5 to 7, and collapsing it removes
                    // the same range.
                    if (wasExpanded) {
                        // 之前已展开，现在要折叠，使用收起动画
                        category.setExpanded(false);
                        adapter.notifyItemRangeRemoved(headerPos + 1, itemCount);
                    } else {
                        // 之前已折叠，现在要展开，使用展开动画
                        category.setExpanded(true);
                        adapter.notifyItemRangeInserted(headerPos + 1, itemCount);
                    }
                    // 始终更新 header 以反映 expanded 状态变化
                    adapter.notifyItemChanged(headerPos);
                } catch (IndexOutOfBoundsException e) {
                    // 索引异常时全部刷新
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCategorySelect(FileCategory category, boolean selected) {
                // Applies the flag to the whole category through selectAll, then refreshes the
                // header, and the child rows only when they are visible.
                category.selectAll(selected);
                final CategorizedFileListAdapter adapter = 
                    (CategorizedFileListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    int categoryIndex = categories.indexOf(category);
                    int headerPos = adapter.getHeaderPositionForCategory(categoryIndex);
                    if (headerPos != RecyclerView.NO_POSITION) {
                        try {
                            adapter.notifyItemChanged(headerPos);
                            
                            // 如果分类已展开，同时更新子项
                            if (category.isExpanded()) {
                                int itemCount = category.getFiles().size();
                                if (itemCount > 0) {
                                    // Skipped when the group is collapsed or has no files, because
                                    // no child rows are on screen then.
                                    adapter.notifyItemRangeChanged(headerPos + 1, itemCount);
                                }
                            }
                        } catch (IndexOutOfBoundsException e) {
                            // fallback: 全部刷新
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // The header position could not be resolved, so every row is redrawn.
                        adapter.notifyDataSetChanged();
                    }
                }
                updateSelectionCount();
            }

            @Override
            public void onFileSelect(FileItem file, boolean selected) {
                file.setSelected(selected);
                // 需要找到文件的类型，更新对应分类的选中状态
                FileCategory category = findCategoryByFile(file);
                if (category != null) {
                    // 更新分类的选中状态：如果所有文件都选中，则分类也选中
                    boolean allSelected = category.getSelectedFileCount() == category.getFileCount()
                            && category.getFileCount() > 0;
                    // The category counts as selected only when all its files are selected. With 3
                    // of 3 selected it is true, with 2 of 3 it is false, and with 0 files it stays
                    // false.
                    category.setSelected(allSelected);
                    final CategorizedFileListAdapter adapter = 
                        (CategorizedFileListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        // 刷新分类 header 以更新其选中状态
                        int headerPos = adapter.getHeaderPositionForCategory(categories.indexOf(category));
                        if (headerPos != RecyclerView.NO_POSITION) {
                            adapter.notifyItemChanged(headerPos);
                        }
                    }
                }
                // Always runs, even when the file was found in no category, so the listener sees
                // the new total.
                updateSelectionCount();
            }
        });

        recyclerView.setAdapter(adapter);

        // 为 RecyclerView 添加触摸监听器，实现吸顶header的点击功能
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull android.view.MotionEvent e) {
                // When the decoration claims the touch, returning true makes RecyclerView send the
                // rest of the gesture to onTouchEvent instead of to the child views.
                if (stickyHeaderDecoration.handleStickyHeaderTouch(rv, e)) {
                    return true; // 吸顶header处理了这次点击，阻止事件继续传递
                }
                return false; // 继续正常处理
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull android.view.MotionEvent e) {
                // 处理触摸事件
                stickyHeaderDecoration.handleStickyHeaderTouch(rv, e);
            }
        });
    }

    /**
     * 根据文件找到对应的分类
     */
    private FileCategory findCategoryByFile(FileItem file) {
        // Linear search by list membership, so FileItem equality decides the match. Returns the
        // first category that holds the file, or null.
        for (FileCategory category : categories) {
            if (category.getFiles().contains(file)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Runs at most one scan per fragment instance. Both flags are reset only on the main thread
     * once the scan finishes, so a call made during a scan or after one returns at once.
     */
    @Override
    public void loadData() {
        // 如果已经加载过或正在加载，不再重复加载
        if (isLoadedOnce || isLoadingFiles) {
            return;
        }
        
        // 显示加载弹窗
        if (getActivity() != null) {
            // Not cancellable, so the user waits until the posted runnable dismisses it. Without
            // an activity there is no dialog, and the null check later covers that case.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("正在加载文件，请稍候...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // 设置loading状态并立即显示占位符
        isLoadingFiles = true;
        if (adapter != null) {
            // Switches the adapter to its placeholder state until the posted runnable sets loading
            // back to false.
            adapter.setLoading(true);
        }

        // 在后台线程扫描文件
        scanExecutor.execute(() -> {
            // Runs on the executor thread and fills categories in place. The adapter is not
            // notified until the UI update is posted.
            scanFiles();

            // 在主线程更新UI
            if (recyclerView != null) {
                // Results go back through the main-looper handler, not the view's queue: a view
                // destroyed during the scan never runs what was posted to it, which would leave
                // the dialog up and the loading flag set. Both paths run the same UI updates.
                mainHandler.post(() -> {
                    // UI refresh only while the fragment is attached. The dialog and the flags are
                    // still handled below when it is not.
                    if (getActivity() != null) {
                        if (adapter != null) {
                            adapter.setLoading(false);
                            adapter.notifyDataSetChanged();
                            updateFileCount();
                        }
                    }
                    // 隐藏加载弹窗
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Clearing the flags here instead of on the scan thread keeps loadData from
                    // starting a second scan before the first has shown its results.
                    isLoadingFiles = false;
                    isLoadedOnce = true;
                });
            } else {
                // 如果recyclerView为空，使用Handler确保在主线程执行
                mainHandler.post(() -> {
                    if (getActivity() != null) {
                        if (adapter != null) {
                            adapter.setLoading(false);
                            adapter.notifyDataSetChanged();
                            updateFileCount();
                        }
                    }
                    // 隐藏加载弹窗
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    isLoadingFiles = false;
                    isLoadedOnce = true;
                });
            }
        });
    }

    /**
     * Selected paths collected at the start of a scan so that createFileItem can restore
     * selection. Set to null again when the scan ends.
     */
    private Set<String> prevSelectedPathsGlobal;

    /**
     * 扫描所有文件
     */
    private void scanFiles() {
        // Paths are collected before the lists are cleared, because the clear discards the
        // FileItems that carry the selected flags. The locks are taken in the same order as in
        // categorizeFile and getSelectedFiles: the list first, then the category.
        prevSelectedPathsGlobal = new HashSet<>();
        synchronized (categories) {
            for (FileCategory c : categories) {
                synchronized (c) {
                    for (FileItem f : c.getFiles()) {
                        if (f.isSelected() && f.getPath() != null) {
                            prevSelectedPathsGlobal.add(f.getPath());
                        }
                    }
                }
            }
        }

        // 清空之前的数据
        synchronized (categories) {
            for (FileCategory category : categories) {
                synchronized (category) {
                    // Each category gets a new list instead of having its old one cleared, so a
                    // copy taken by getSelectedFiles is not changed under it.
                    category.setFiles(new ArrayList<>());
                }
            }
        }

        // 用于去重的文件路径集合
        Set<String> scannedFilePaths = new HashSet<>();

        // 收集要扫描的目录
        List<File> scanDirs = new ArrayList<>();
        
        // 1. 公共目录（公共存储）
        scanDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        // Several of these folders sit under the storage root that is added next, so their files
        // are reached twice. The canonical-path set in scanDirectory drops the second sighting.
        scanDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
        scanDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        scanDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
        scanDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
        scanDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        scanDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS));
        scanDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS));
        scanDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS));
        scanDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES));
        
        // 2. 外部存储根目录（如果可访问）
        File externalStorage = Environment.getExternalStorageDirectory();
        if (externalStorage != null && externalStorage.exists() && externalStorage.isDirectory()) {
            scanDirs.add(externalStorage);
        }
        
        // 3. 应用私有目录（外部存储）
        if (getContext() != null) {
            File appExternalDir = getContext().getExternalFilesDir(null);
            if (appExternalDir != null && appExternalDir.exists()) {
                // The parent of the app's files directory is the app's own folder under
                // Android/data. Scanning from there covers files; the cache folder is skipped by
                // name (isSystemDirectory), so it is added below as a root of its own.
                File parentDir = appExternalDir.getParentFile();
                if (parentDir != null && parentDir.exists()) {
                    // Scanned as a root at depth 0, so the Android/data rule in scanDirectory lets
                    // it enter its direct subfolders.
                    scanDirs.add(parentDir);
                }
            }
            
            // 应用外部缓存目录
            File appExternalCacheDir = getContext().getExternalCacheDir();
            if (appExternalCacheDir != null && appExternalCacheDir.exists()) {
                scanDirs.add(appExternalCacheDir);
            }
        }

        // 尝试获取外部存储的其他路径（部分设备支持多个外部存储）
        try {
            // The value returned here is not read. Only the getExternalFilesDirs lookup below adds
            // roots.
            File primaryExternal = (File) Environment.class
                    .getMethod("getExternalStorageDirectory")
                    .invoke(null);
            // 如果有多个外部存储卷，通过 getExternalFilesDirs 获取
            if (getContext() != null) {
                File[] externalFilesDirs = getContext().getExternalFilesDirs(null);
                if (externalFilesDirs != null && externalFilesDirs.length > 1) {
                    // Starts at index 1, because entry 0 is the primary volume, which is already
                    // covered by the storage root.
                    for (int i = 1; i < externalFilesDirs.length; i++) {
                        File dir = externalFilesDirs[i];
                        if (dir != null) {
                            // 获取外部存储的根目录（移除 /Android/data/.../ 部分）
                            String path = dir.getAbsolutePath();
                            if (path.contains("/Android/data/")) {
                                // Cuts the path back to its volume root. For example,
                                // /storage/XXXX/Android/data/pkg/files becomes /storage/XXXX.
                                String basePath = path.substring(0, path.indexOf("/Android/data/"));
                                File baseDir = new File(basePath);
                                if (baseDir.exists() && baseDir.isDirectory()) {
                                    scanDirs.add(baseDir);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 反射调用失败或设备不支持，忽略
        }

        // 递归扫描所有目录（内部已去重）
        for (File dir : scanDirs) {
            // Roots that are null, missing or not directories are skipped here, including public
            // folders that do not exist on the device.
            if (dir != null && dir.exists() && dir.isDirectory()) {
                scanDirectory(dir, categories, scannedFilePaths);
            }
        }

        // 统一更新所有分类的文件数量统计（在扫描完整文件列表后）
        for (FileCategory category : categories) {
            // Counts are set only after every root has been walked, so updateFileCount and the
            // selection checks read the previous counts until the scan ends.
            category.setFileCount(category.getFiles().size());
        }
        // Cleared so that a later scan starts from a new set.
        prevSelectedPathsGlobal = null;
    }

    /**
     * 递归扫描目录
     * @param dir 目录
     * @param categories 分类列表
     * @param scannedFilePaths 已扫描的文件路径集合（用于去重）
     */
    private void scanDirectory(File dir, List<FileCategory> categories, Set<String> scannedFilePaths) {
        // A limit of 5 lists the root at depth 0 and subfolders down to depth 4. A folder at depth
        // 5 returns without being listed.
        scanDirectory(dir, categories, scannedFilePaths, 0, 5); // 最大深度5层
    }

    /**
     * 检查是否为系统目录，应该跳过
     */
    private boolean isSystemDirectory(String dirName) {
        // A null name counts as a system directory, so it is never descended.
        if (dirName == null) return true;
        
        // The match ignores case and covers the exact name or the name followed by an underscore.
        // For example, Cache_old becomes cache_old, which starts with cache_ and is skipped, while
        // cachedfiles is scanned.
        String lowerName = dirName.toLowerCase();
        // 常见的系统目录和应用私有目录
        String[] systemDirs = {
            "android",           // Android 系统目录
            "lost+found",       // 系统恢复目录
            "cache",            // 缓存目录
            "code_cache",       // 代码缓存
            "lib",              // 应用库目录
            "oat",              // Android运行时目录
            "app_webview",      // WebView 数据
            "app_textures",    // 纹理缓存
            "app_sandbox",     // 沙盒目录
            "app_persistent",   // 持久化目录
            "app_webview_xxx",  // WebView子目录
            "app_chrome",       // Chrome 相关
            "app_geolocation",  // 地理位置数据
            "app_media",        // 媒体缓存
            "app_shared_prefs", // SharedPreferences（应用配置）
            "app_databases",    // 数据库（应用私有）
            "app_cache",        // 应用缓存
            "app_code_cache",   // 应用代码缓存
            "system",           // 系统目录
            "sys",              // 系统目录
            "proc",             // 进程信息
            "dev",              // 设备文件
            "acct",             // 账户信息
            "config",           // 配置目录
            "d",                // 调试目录
            "mnt",              // 挂载点
            "storage",          // 存储根目录
            "sdcard",           // sdcard 符号链接
            "sdcard0",          // 主存储
            "sdcard1",          // 外部存储
            "emulated",         // 模拟存储
            "obb",              // OBB 文件目录（游戏数据）
            "data",             // 数据目录
            "root",             // root 目录
            "bin",              // 二进制文件
            "sbin",             // 系统二进制文件
            "etc",              // 配置文件
            "vendor",           // 供应商目录
            "firmware"         // 固件目录
        };
        
        for (String sysDir : systemDirs) {
            if (lowerName.equals(sysDir) || lowerName.startsWith(sysDir + "_")) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * 递归扫描目录（带深度限制和去重）
     * @param dir 目录
     * @param categories 分类列表
     * @param scannedFilePaths 已扫描的文件路径集合（用于去重）
     * @param currentDepth 当前深度
     * @param maxDepth 最大深度
     */
    private void scanDirectory(File dir, List<FileCategory> categories, Set<String> scannedFilePaths, int currentDepth, int maxDepth) {
        // Depth check before listing. Each recursion level adds 1, so a path deeper than maxDepth
        // is never opened.
        if (currentDepth >= maxDepth) return;

        File[] files = dir.listFiles();
        // listFiles returns null for unreadable folders and on I/O errors. Such folders are
        // skipped quietly.
        if (files == null) return;

        for (File file : files) {
            if (file.isFile()) {
                // 获取文件的规范路径（用于去重）
                String canonicalPath;
                try {
                    // Canonical paths resolve symbolic links and relative segments, so the same
                    // file reached from two roots is recognised once. If that fails, the absolute
                    // path is used.
                    canonicalPath = file.getCanonicalPath();
                } catch (Exception e) {
                    // 如果获取规范路径失败，使用绝对路径
                    canonicalPath = file.getAbsolutePath();
                }
                
                // 检查文件是否已经被扫描过
                if (scannedFilePaths.contains(canonicalPath)) {
                    continue; // 跳过已扫描的文件
                }
                
                // Selection is restored by absolute path, while deduplication uses the canonical
                // path.
                FileItem fileItem = createFileItem(file, prevSelectedPathsGlobal);
                if (fileItem != null) {
                    // 标记文件已扫描
                    scannedFilePaths.add(canonicalPath);
                    // A path is marked as scanned only when its FileItem was built. Files that fit
                    // no category are still marked and then dropped by categorizeFile.
                    categorizeFile(fileItem, categories);
                }
            } else if (file.isDirectory()) {
                // 跳过隐藏目录和常见系统目录
                String dirName = file.getName();
                // Hidden folders, whose names start with a dot, are never descended.
                if (dirName.startsWith(".")) {
                    continue;
                }
                
                // 跳过系统目录和应用私有目录
                if (isSystemDirectory(dirName)) {
                    continue;
                }
                
                // 命中应用数据或系统路径时，只跳过非顶层的 Android/data 目录
                String dirPath = file.getAbsolutePath().toLowerCase();
                // Of these path patterns, only Android/data below depth 0 leads to a skip. The
                // other matches fall through and are scanned.
                if (dirPath.contains("/android/data/") || 
                    dirPath.contains("/android/obb/") ||
                    dirPath.contains("/android/media/") ||
                    dirPath.contains("/system/") ||
                    dirPath.contains("/sys/") ||
                    dirPath.contains("/proc/") ||
                    dirPath.contains("/dev/") ||
                    dirPath.contains("/data/data/")) {
                    // From a root at .../Android/data/pkg, the child pkg/files is scanned at depth
                    // 1, but pkg/files/docs is skipped, because its path contains /android/data/
                    // and the current depth is 1.
                    if (currentDepth > 0 && dirPath.contains("/android/data/")) {
                        continue; // 跳过 Android/data 下的深层目录
                    }
                }
                
                scanDirectory(file, categories, scannedFilePaths, currentDepth + 1, maxDepth);
            }
        }
    }

    /**
     * 创建文件项（轻量级）
     */
    private FileItem createFileItem(File file, Set<String> prevSelectedPaths) {
        // Any exception returns null, and the caller then leaves the file unmarked and
        // uncategorised.
        try {
            FileItem fileItem = new FileItem();
            String absolutePath = file.getAbsolutePath();
            fileItem.setId(absolutePath); // 使用文件路径作为唯一ID
            fileItem.setName(file.getName());
            fileItem.setPath(absolutePath);
            fileItem.setSize(file.length());
            // The type is derived from the MIME type guessed from the file name, so the file
            // contents are never read.
            fileItem.setType(FileUtils.getFileTypeFromMime(FileUtils.getMimeType(file.getName())));
            fileItem.setMimeType(FileUtils.getMimeType(file.getName()));
            fileItem.setLastModified(file.lastModified());
            // 恢复之前的选中状态（若存在）
            boolean wasSelected = prevSelectedPaths != null && absolutePath != null && prevSelectedPaths.contains(absolutePath);
            // Files without a prior selection start unselected.
            fileItem.setSelected(wasSelected);
            return fileItem;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 分类文件
     */
    private void categorizeFile(FileItem fileItem, List<FileCategory> categories) {
        // The extension test ignores case, so REPORT.DOCX counts as an office document.
        String fileName = fileItem.getName().toLowerCase();
        long fileSize = fileItem.getSize();
        String filePath = fileItem.getPath();

        // 大文件（50M以上）单独分类（优先判断大小，不依赖文件类型）
        if (fileSize >= 50 * 1024 * 1024) {
            // The size rule comes first and returns, so a 60 MB .zip appears only under large
            // files and never under archives. The threshold is 52,428,800 bytes, which fits in an
            // int.
            synchronized (categories) {
                // Index 3 depends on the order set in initCategories.
                FileCategory largeFile = categories.get(3); // 大文件放在最后
                synchronized (largeFile) {
                    // A second check by path, on top of the canonical-path set in scanDirectory,
                    // that keeps the same absolute path out of the list twice.
                    if (!containsFile(largeFile.getFiles(), filePath)) {
                        largeFile.getFiles().add(fileItem);
                        if (fileItem.isSelected()) {
                            // The category's selected flag is recomputed only when a restored file
                            // is selected. It compares against getFileCount, which is still the
                            // previous count during a scan.
                            boolean all = largeFile.getSelectedFileCount() == largeFile.getFileCount() && largeFile.getFileCount() > 0;
                            largeFile.setSelected(all);
                        }
                    }
                }
            }
            return; // 大文件单独分类，不再进入其他分类
        }

        // 办公文档
        if (fileName.endsWith(".doc") || fileName.endsWith(".docx") ||
            fileName.endsWith(".xls") || fileName.endsWith(".xlsx") ||
            fileName.endsWith(".ppt") || fileName.endsWith(".pptx") ||
            fileName.endsWith(".wps") || fileName.endsWith(".et") ||
            fileName.endsWith(".dps") || fileName.endsWith(".rtf")) {
            synchronized (categories) {
                // Index 0, the office document category in initCategories.
                FileCategory officeDoc = categories.get(0);
                synchronized (officeDoc) {
                    if (!containsFile(officeDoc.getFiles(), filePath)) {
                        officeDoc.getFiles().add(fileItem);
                    }
                }
            }
        }
        // 电子书籍
        else if (fileName.endsWith(".txt") || fileName.endsWith(".chm") ||
                 fileName.endsWith(".ebk") || fileName.endsWith(".umd") ||
                 fileName.endsWith(".epub") || fileName.endsWith(".mobi") ||
                 fileName.endsWith(".pdf")) {
            synchronized (categories) {
                // Index 1, the e-book category. PDF files also land here.
                FileCategory ebook = categories.get(1);
                synchronized (ebook) {
                    if (!containsFile(ebook.getFiles(), filePath)) {
                        ebook.getFiles().add(fileItem);
                    }
                }
            }
        }
        // 压缩包
        else if (fileName.endsWith(".rar") || fileName.endsWith(".zip") ||
                 fileName.endsWith(".7z") || fileName.endsWith(".iso") ||
                 fileName.endsWith(".tar") || fileName.endsWith(".gz") ||
                 fileName.endsWith(".bz2") || fileName.endsWith(".xz")) {
            synchronized (categories) {
                // Index 2, the archive category, which is reached only by files under 50 MB.
                FileCategory archive = categories.get(2);
                synchronized (archive) {
                    if (!containsFile(archive.getFiles(), filePath)) {
                        archive.getFiles().add(fileItem);
                    }
                }
            }
        }
        // 其他文件不分类，不添加到任何分类中
    }

    /**
     * 检查文件是否已存在于列表中
     */
    private boolean containsFile(List<FileItem> files, String filePath) {
        // A null list or path counts as not present, so the caller adds the item.
        if (files == null || filePath == null) {
            return false;
        }
        // Linear scan by path, so each insert costs time in proportion to the category size.
        for (FileItem f : files) {
            if (f.getPath() != null && f.getPath().equals(filePath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void toggleSelectAll() {
        // 检查是否所有分类都已选中（且所有文件都选中）
        boolean allSelected = true;
        // Everything counts as selected only when every category is flagged selected and has no
        // fewer selected files than its count. One unselected file anywhere makes the action
        // select all.
        for (FileCategory category : categories) {
            if (!category.isSelected() || category.getSelectedFileCount() < category.getFileCount()) {
                allSelected = false;
                break;
            }
        }

        // 如果全部选中则取消选择，否则全部选择
        boolean targetState = !allSelected;
        // Applies the same target state to every category, including empty ones.
        for (FileCategory category : categories) {
            category.selectAll(targetState);
        }
        
        if (adapter != null) {
            // A full refresh, because headers and child rows in every category may have changed.
            adapter.notifyDataSetChanged();
        }
        updateSelectionCount();
    }

    /**
     * Deselects every category and file, unlike toggleSelectAll, which may select instead.
     */
    @Override
    public void clearSelection() {
        for (FileCategory category : categories) {
            category.selectAll(false);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateSelectionCount();
    }

    /**
     * Locks the list and then each category, in the same order as the scan, so the two cannot
     * deadlock.
     */
    @Override
    public List<FileItem> getSelectedFiles() {
        List<FileItem> selected = new ArrayList<>();
        synchronized (categories) {
            for (FileCategory category : categories) {
                // Each category list is copied under its lock and read outside it, so scan inserts
                // are not blocked while flags are checked.
                List<FileItem> filesCopy;
                synchronized (category) {
                    // 创建副本以避免并发修改异常
                    filesCopy = new ArrayList<>(category.getFiles());
                }
                for (FileItem file : filesCopy) {
                    if (file.isSelected()) {
                        selected.add(file);
                    }
                }
            }
        }
        return selected;
    }

    /**
     * Counts only the files that are currently in a category list. The count goes to the listener,
     * which may be null.
     */
    private void updateSelectionCount() {
        int count = getSelectedFiles().size();
        if (listener != null) {
            listener.onSelectionChanged(count);
        }
    }
    
    /**
     * 更新文件总数
     */
    @Override
    protected void updateFileCount() {
        // Does nothing when the layout has no count view.
        if (tvFileCount != null) {
            int totalCount = 0;
            // Sums the stored counts rather than the list sizes, so the total shows the last
            // completed scan.
            for (FileCategory category : categories) {
                totalCount += category.getFileCount();
            }
            tvFileCount.setText("文件 (" + totalCount + ")");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // shutdown does not interrupt a running scan. Its posted runnable still reaches the main
        // looper, where the getActivity check limits what it touches.
        if (scanExecutor != null) {
            scanExecutor.shutdown();
        }
    }

    /**
     * The label used for this list's file type.
     */
    @Override
    protected String getFileTypeName() {
        return "文件";
    }
}
