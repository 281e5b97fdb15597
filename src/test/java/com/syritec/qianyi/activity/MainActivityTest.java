/*
 * Robolectric tests that drive MainActivity through its three pager tabs over a fake MediaStore
 * filled in setUp, where each row's file is created on disk except one path that never exists.
 * Each test grants or withholds storage permission before building the activity, then polls the
 * main looper until the background loading shows up as text. Checks compare the visible texts of a
 * view tree, joined in child order by texts(). Fragment views are reached through the pager
 * adapter's fragment tags, and the share bar through the application's latest popup window.
 */
package com.syritec.qianyi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.wifidirect.ui.fragments.FileTabsTest;
import com.syritec.qianyi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** This version's share tabs (images, music, videos) in its MainActivity, on rows put into MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used for Utils.init, for permission grants and for finding the latest popup window.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Utils must be initialised before SPUtils is used; preferences and the static ad-free
        // flag are reset because both would otherwise carry over from an earlier test.
        Utils.init(app);
        SPUtils.getInstance().clear();
        AdManager.isAdFree = false;
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // rows is a static map shared by every test, so it is emptied before being filled again.
        FileTabsTest.MediaCollections.rows.clear();
        // In each array the first row holds the column names and every later row holds values. The
        // four image files exist, but gone.png is never created, and the expected folder list
        // leaves it out. a.jpg and b.jpg are not adjacent, yet they still count as "Camera 2张".
        FileTabsTest.MediaCollections.rows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new Object[][]{
                {MediaStore.Images.Media.DATA},
                {file(new File(dcim, "Camera"), "a.jpg")}, {file(pictures, "c.png")},
                {file(new File(dcim, "Camera"), "b.jpg")}, {file(new File(pictures, "Screenshots"), "d.png")},
                {new File(pictures, "gone.png").getPath()}});
        // s1 and s3 share an artist, which gives "歌手甲 2首"; s2 carries MediaStore.UNKNOWN_STRING,
        // which the tab shows as "未知歌手 1首".
        FileTabsTest.MediaCollections.rows.put(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new Object[][]{
                {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST},
                {file(music, "s1.mp3"), "歌手甲"}, {file(music, "s2.mp3"), MediaStore.UNKNOWN_STRING},
                {file(music, "s3.mp3"), "歌手甲"}});
        FileTabsTest.MediaCollections.rows.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new Object[][]{
                {MediaStore.Video.Media.DATA},
                {file(movies, "v1.mp4")}, {file(movies, "v2.mp4")}, {file(movies, "v3.mp4")}});
        // Registered under the MediaStore authority, so the activity's queries reach these rows.
        Robolectric.setupContentProvider(FileTabsTest.MediaCollections.class, MediaStore.AUTHORITY);
    }

    /**
     * Makes the parent folders and an empty file, then returns its path. An existing file is left
     * as it is, so running setUp again does no harm.
     */
    private static String file(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        f.createNewFile();
        return f.getPath();
    }

    /**
     * Each round advances the main looper clock by 20 ms, checks the condition, then sleeps 10 ms
     * of real time so background threads can post their results. It gives up after 500 rounds,
     * which is 10 s of looper time.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The texts a view shows, in order. */
    private static String texts(View v) {
        // Views that are GONE or INVISIBLE add nothing, and neither do their children. Each
        // TextView, buttons included, adds its text plus a space, as in "Camera 2张 ", so callers
        // trim or compare against a trailing space.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        // The instanceof test is part of the loop condition, so a view that is neither a TextView
        // nor a ViewGroup gives "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". getView()
     * is null while the fragment has no view, which is why some waits check tab(n) != null first.
     */
    private View tab(int position) {
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position).getView();
    }

    private <T extends View> T view(int tab, int id) {
        return tab(tab).findViewById(id);
    }

    private void tap(AdapterView<?> list, int position) {
        // getChildAt counts from the first visible row, so position matches the adapter position
        // only while the list is scrolled to the top. The position is passed as the id too. The
        // idle then runs the work the click posted.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PopupWindow popup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void tabsListFoldersArtistsAndVideosWithFeedAdsAndShareASelection() throws Exception {
        // Granted before start, so the activity loads media at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        idleUntil(() -> texts(view(0, R.id.lv_folder)).contains("广告") && !texts(view(1, R.id.lv_artist)).isEmpty());
        // Folders in MediaStore's order, the file that is gone left out; the feed ad after the third row
        assertEquals("Camera 2张 Pictures 1张 Screenshots 1张 广告 ×", texts(view(0, R.id.lv_folder)).trim());
        assertEquals("歌手甲 2首 未知歌手 1首", texts(view(1, R.id.lv_artist)).trim()); // too few for an ad

        // A folder opens its images; select-all checks them all and the bar offers them
        tap(view(0, R.id.lv_folder), 0);
        // With a folder open, the tab's only visible texts are the folder title and the select-all
        // label.
        assertEquals("Camera 全选", texts(tab(0)).trim());
        view(0, R.id.ll_all).performClick();
        // Waits for the grid's layout pass so its cells exist as children.
        idleUntil(() -> !view(0, R.id.gv_image).isLayoutRequested());
        ViewGroup grid = view(0, R.id.gv_image);
        assertEquals(2, grid.getChildCount());
        for (int i = 0; i < 2; i++) {
            // A cell's check image has a drawable only when the cell is selected.
            assertNotNull(((ImageView) grid.getChildAt(i).findViewById(R.id.iv_check)).getDrawable());
        }
        // Selecting items shows the share bar, and its label carries the count: two Camera images
        // give "分享（2）".
        assertTrue(popup().isShowing());
        TextView share = popup().getContentView().findViewById(R.id.tv_share);
        assertEquals("分享（2）", share.getText().toString());
        share.performClick(); // goWifiDirect opens the radar, then the selection is cleared
        assertEquals(WiFiDirectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(popup().isShowing());
        view(0, R.id.iv_back).performClick();
        // Back returns to the folder list, whose heading comes first.
        assertTrue(texts(tab(0)).startsWith("图片文件夹 Camera"));

        // An artist opens its tracks
        tap(view(1, R.id.lv_artist), 0);
        // Compared exactly, so only s1 and s3 appear, in MediaStore order, and s2 is absent.
        idleUntil(() -> texts(view(1, R.id.lv_music)).equals("s1.mp3 s3.mp3 "));

        // Videos: select-all counts the videos, not the ad row; × on the ad takes the row away
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        idleUntil(() -> tab(2) != null && texts(view(2, R.id.lv_videos)).contains("广告"));
        assertEquals("视频（3） 全选 v1.mp4 v2.mp4 v3.mp4 广告 ×", texts(tab(2)).trim());
        view(2, R.id.ll_all).performClick();
        // The count is 3 for three videos, so the ad row is not counted as selectable.
        assertEquals("分享（3）", ((TextView) popup().getContentView().findViewById(R.id.tv_share)).getText().toString());
        // getTouchables finds the ad's close "×" among the list's clickable views.
        for (View v : view(2, R.id.lv_videos).getTouchables()) {
            if (v instanceof TextView && "×".contentEquals(((TextView) v).getText())) v.performClick();
        }
        idleUntil(() -> !texts(view(2, R.id.lv_videos)).contains("广告"));
    }

    @Test
    public void aFolderOpensAfterItsTabWasAwayWhileAFolderWasOpen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        idleUntil(() -> texts(view(0, R.id.lv_folder)).contains("Screenshots"));
        tap(view(0, R.id.lv_folder), 0);
        // The videos tab takes the images tab's view away; back there, the folders show and one opens
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Jumping straight to position 2 leaves position 0 outside ViewPager's default offscreen
        // limit of one page, so its view is destroyed.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(0, false);
        // Once the view is recreated, the folder list shows again instead of the folder that was
        // open.
        idleUntil(() -> tab(0) != null && texts(view(0, R.id.lv_folder)).contains("Screenshots"));
        // Row 1 is Pictures, the second folder in MediaStore order.
        tap(view(0, R.id.lv_folder), 1);
        assertEquals("Pictures 全选", texts(tab(0)).trim());
    }

    @Test
    public void deniedStorageShowsThePanelWhoseButtonAsksAgainAndAVipGetsNoFeedAd() throws Exception {
        // VIP is set before start, and no storage permission is granted in this test.
        SharedPUtils.setIsVip(app, true);
        start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(0, R.id.ll_not_permission).getVisibility());
        assertEquals(View.GONE, view(0, R.id.rl_images).getVisibility());

        view(0, R.id.tv_open_permission).performClick();
        // The permissions the button asked for, taken from the activity's shadow.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
        // permission is reported as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        idleUntil(() -> texts(view(0, R.id.lv_folder)).contains("Screenshots") && !texts(view(1, R.id.lv_artist)).isEmpty());
        assertEquals(View.GONE, view(0, R.id.ll_not_permission).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // time for an ad that must not come
        // The same folders as in the first test, with no "广告" row after them.
        assertEquals("Camera 2张 Pictures 1张 Screenshots 1张", texts(view(0, R.id.lv_folder)).trim());
    }
}
