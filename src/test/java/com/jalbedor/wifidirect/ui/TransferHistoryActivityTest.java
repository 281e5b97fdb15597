/*
 * Checks TransferHistoryActivity both on records written to TransferDatabase the way the send and
 * receive screens write them and on live cards fed by the TransferProgressManager and
 * ReceiveProgressManager singletons. setUp drops the database singleton, clears both progress
 * managers and empties the FileProvider root cache so no state carries from one test to the next.
 * It also makes RxJava's io work run on the calling thread, so loads finish within a looper idle.
 * insertAsApp writes a record on its own single-thread executor and waits for it; start builds the
 * activity with an optional tab extra and idles the main looper before anything is read. The tall
 * screen qualifier lets each list lay out all its cards as children, which the getChildAt lookups
 * rely on.
 */
package com.jalbedor.wifidirect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalbedor.R;
import com.jalbedor.wifidirect.database.TransferDatabase;
import com.jalbedor.wifidirect.database.TransferRecord;
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.FileType;
import com.jalbedor.wifidirect.model.TransferStatus;
import com.jalbedor.wifidirect.model.TransferType;
import com.jalbedor.wifidirect.utils.StoragePathManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The transfer history screen on records inserted the way the send and receive screens insert them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class TransferHistoryActivityTest {

    /**
     * The same application context is used for database writes, package manager setup and reading
     * content URIs back.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The database singleton would otherwise still point at an earlier test's database, so it
        // is cleared and getInstance builds a new one.
        ReflectionHelpers.setStaticField(TransferDatabase.class, "instance", null);
        // Trampoline runs each io task at once on the thread that schedules it, so a main looper
        // idle is enough for the history queries to finish.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // The progress managers are process-wide singletons; a task left by an earlier test would
        // show as a live card here.
        TransferProgressManager.getInstance().clear();
        ReceiveProgressManager.getInstance().clear();
        // FileProvider keeps its roots per process; each test has its own external storage root
        ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    @After
    public void tearDown() {
        // Restores RxJava's default schedulers so the trampoline handler does not leak into other
        // test classes.
        RxJavaPlugins.reset();
    }

    /**
     * lastModified is left at its default, and the same value is written into the record's JSON.
     */
    private static FileItem file(String id, String name, FileType type, String mime, long size, String path) {
        FileItem f = new FileItem();
        f.setId(id);
        f.setName(name);
        f.setType(type);
        f.setMimeType(mime);
        f.setSize(size);
        f.setPath(path);
        return f;
    }

    /** As WaitingReceiveActivity/FileSelectionActivity save a finished transfer: on their own executor. */
    private void insertAsApp(TransferType type, boolean ok, String device, long startTime, List<FileItem> files) throws Exception {
        // A fresh single-thread executor writes the record off the test thread, the way the app's
        // screens save a finished transfer.
        ExecutorService recordExecutor = Executors.newSingleThreadExecutor();
        recordExecutor.execute(() -> {
            TransferRecord record = new TransferRecord();
            record.setType(type);
            // ok picks COMPLETED or FAILED, and an error message is set only on failure.
            record.setStatus(ok ? TransferStatus.COMPLETED : TransferStatus.FAILED);
            record.setDeviceName(device);
            record.setDeviceAddress("127.0.0.1");
            // Total and transferred size are the sum of the file sizes: two files of 2048 bytes
            // give 4096 for both.
            record.setFileCount(files.size());
            long total = 0;
            for (FileItem f : files) total += f.getSize();
            record.setTotalSize(total);
            record.setTransferredSize(total);
            record.setStartTime(startTime);
            // Each record ends one second after it starts; start times are what order the cards.
            record.setEndTime(startTime + 1000);
            // Average speed is the total in MiB, since the transfer took one second: 4096 bytes
            // gives 0.00390625.
            record.setAverageSpeed(total / 1024.0 / 1024.0);
            record.setErrorMessage(ok ? null : "连接断开");
            JsonArray filesJson = new JsonArray();
            for (FileItem file : files) {
                JsonObject o = new JsonObject();
                o.addProperty("id", file.getId());
                o.addProperty("name", file.getName());
                // Path and mime type are written only when set, so a file without a mime type,
                // like the apk below, has no mimeType key.
                if (file.getPath() != null) o.addProperty("path", file.getPath());
                o.addProperty("size", file.getSize());
                o.addProperty("type", file.getType().name());
                if (file.getMimeType() != null) o.addProperty("mimeType", file.getMimeType());
                o.addProperty("lastModified", file.getLastModified());
                filesJson.add(o);
            }
            record.setFilesJson(filesJson.toString());
            TransferDatabase.getInstance(context).transferRecordDao().insert(record);
        });
        // shutdown lets the queued insert finish; awaitTermination fails the test if it has not
        // finished within ten seconds.
        recordExecutor.shutdown();
        assertTrue(recordExecutor.awaitTermination(10, TimeUnit.SECONDS));
    }

    /**
     * With no tab extra the activity opens on its sent tab.
     */
    private ActivityController<TransferHistoryActivity> start(String tab) {
        Intent intent = new Intent(context, TransferHistoryActivity.class);
        if (tab != null) intent.putExtra("tab", tab);
        ActivityController<TransferHistoryActivity> c = Robolectric.buildActivity(TransferHistoryActivity.class, intent).setup();
        // Idling the main looper runs the posted loads and layout before the caller reads any
        // card.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Each card holds its own list of file rows; index is the file's position in that inner list.
     */
    private static View fileRow(View card, int index) {
        RecyclerView items = card.findViewById(R.id.rv_items);
        return items.getChildAt(index);
    }

    @Test
    public void sentAndReceivedTabsShowTheRecordsNewestFirst() throws Exception {
        // Start times rise with each insert, so newest first puts the start-2000 failed send at
        // index 0 and the 1000 success after it.
        insertAsApp(TransferType.SEND, true, "A", 1000, Arrays.asList(
                file("1", "a.jpg", FileType.IMAGE, "image/jpeg", 2048, "/x/a.jpg"),
                file("2", "b.mp4", FileType.VIDEO, "video/mp4", 2048, "/x/b.mp4")));
        insertAsApp(TransferType.SEND, false, "B", 2000, Arrays.asList(
                file("3", "c.txt", FileType.DOCUMENT, "text/plain", 10, "/x/c.txt")));
        insertAsApp(TransferType.RECEIVE, true, "小米", 3000, Arrays.asList(
                file("4", "d.apk", FileType.APK, null, 100, "/y/d.apk")));
        insertAsApp(TransferType.RECEIVE, true, "华为", 4000, Arrays.asList(
                file("5", "e.mp3", FileType.AUDIO, "audio/mpeg", 100, "/y/e.mp3")));
        insertAsApp(TransferType.RECEIVE, false, "华为", 5000, Arrays.asList(
                file("6", "f.png", FileType.IMAGE, "image/png", 100, "/y/f.png")));

        // As MainFragment starts it: no extra, the sent tab
        TransferHistoryActivity sent = start(null).get();
        RecyclerView rvSend = sent.findViewById(R.id.rv_send_records);
        assertEquals(View.VISIBLE, sent.findViewById(R.id.layout_send_container).getVisibility());
        assertEquals(2, rvSend.getAdapter().getItemCount());
        View first = rvSend.getChildAt(0);
        // The summary covers one file of 10 bytes, shown as "10 B".
        assertEquals("向设备发送1个文件， 10 B", text(first, R.id.tv_summary));
        assertEquals("发送失败", text(first, R.id.tv_status));
        View second = rvSend.getChildAt(1);
        assertEquals("发送成功", text(second, R.id.tv_status));
        // The group title counts files by type in the record's own order: one image, then one
        // video.
        assertEquals("图片 (1)、视频 (1)", text(second, R.id.tv_group_title));
        // Row 1 of the older send card is b.mp4, which takes the record's success status.
        assertEquals("发送成功", text(fileRow(second, 1), R.id.tv_file_status));
        assertEquals(View.GONE, sent.findViewById(R.id.tv_empty_send).getVisibility());

        // As WaitingReceiveActivity starts it: tab="received"
        TransferHistoryActivity received = start("received").get();
        // The received tab hides the send container and shows the receive container.
        assertEquals(View.GONE, received.findViewById(R.id.layout_send_container).getVisibility());
        assertEquals(View.VISIBLE, received.findViewById(R.id.layout_receive_container).getVisibility());
        RecyclerView rv = received.findViewById(R.id.rv_records);
        assertEquals(3, rv.getAdapter().getItemCount());
        // Of three received records, the start-5000 failure comes first and the start-3000 success
        // with d.apk comes last.
        assertEquals("从华为接收1个文件， 100 B", text(rv.getChildAt(0), R.id.tv_summary));
        assertEquals("接收失败", text(rv.getChildAt(0), R.id.tv_status));
        assertEquals("接收成功", text(rv.getChildAt(2), R.id.tv_status));
        assertEquals("d.apk", text(fileRow(rv.getChildAt(2), 0), R.id.tv_name));
    }

    @Test
    public void emptyHistoryShowsTheEmptyState() {
        // With no records and no task, the sent tab shows its empty state.
        TransferHistoryActivity a = start(null).get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty_send).getVisibility());
        // a send starts while the empty tab is shown: its live card takes the empty state's place
        FileItem f = file("1", "a.jpg", FileType.IMAGE, "image/jpeg", 100, "/x/a.jpg");
        // A started send task shows as a live card; the 250 ms idle lets the screen's refresh pick
        // it up.
        TransferProgressManager.getInstance().startTask(Arrays.asList(f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty_send).getVisibility());
        // Clearing the task removes the live send card before switching tabs.
        TransferProgressManager.getInstance().clear();

        a.findViewById(R.id.tv_tab_received).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rv_records).getVisibility());
        // and so does a receive on the received tab
        ReceiveProgressManager.getInstance().startTask(Arrays.asList(f));
        // The receive task is given an overall status here, then the idle lets the received tab
        // refresh and show its live card.
        ReceiveProgressManager.getInstance().setOverallStatus("正在接收");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rv_records).getVisibility());
        // The single live receive card is the only item, since no records exist.
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.rv_records)).getAdapter().getItemCount());
    }

    @Test
    public void theSameFileSentTwiceKeepsBothRecords() throws Exception {
        List<FileItem> one = Arrays.asList(file("1", "a.jpg", FileType.IMAGE, "image/jpeg", 2048, "/x/a.jpg"));
        // Both inserts carry the same file list and differ only in start time, so nothing may
        // merge them into one card.
        insertAsApp(TransferType.SEND, true, "A", 1000, one);
        insertAsApp(TransferType.SEND, true, "A", 2000, one);
        TransferHistoryActivity a = start(null).get();
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.rv_send_records)).getAdapter().getItemCount());
    }

    @Test
    public void liveCardsFollowTheProgressManagers() {
        FileItem a = file("1", "a.jpg", FileType.IMAGE, "image/jpeg", 100, "/x/a.jpg");
        FileItem b = file("2", "b.jpg", FileType.IMAGE, "image/jpeg", 100, "/x/b.jpg");
        TransferProgressManager send = TransferProgressManager.getInstance();
        send.startTask(Arrays.asList(a, b));
        send.setOverallStatus("正在发送");
        // With two files at 50 and 0, the card's overall progress is their average, 25.
        send.updateItem(a, TransferProgressAdapter.Status.SENDING, 50);

        TransferHistoryActivity act = start(null).get();
        RecyclerView rv = act.findViewById(R.id.rv_send_records);
        View card = rv.getChildAt(0);
        assertEquals("正在发送", text(card, R.id.tv_status));
        assertEquals(25, ((android.widget.ProgressBar) card.findViewById(R.id.progress_bar)).getProgress());
        assertEquals("正在发送", text(fileRow(card, 0), R.id.tv_file_status));
        // A file not yet updated shows the waiting text.
        assertEquals("等待发送", text(fileRow(card, 1), R.id.tv_file_status));

        send.updateItem(a, TransferProgressAdapter.Status.COMPLETED, 100);
        send.updateItem(b, TransferProgressAdapter.Status.SENDING, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        card = rv.getChildAt(0);
        // After a at 100 and b at 50, the average is (100 + 50) / 2 = 75.
        assertEquals(75, ((android.widget.ProgressBar) card.findViewById(R.id.progress_bar)).getProgress());
        assertEquals("发送成功", text(fileRow(card, 0), R.id.tv_file_status));

        // The send ends: a user who is not VIP is offered VIP once, not on every refresh
        send.updateItem(b, TransferProgressAdapter.Status.COMPLETED, 100);
        send.setOverallStatus("发送完成");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The end of the send is seen on several refreshes, yet the VIP offer is logged as shown
        // only once.
        assertEquals(1, ShadowLog.getLogsForTag("VipPayHelper").stream().filter(l -> l.msg.equals("show()")).count());
        // nor on the next visit to the screen for the same ended send
        start(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, ShadowLog.getLogsForTag("VipPayHelper").stream().filter(l -> l.msg.equals("show()")).count());

        // The receive side, from ReceiveProgressManager
        ReceiveProgressManager recv = ReceiveProgressManager.getInstance();
        recv.startTask(Arrays.asList(a));
        recv.setDeviceName("小米");
        recv.setOverallStatus("正在接收");
        TransferHistoryActivity r = start("received").get();
        View live = ((RecyclerView) r.findViewById(R.id.rv_records)).getChildAt(0);
        // The live receive summary uses the device name set on the receive manager.
        assertEquals("从小米接收1个文件， 100 B", text(live, R.id.tv_summary));
        // A receive file that has had no update shows the waiting text.
        assertEquals("等待接收", text(fileRow(live, 0), R.id.tv_file_status));
    }

    @Test
    public void receivedFileOpensThroughTheFileProviderAndAnApkOffersInstall() throws Exception {
        // One external storage root holding the public folders, as on a phone
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Both files are written into the type folders received files are stored in, and their
        // absolute paths go into the record.
        File dir = StoragePathManager.getDirectoryForType(FileType.DOCUMENT);
        File txt = new File(dir, "note.txt");
        Files.write(txt.toPath(), "hello".getBytes("UTF-8"));
        File apk = new File(StoragePathManager.getDirectoryForType(FileType.APK), "app.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        insertAsApp(TransferType.RECEIVE, true, "小米", 1000, Arrays.asList(
                file("1", "note.txt", FileType.DOCUMENT, "text/plain", 5, txt.getAbsolutePath()),
                file("2", "app.apk", FileType.APK, "application/vnd.android.package-archive", 3, apk.getAbsolutePath())));

        // Registers an activity handling VIEW for text/plain, so opening the text file has
        // something to resolve to.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataType("text/plain");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, view);
        // Registers an installer that accepts content URIs, so the apk row can resolve an install
        // intent.
        ComponentName installer = new ComponentName("com.example.installer", "com.example.installer.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter install = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE);
        install.addCategory(Intent.CATEGORY_DEFAULT);
        install.addDataScheme("content");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(installer, install);

        TransferHistoryActivity a = start("received").get();
        View card = ((RecyclerView) a.findViewById(R.id.rv_records)).getChildAt(0);

        // Row 0 of the card is note.txt, the first file in the record.
        fileRow(card, 0).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        // If nothing was started, the latest toast text becomes the failure message.
        assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("content", opened.getData().getScheme());
        assertEquals("com.bvunf.mj.wenjianchuans.fileprovider", opened.getData().getAuthority());
        assertEquals("text/plain", opened.getType());
        // The read grant is needed for the receiving app to open the content URI.
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves the URI resolves back to the file that was
        // written.
        assertEquals("hello", new String(readAll(opened), "UTF-8"));

        // Row 1 is the apk, which leads to an install intent rather than a view intent.
        fileRow(card, 1).performClick();
        Intent installIntent = shadowOf(a).getNextStartedActivity();
        assertNotNull(installIntent);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installIntent.getAction());
        assertEquals("com.bvunf.mj.wenjianchuans.fileprovider", installIntent.getData().getAuthority());
    }

    @Test
    public void aStorageLocationOpensThroughTheFileProvider() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // A handler for VIEW of any type, so opening the storage folder has something to resolve
        // to.
        ComponentName files = new ComponentName("com.example.files", "com.example.files.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(files);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataType("*/*");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(files, view);

        TransferHistoryActivity history = start(null).get();
        history.findViewById(R.id.tv_storage_location).performClick();
        Intent storage = shadowOf(history).getNextStartedActivity();
        // The started intent is used to build StorageLocationActivity by hand, since Robolectric
        // only records the start.
        StorageLocationActivity a = Robolectric.buildActivity(StorageLocationActivity.class, storage).setup().get();
        ((android.view.ViewGroup) a.findViewById(R.id.layout_locations)).getChildAt(0).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), opened);
        assertEquals("content", opened.getData().getScheme()); // a file:// Uri throws when handed to another app
        assertEquals("com.bvunf.mj.wenjianchuans.fileprovider", opened.getData().getAuthority());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private byte[] readAll(Intent intent) throws Exception {
        // Try-with-resources closes the stream even when a read fails.
        try (java.io.InputStream in = context.getContentResolver().openInputStream(intent.getData())) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[64];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
