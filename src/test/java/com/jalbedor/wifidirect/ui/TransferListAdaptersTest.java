/*
 * Checks the send and history list adapters on a bare AppCompatActivity whose content is a
 * FrameLayout. Rows come from one of two places: a real RecyclerView (list), or a holder created
 * and bound by hand (row), so a test decides exactly which position a reused holder shows and
 * when. Pictures are small single-colour PNGs in the cache dir, and a thumbnail counts as shown
 * when its bitmap's corner pixel has that colour. Some tests idle the main looper between steps
 * and others deliberately do not, to catch results that arrive for a row after it was rebound.
 * tearDown clears the static MediaCollections table, which the gallery test shares with
 * FileTabsTest, and resets Glide.
 */
package com.jalbedor.wifidirect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalbedor.R;
import com.jalbedor.wifidirect.core.ConnectionStrategyManager;
import com.jalbedor.wifidirect.model.AudioItem;
import com.jalbedor.wifidirect.model.FileCategory;
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.FileType;
import com.jalbedor.wifidirect.model.FolderItem;
import com.jalbedor.wifidirect.model.ImageItem;
import com.jalbedor.wifidirect.model.VideoItem;
import com.jalbedor.wifidirect.ui.fragments.FileTabsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The send and history lists' adapters on a plain host: selection, refreshes and recycled rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferListAdaptersTest {

    /**
     * A fresh activity per test; every list and hand-made row is added under its root.
     */
    private AppCompatActivity host;
    private FrameLayout root;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so views added to root are
        // measured and laid out when the looper idles.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        root = new FrameLayout(host);
        host.setContentView(root);
    }

    @After
    public void tearDown() {
        // The map is static, so rows left by the gallery test would otherwise still answer queries
        // in later tests of either class.
        FileTabsTest.MediaCollections.rows.clear();
        // Drops Glide's singleton, so the next test builds a new instance instead of reusing this
        // test's one and its cache.
        Glide.tearDown();
    }

    /**
     * Alternates draining the main looper and checking the condition, and returns quietly on
     * timeout, so callers assert afterwards. With 5000 ms that is at most about 250 rounds.
     */
    private static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // Background decodes need real time to post their results; idling alone only runs work
            // that has already been posted.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * A real RecyclerView with a vertical LinearLayoutManager; the idle lets the first layout pass
     * run, so children exist when the test reads them.
     */
    private RecyclerView list(RecyclerView.Adapter<?> adapter) {
        RecyclerView rv = new RecyclerView(host);
        rv.setLayoutManager(new LinearLayoutManager(host));
        rv.setAdapter(adapter);
        root.addView(rv);
        shadowOf(Looper.getMainLooper()).idle();
        return rv;
    }

    /** A layout pass, as a scroll or any view's request brings, before the main loop's next turn. */
    private static void layoutNow(RecyclerView rv) {
        // Measuring and laying out at the current size and bounds makes RecyclerView process
        // pending adapter changes now, without running anything queued on the looper.
        rv.requestLayout();
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
    }

    /**
     * Reads the text of view id from each attached child in child order; every row must hold a
     * TextView with that id, or the cast or call fails.
     */
    private static List<String> texts(RecyclerView rv, int id) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            l.add(((TextView) rv.getChildAt(i).findViewById(id)).getText().toString());
        }
        return l;
    }

    /** A holder's row attached to the window, as the list would hold it. */
    private <H extends RecyclerView.ViewHolder> H row(RecyclerView.Adapter<H> adapter, int viewType) {
        // The holder is inflated with root as parent and added under it, so it is attached like a
        // list row, though no RecyclerView binds or recycles it.
        H holder = adapter.createViewHolder(root, viewType);
        root.addView(holder.itemView);
        return holder;
    }

    /**
     * A 16 by 16 ARGB_8888 bitmap filled with one colour, saved losslessly as PNG. A name with a
     * subdirectory needs that directory to exist already, and an existing file of the same name is
     * overwritten.
     */
    private static File picture(String name, int color) throws Exception {
        File f = new File(app().getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /**
     * Only a BitmapDrawable counts, so a placeholder or no drawable reads as false. Pixel (0, 0)
     * stands for the whole picture because it is one colour.
     */
    private static boolean shows(ImageView iv, int color) {
        Drawable d = iv.getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(0, 0) == color;
    }

    /**
     * Only id and name are set; every other field keeps its default.
     */
    private static AudioItem audio(String id, String name) {
        AudioItem a = new AudioItem();
        a.id = id;
        a.name = name;
        return a;
    }

    @Test
    public void audioSelectAllSkipsItemsWithoutIdAndClearsAgain() {
        // Each listener call is logged as name=selected, in call order.
        List<String> reported = new ArrayList<>();
        AudioListAdapter adapter = new AudioListAdapter(Arrays.asList(audio("1", "a"), audio(null, "x"),
                audio(null, "y"), audio("2", "b")), (a, selected) -> reported.add(a.name + "=" + selected));
        // The two items with a null id are neither reported nor selected. The reports follow list
        // order: a, then b.
        adapter.toggleSelectAll();
        assertEquals(Arrays.asList("a=true", "b=true"), reported);
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), adapter.getSelectedAudios());

        // The second toggle empties the selection; the listener's calls on clearing are not
        // checked here.
        adapter.toggleSelectAll();
        assertEquals(0, adapter.getSelectedCount());

        adapter.setSelected("2", true); // a row without id comes first
        assertEquals(1, adapter.getSelectedCount());
    }

    @Test
    public void audioRowsFollowNewDataAtTheNextLayout() {
        // Three rows first, so the update both changes texts and removes a row.
        AudioListAdapter adapter = new AudioListAdapter(Arrays.asList(audio("1", "a"), audio("2", "b"),
                audio("3", "c")), (a, selected) -> { });
        RecyclerView rv = list(adapter);
        assertEquals(Arrays.asList("a", "b", "c"), texts(rv, R.id.tv_audio_name));

        // No looper idle between the update and the layout: the new rows must already be in place
        // at that layout pass.
        adapter.updateData(Arrays.asList(audio("4", "d"), audio("5", "e")));
        layoutNow(rv);
        assertEquals(Arrays.asList("d", "e"), texts(rv, R.id.tv_audio_name));
    }

    @Test
    public void videoGridTakesDataFromALoaderThreadOnTheMainThread() throws Exception {
        List<VideoItem> videos = new ArrayList<>();
        for (String n : new String[]{"a", "b", "c", "d", "e"}) {
            VideoItem v = new VideoItem();
            v.id = n;
            v.name = n;
            videos.add(v);
        }
        // The adapter starts with its own ArrayList of a and b, not a view of videos.
        VideoGridAdapter adapter = new VideoGridAdapter(new ArrayList<>(videos.subList(0, 2)), (v, selected) -> { });
        RecyclerView rv = list(adapter);
        // updateData runs off the main thread; join only ensures the call has returned, not that
        // anything it posted has run.
        Thread loader = new Thread(() -> adapter.updateData(videos.subList(2, 5)));
        loader.start();
        loader.join();
        // Layout before any idle, so whatever the adapter posted to the main thread is still
        // queued.
        layoutNow(rv);
        // The rows always match the data the adapter reports
        List<String> shown = adapter.getItemCount() == 2 ? Arrays.asList("a", "b") : Arrays.asList("c", "d", "e");
        assertEquals(shown, texts(rv, R.id.tv_video_name));

        // Running the queued main-thread work brings the loader's three items in.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, adapter.getItemCount());
        // Only the first two rows are compared.
        assertEquals(Arrays.asList("c", "d"), texts(rv, R.id.tv_video_name).subList(0, 2));
    }

    @Test
    public void deviceRowShowsTheAddressAssignedAfterDiscovery() {
        // Collects each DeviceInfo the row click hands back.
        List<ConnectionStrategyManager.DeviceInfo> clicked = new ArrayList<>();
        DeviceListAdapter adapter = new DeviceListAdapter(new ArrayList<>(), clicked::add);
        RecyclerView rv = list(adapter);
        // The first report of the device carries no IP address (null third argument).
        adapter.updateDevices(Arrays.asList(new ConnectionStrategyManager.DeviceInfo(
                "aa:bb", "Pixel 7", null, 8888, "wifi_direct", "phone", null)));
        shadowOf(Looper.getMainLooper()).idle();
        // The same device, same first argument, is reported again, now with an IP address.
        adapter.updateDevices(Arrays.asList(new ConnectionStrategyManager.DeviceInfo(
                "aa:bb", "Pixel 7", "192.168.49.1", 8888, "wifi_direct", "phone", null)));
        shadowOf(Looper.getMainLooper()).idle();
        View row = rv.getChildAt(0);
        assertEquals("192.168.49.1", ((TextView) row.findViewById(R.id.tv_device_address)).getText().toString());
        // The click must hand back the updated DeviceInfo, not the one first shown.
        row.performClick();
        assertEquals("192.168.49.1", clicked.get(0).ipAddress);
    }

    @Test
    public void folderRowShowsItsThumbnailAgainAfterShowingAnotherItem() throws Exception {
        File red = picture("red.png", Color.RED);
        // Position 0 is a real image file, 1 a folder with count 2, and 2 a video path that does
        // not exist on disk.
        FolderListAdapter adapter = new FolderListAdapter(Arrays.asList(
                new FolderItem("red.png", red.getAbsolutePath(), false),
                new FolderItem("Docs", "/sdcard/Docs", 2),
                new FolderItem("clip.mp4", "/sdcard/clip.mp4", false)), null);
        // One holder is rebound through all three positions, as a recycled row would be.
        FolderListAdapter.ViewHolder holder = row(adapter, 0);
        for (int media : new int[]{0, 2}) {
            adapter.onBindViewHolder(holder, media);
            // Waits until the media bind has set a tag on the thumbnail view, for the missing
            // video as well as the image.
            idleUntil(() -> holder.ivThumbnail.getTag() != null, 5000);
            adapter.onBindViewHolder(holder, 1); // a folder
            // No idle follows this rebind, so the red picture must be on the view straight from
            // the bind.
            adapter.onBindViewHolder(holder, media);
            assertEquals(View.VISIBLE, holder.ivThumbnail.getVisibility());
            assertEquals(View.GONE, holder.ivFolderIcon.getVisibility());
            if (media == 0) assertTrue(shows(holder.ivThumbnail, Color.RED));
        }
    }

    @Test
    public void folderThumbnailStillDecodingStaysOffTheReboundRow() throws Exception {
        // Two pictures that differ only in colour, so the corner pixel tells which load landed.
        File red = picture("red.png", Color.RED);
        File blue = picture("blue.png", Color.BLUE);
        FolderListAdapter adapter = new FolderListAdapter(Arrays.asList(
                new FolderItem("red.png", red.getAbsolutePath(), false),
                new FolderItem("blue.png", blue.getAbsolutePath(), false)), null);
        FolderListAdapter.ViewHolder holder = row(adapter, 0);
        adapter.onBindViewHolder(holder, 0);
        idleUntil(() -> shows(holder.ivThumbnail, Color.RED), 5000);

        adapter.onBindViewHolder(holder, 1); // scrolled on: blue decodes in the background ...
        // Real time for the blue decode to start in the background; the looper is not idled, so it
        // cannot land yet.
        Thread.sleep(300);
        adapter.onBindViewHolder(holder, 0); // ... while the row is back on red
        // Meant to time out: this gives the late blue result 1.5 s to arrive, and the row must
        // still show red with red's path as its tag.
        idleUntil(() -> !shows(holder.ivThumbnail, Color.RED), 1500);
        assertTrue(shows(holder.ivThumbnail, Color.RED));
        assertEquals(red.getAbsolutePath(), holder.ivThumbnail.getTag());
    }

    /**
     * A FileItem with only name, absolute path and type set.
     */
    private static FileItem file(String name, File path, FileType type) {
        FileItem f = new FileItem();
        f.setName(name);
        f.setPath(path.getAbsolutePath());
        f.setType(type);
        return f;
    }

    @Test
    public void filesTabRowReboundToADocumentKeepsItsIcon() throws Exception {
        File red = picture("photo.png", Color.RED);
        // One category holding the photo and a document that does not exist on disk; expanded, so
        // positions 1 and 2 bind as these two files.
        FileCategory category = new FileCategory(FileCategory.CategoryType.LARGE_FILE, "大文件", "");
        category.setFiles(Arrays.asList(file("photo.png", red, FileType.IMAGE),
                file("report.docx", new File(red.getParent(), "report.docx"), FileType.DOCUMENT)));
        category.setExpanded(true);
        CategorizedFileListAdapter adapter = new CategorizedFileListAdapter(Arrays.asList(category), null);
        CategorizedFileListAdapter.FileItemHolder holder = (CategorizedFileListAdapter.FileItemHolder)
                row(adapter, CategorizedFileListAdapter.TYPE_FILE);
        // The photo load starts and, with no idle in between, the same holder is rebound to the
        // document.
        adapter.onBindViewHolder(holder, 1);
        adapter.onBindViewHolder(holder, 2); // recycled for the document while the photo loads
        // Another row loads the same photo: once it shows, the first load is over too
        CategorizedFileListAdapter.FileItemHolder other = (CategorizedFileListAdapter.FileItemHolder)
                row(adapter, CategorizedFileListAdapter.TYPE_FILE);
        adapter.onBindViewHolder(other, 1);
        // Up to 20 s for the second row's photo, which marks the earlier load of the same file as
        // finished too.
        idleUntil(() -> shows(other.ivIcon, Color.RED), 20000);
        // One more idle runs any callback the first load posted late.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(other.ivIcon, Color.RED));
        assertFalse(shows(holder.ivIcon, Color.RED));
    }

    @Test
    public void receivedFileRowReboundToAnotherFileKeepsItsIcon() throws Exception {
        // Both images are red, so a red row proves a load landed, whichever file it came from.
        File first = picture("got1.png", Color.RED);
        File second = picture("got2.png", Color.RED);
        ReceiveRecordAdapter.FileItemAdapter adapter = new ReceiveRecordAdapter.FileItemAdapter();
        // Positions 2 (notes.txt) and 3 (gone.png) point at files that were never written.
        adapter.setData(Arrays.asList(file("got1.png", first, FileType.IMAGE), file("got2.png", second, FileType.IMAGE),
                file("notes.txt", new File(first.getParent(), "notes.txt"), FileType.DOCUMENT),
                file("gone.png", new File(first.getParent(), "gone.png"), FileType.IMAGE)), null);
        List<ReceiveRecordAdapter.FileItemAdapter.FileHolder> rows = new ArrayList<>();
        // Four separate holders of view type 0, all attached under root.
        for (int i = 0; i < 4; i++) rows.add(row(adapter, 0));
        // Rows 0 and 1 each start an image load and are rebound before it can finish: row 0 to a
        // document, row 1 to a missing image.
        adapter.onBindViewHolder(rows.get(0), 0);
        adapter.onBindViewHolder(rows.get(0), 2); // a document
        adapter.onBindViewHolder(rows.get(1), 1);
        adapter.onBindViewHolder(rows.get(1), 3); // a received image that is no longer there
        // Rows 2 and 3 load the same two images and serve as the signal that both loads are done.
        adapter.onBindViewHolder(rows.get(2), 0);
        adapter.onBindViewHolder(rows.get(3), 1);
        idleUntil(() -> shows(rows.get(2).ivThumb, Color.RED) && shows(rows.get(3).ivThumb, Color.RED), 20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(rows.get(2).ivThumb, Color.RED) && shows(rows.get(3).ivThumb, Color.RED));
        // Once the signal rows are red, the rebound rows must still show no red picture.
        assertFalse(shows(rows.get(0).ivThumb, Color.RED));
        assertFalse(shows(rows.get(1).ivThumb, Color.RED));
    }

    @Test
    public void gallerySelectAllTellsTheListenerAndDeselectsOnTheSecondToggle() throws Exception {
        File dcim = new File(app().getCacheDir(), "DCIM");
        File pictures = new File(app().getCacheDir(), "Pictures");
        // picture() writes into these subdirectories, so they must exist first.
        dcim.mkdirs();
        pictures.mkdirs();
        File a = picture("DCIM/a.png", Color.RED);
        File b = picture("DCIM/b.png", Color.RED);
        File c = picture("Pictures/c.png", Color.BLUE);
        // Three image rows for the gallery: a and b in DCIM, c in Pictures. The first row lists
        // the columns, the same layout FileTabsTest uses.
        FileTabsTest.MediaCollections.rows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new Object[][]{
                {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED},
                {1L, "a.png", a.getAbsolutePath(), a.length(), 1700000000L},
                {2L, "b.png", b.getAbsolutePath(), b.length(), 1700000001L},
                {3L, "c.png", c.getAbsolutePath(), c.length(), 1700000002L}});
        // Puts MediaCollections under MediaStore's authority, so the gallery's image queries read
        // the rows above.
        Robolectric.setupContentProvider(FileTabsTest.MediaCollections.class, MediaStore.AUTHORITY);
        Set<String> selected = new HashSet<>();
        // The set tracks names by the latest flag each image was reported with.
        ImageGalleryAdapter adapter = new ImageGalleryAdapter(host, new ImageGalleryAdapter.OnImageSelectedListener() {
            @Override public void onImageSelected(ImageItem image, boolean isSelected) {
                if (isSelected) selected.add(image.name); else selected.remove(image.name);
            }
            @Override public void onFolderSelected(com.jalbedor.wifidirect.model.ImageFolder folder) { }
        });
        adapter.expandAll(); // 全部相册 and both folders
        adapter.toggleSelectAll();
        // All three images across both folders are selected, and each shows up in the listener's
        // set.
        assertEquals(3, adapter.getSelectedImages().size());
        assertEquals(new HashSet<>(Arrays.asList("a.png", "b.png", "c.png")), selected);

        adapter.toggleSelectAll();
        // The second toggle empties the adapter's selection and the listener saw a false for each
        // image.
        assertTrue(adapter.getSelectedImages().isEmpty());
        assertTrue(selected.isEmpty());
    }
}
