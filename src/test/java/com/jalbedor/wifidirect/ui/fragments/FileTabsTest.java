/*
 * Tests five tabs of the send screen: audio, images, contacts, categorized files and the folder
 * browser. Each is added as a fragment to a bare activity and fed from data the test sets up. That
 * data is Robolectric's MediaStore rows, the MediaCollections provider, a RoboCursor of phone
 * contacts with vCard streams, or real files under Robolectric's external storage. Each test waits
 * for the tab's background load by idling the main looper, then clicks select-all or rows and
 * checks the FileItems the tab hands back. MediaCollections.rows is static and is also used by
 * TransferListAdaptersTest, so setUp clears it first.
 */
package com.jalbedor.wifidirect.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.content.ContentProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.FileType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The file tabs of the send screen on data put into Robolectric's MediaStore, contacts and storage. */
@RunWith(RobolectricTestRunner.class)
public class FileTabsTest {

    private AppCompatActivity host;

    @Before
    public void setUp() {
        MediaCollections.rows.clear();
        // Grants all read permissions the tabs ask for; a test that needs less takes one back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * commitNow creates the fragment's view before returning, so tests can look up views right
     * away.
     */
    private <T extends BaseFileFragment> T show(T fragment) {
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * Unlike the adapter tests' version, this one gives up after 10 s with an AssertionError.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** Rows into Robolectric's MediaStore provider; returns the new rows' URIs. */
    private static Uri insertMedia(Uri collection, Object... columnsAndValues) {
        // Arguments alternate column name and value. Long values are stored as Long and any other
        // value is cast to String, so another type throws. An odd count fails at index i + 1.
        ContentValues v = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            if (value instanceof Long) v.put((String) columnsAndValues[i], (Long) value);
            else v.put((String) columnsAndValues[i], (String) value);
        }
        return RuntimeEnvironment.getApplication().getContentResolver().insert(collection, v);
    }

    /** The file path MediaStore gave the row. */
    private static String dataOf(Uri row) {
        // Assumes the row exists; a missing row fails on getString.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(row, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Robolectric's shadow resolver answers queries on this URI with this cursor.
     */
    private static void mediaRows(Uri uri, List<String> columns, Object[][] rows) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(columns);
        cursor.setResults(rows);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, cursor);
    }

    /** A MediaStore that answers each collection with its own rows (first row: the columns). */
    public static class MediaCollections extends ContentProvider {
        /**
         * Keyed by collection URI; in each table the first row holds the column names and the
         * remaining rows the values.
         */
        public static final Map<Uri, Object[][]> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A collection with no table gets a null cursor.
            Object[][] table = rows.get(uri);
            if (table == null) return null;
            // Projection, selection and sort order are ignored: every query returns all rows, with
            // the columns in table order. A non-String in the first row throws on the copy.
            MatrixCursor c = new MatrixCursor((String[]) Arrays.copyOf(table[0], table[0].length, String[].class));
            for (int i = 1; i < table.length; i++) c.addRow(table[i]);
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are ignored; the provider only answers queries.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Creates any missing directories and sets the file's length without writing content, so large
     * sizes cost little.
     */
    private static File fileOf(File dir, String name, long size) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(size);
        }
        return f;
    }

    /**
     * A later item with the same name replaces the earlier one.
     */
    private static Map<String, FileItem> byName(List<FileItem> items) {
        Map<String, FileItem> m = new HashMap<>();
        for (FileItem f : items) m.put(f.getName(), f);
        return m;
    }

    @Test
    public void audioTabListsMediaStoreAudioAndSelectsAll() throws Exception {
        // only audio is listed, so a denied video permission does not matter
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // Inserted through Robolectric's own MediaStore; the provider assigns the row's path,
        // which dataOf reads back.
        Uri songUri = insertMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DISPLAY_NAME, "song.mp3", MediaStore.Audio.Media.RELATIVE_PATH, "Music/",
                MediaStore.Audio.Media.SIZE, 3000L, MediaStore.Audio.Media.DURATION, 185000L,
                MediaStore.Audio.Media.ARTIST, "歌手", MediaStore.Audio.Media.ALBUM, "专辑",
                MediaStore.Audio.Media.DATE_MODIFIED, 1700000000L);
        insertMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DISPLAY_NAME, "talk.m4a", MediaStore.Audio.Media.RELATIVE_PATH, "Music/",
                MediaStore.Audio.Media.SIZE, 5000L, MediaStore.Audio.Media.DURATION, 60000L,
                MediaStore.Audio.Media.DATE_MODIFIED, 1700000100L);
        MediaListFragment f = show(new MediaListFragment());
        RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
        // Waits for the background load to list both audio rows.
        idleUntil(() -> rv.getAdapter().getItemCount() == 2);

        TextView selectAll = f.getView().findViewById(R.id.tv_select_all);
        selectAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("取消全选", selectAll.getText().toString());

        Map<String, FileItem> selected = byName(f.getSelectedFiles());
        assertEquals(2, selected.size());
        FileItem song = selected.get("song.mp3");
        assertEquals(FileType.AUDIO, song.getType());
        assertEquals(3000L, song.getSize());
        // Path and URI come from the MediaStore row itself.
        assertEquals(dataOf(songUri), song.getPath());
        assertEquals(songUri, song.getUri());

        selectAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(f.getSelectedFiles().isEmpty());
    }

    @Test
    public void imageTabGroupsExistingImagesAndVideosAndSelectsAll() throws Exception {
        // Robolectric's MediaStore answers every collection with every row, so this tab gets a
        // provider that keeps images and videos apart, as the platform's does.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Real files in DCIM, so their existence and sizes can be checked.
        File photo = fileOf(dcim, "photo.jpg", 1234);
        File clip = fileOf(dcim, "clip.mp4", 4321);
        // The gone.jpg row points at a file that was never created.
        MediaCollections.rows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new Object[][]{
                {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED},
                {1L, "photo.jpg", photo.getAbsolutePath(), 1234L, 1700000000L},
                {2L, "gone.jpg", new File(dcim, "gone.jpg").getAbsolutePath(), 99L, 1700000000L}});
        MediaCollections.rows.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new Object[][]{
                {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DURATION},
                {3L, "clip.mp4", clip.getAbsolutePath(), 4321L, 1700000050L, 65000L}});
        // Registered under MediaStore's authority, so this tab's queries reach MediaCollections
        // instead of Robolectric's provider.
        Robolectric.setupContentProvider(MediaCollections.class, MediaStore.AUTHORITY);
        ImageListFragment f = show(new ImageListFragment());
        RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
        // A single idle is enough here: the load has finished once the queued main-thread work has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        // One day: its header, then the photo and the clip (the missing file is left out)
        assertEquals(3, rv.getAdapter().getItemCount());

        f.getView().findViewById(R.id.tv_select_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, FileItem> selected = byName(f.getSelectedFiles());
        assertEquals(2, selected.size());
        assertEquals(FileType.IMAGE, selected.get("photo.jpg").getType());
        assertEquals(photo.getAbsolutePath(), selected.get("photo.jpg").getPath());
        assertEquals(1234L, selected.get("photo.jpg").getSize());
        assertEquals(FileType.VIDEO, selected.get("clip.mp4").getType());
        assertEquals(4321L, selected.get("clip.mp4").getSize());
        // The count label shows the two listed items.
        assertEquals("图片 (2)", ((TextView) f.getView().findViewById(R.id.tv_file_count)).getText().toString());
    }

    @Test
    public void contactsTabHandsBackVCards() throws Exception {
        // Two phone contacts with id, lookup key, name, number and no photo.
        mediaRows(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, Arrays.asList(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI), new Object[][]{
                {"7", "lk7", "Alice", "13800000000", null},
                {"8", "lk8", "张三", "13900000000", null}});
        // Each lookup key gets its own vCard stream whose FN is the key, so the file content shows
        // which stream it came from.
        for (String key : new String[]{"lk7", "lk8"}) {
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key),
                    new ByteArrayInputStream(("BEGIN:VCARD\nFN:" + key + "\nEND:VCARD\n").getBytes("UTF-8")));
        }
        ContactListFragment f = show(new ContactListFragment());
        RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
        idleUntil(() -> rv.getAdapter().getItemCount() == 2);

        f.getView().findViewById(R.id.tv_select_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, FileItem> selected = byName(f.getSelectedFiles());
        assertEquals(2, selected.size());
        // Each contact is handed back as its name plus ".vcf".
        FileItem alice = selected.get("Alice.vcf");
        assertEquals(FileType.CONTACT, alice.getType());
        assertEquals("text/x-vcard", alice.getMimeType());
        String vcard = new String(Files.readAllBytes(new File(alice.getPath()).toPath()), "UTF-8");
        // The selected item's path points at a file that holds the contact's vCard bytes.
        assertEquals("BEGIN:VCARD\nFN:lk7\nEND:VCARD\n", vcard);
        // The vCard is plain ASCII, so its string length equals its byte count.
        assertEquals(vcard.length(), alice.getSize());
        assertEquals(Uri.fromFile(new File(alice.getPath())), alice.getUri());
    }

    @Test
    public void filesTabSortsFilesIntoTheFourCategories() throws Exception {
        // Both are directories under Robolectric's external storage.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        fileOf(downloads, "report.docx", 100);
        fileOf(docs, "sheet.xlsx", 200);
        fileOf(docs, "novel.epub", 300);
        // A file in a subfolder of Downloads, so the scan must go below the top level.
        fileOf(new File(downloads, "books"), "manual.pdf", 400);
        fileOf(downloads, "backup.zip", 500);
        // 60 MiB, a size that puts it with the large files.
        fileOf(downloads, "movie.mkv", 60L * 1024 * 1024);
        fileOf(downloads, "photo.jpg", 600);      // in no category
        fileOf(downloads, "big.zip", 50L * 1024 * 1024); // large files win over the extension

        CategorizedFileListFragment f = show(new CategorizedFileListFragment());
        TextView count = f.getView().findViewById(R.id.tv_file_count);
        // Eight files are created and one belongs to no category, so the label waits for 7.
        idleUntil(() -> "文件 (7)".equals(count.getText().toString()));

        f.getView().findViewById(R.id.tv_select_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (FileItem item : f.getSelectedFiles()) names.add(item.getName());
        // Category order: office documents, e-books, archives, large files
        assertEquals(Arrays.asList("report.docx", "sheet.xlsx"), sorted(names.subList(0, 2)));
        assertEquals(Arrays.asList("manual.pdf", "novel.epub"), sorted(names.subList(2, 4)));
        assertEquals(Arrays.asList("backup.zip"), names.subList(4, 5));
        assertEquals(Arrays.asList("big.zip", "movie.mkv"), sorted(names.subList(5, 7)));

        FileItem pdf = byName(f.getSelectedFiles()).get("manual.pdf");
        assertEquals(400L, pdf.getSize());
        // The path keeps the subfolder the file was found in.
        assertEquals(new File(new File(downloads, "books"), "manual.pdf").getAbsolutePath(), pdf.getPath());

        f.getView().findViewById(R.id.tv_select_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(f.getSelectedFiles().isEmpty());
    }

    @Test
    public void filesTabKeepsItsFilesWhenItsViewIsRecreated() throws Exception {
        File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // 200 files of 10 bytes, so the scan takes longer than the detach below.
        for (int i = 0; i < 200; i++) fileOf(docs, "note" + i + ".docx", 10);
        CategorizedFileListFragment f = show(new CategorizedFileListFragment());
        // The latest dialog is the tab's loading dialog, shown while the scan runs.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        // the view goes while the scan still runs (it waits for the categories the test holds) ...
        synchronized (ReflectionHelpers.<Object>getField(f, "categories")) {
            host.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        }
        // ... the scan ends while the tab has no view, and the view comes back
        idleUntil(() -> !loading.isShowing());
        host.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        // The recreated view must still select all 200 files.
        f.getView().findViewById(R.id.tv_select_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, f.getSelectedFiles().size());
    }

    @Test
    public void folderTabBrowsesAndHandsBackTopLevelSelections() throws Exception {
        // "All files access" granted, as the files tab needs on Android 11+
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Allows the manage-external-storage app op for this app's uid and package.
        shadowOf((AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        File root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.addExternalDir("emulated");
        // The storage root holds a Docs folder with two files and one loose file.
        File docs = new File(root, "Docs");
        fileOf(docs, "x.pdf", 10);
        fileOf(docs, "y.doc", 20);
        fileOf(root, "a.txt", 30);

        FileListFragment f = show(new FileListFragment());
        RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
        // Waits until the adapter has both top-level rows and both are laid out.
        idleUntil(() -> rv.getAdapter().getItemCount() == 2 && rv.getChildCount() == 2);
        // Folders first, with their file count
        assertEquals("Docs (2)", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_folder_name)).getText().toString());

        rv.getChildAt(0).findViewById(R.id.checkbox).performClick(); // the folder and, in the background, its files
        rv.getChildAt(1).performClick();                             // a file row toggles its selection
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, FileItem> selected = byName(f.getSelectedFiles());
        assertEquals(2, selected.size()); // the folder's files are covered by the folder
        // The folder comes back as one item with the folder's own path.
        assertEquals(docs.getAbsolutePath(), selected.get("Docs").getPath());
        assertEquals(FileType.DOCUMENT, selected.get("a.txt").getType());

        rv.getChildAt(0).performClick(); // into Docs
        // Waits until both rows show the x or y file names inside Docs.
        idleUntil(() -> rv.getChildCount() == 2 && ((TextView) rv.getChildAt(0).findViewById(R.id.tv_folder_name))
                .getText().toString().matches("[xy]\\..*"));
        // Both files show as checked because their folder was selected.
        for (int i = 0; i < 2; i++) {
            assertTrue(((android.widget.CheckBox) rv.getChildAt(i).findViewById(R.id.checkbox)).isChecked());
        }

        // A new view starts at the storage root, where back leaves the tab
        host.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        // False means the tab did not handle back itself.
        assertFalse(f.onBackPressed());
    }

    /**
     * Sorts a copy, so the subList view passed in and its backing list stay unchanged.
     */
    private static List<String> sorted(List<String> l) {
        List<String> s = new ArrayList<>(l);
        java.util.Collections.sort(s);
        return s;
    }
}
