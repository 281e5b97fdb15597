package com.jalbedor.wifidirect.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.BackendRule;
import com.jalbedor.R;
import com.jalbedor.ui.MainActivity;
import com.jalbedor.wifidirect.model.FileType;
import com.jalbedor.wifidirect.utils.StoragePathManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The app's main job on two phones in one process: choose files, find the sender, receive them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phones.PerPhoneWifi.class)
public class SendReceiveTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final Phones phones = new Phones();

    private static void assertArrived(File sent, FileType type, String name) throws Exception {
        File got = new File(StoragePathManager.getDirectoryForType(type), name);
        assertTrue(got + " arrived", got.exists());
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(got.toPath()));
    }

    @Test
    public void filesChosenInTheTabsArriveWholeOverUdp() throws Exception {
        phones.grantMediaAndContacts();
        File[] data = phones.putData();
        MainActivity senderHome = phones.home();
        MainActivity receiverHome = phones.home();

        FileSelectionActivity fsa = phones.openSender(senderHome);
        phones.selectAllIn(fsa, 0, 3);
        phones.selectAllIn(fsa, 1, 1);
        phones.selectAllIn(fsa, 3, 1);
        phones.selectAllIn(fsa, 4, 1);
        assertEquals("5 个文件", phones.selectedCount(fsa));

        WaitingReceiveActivity wra = phones.openReceiver(receiverHome);
        try {
        phones.await(() -> fsa.findViewById(R.id.tv_waiting_receiver).getVisibility() == View.GONE);
        } finally {
            for (org.robolectric.shadows.ShadowLog.LogItem l : org.robolectric.shadows.ShadowLog.getLogs())
                if (!l.msg.startsWith("Sent") && !l.tag.contains("Udp")) System.out.println("LOG " + l.timeString + " " + l.tag + " " + l.msg + " " + l.throwable);
            System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            System.out.println("NOW " + new java.util.Date() + " " + fsa.findViewById(R.id.tv_waiting_receiver).getVisibility());
            System.out.println("WRA " + ((TextView) wra.findViewById(R.id.tv_status)).getText());
        }
        TransferHistoryActivity sent = phones.tap(fsa, fsa.findViewById(R.id.tv_send), TransferHistoryActivity.class);
        phones.await(() -> "发送完成".equals(TransferProgressManager.getInstance().snapshot().overallStatus));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View card = ((RecyclerView) sent.findViewById(R.id.rv_send_records)).getChildAt(0);
        assertEquals("发送完成", ((TextView) card.findViewById(R.id.tv_status)).getText().toString());

        assertArrived(data[0], FileType.IMAGE, "photo.jpg");
        assertArrived(data[1], FileType.VIDEO, "clip.mp4");
        assertArrived(data[2], FileType.AUDIO, "song.mp3");
        assertArrived(data[4], FileType.DOCUMENT, "report.pdf");
    }
}
