/*
 * Runs a file-sharing session with one peer over two channels: short control messages through
 * netThreadHelper, and file data through FileSender and FileReceiver on port 8888. On start it
 * sends a connect or connect-success message depending on the launch type. shareFile opens a
 * server socket, tells the peer with a send message and streams the chosen files once the peer
 * connects; receiveFiles connects to the peer's port when such a message arrives. Both directions
 * add one ShareMessage per file, update its progress, save one TransferRecord at the end and open
 * the records page. Closing the page closes any waiting server and tells the peer the session
 * ended.
 */
package com.syritec.qianyi.activity;

import android.content.Intent;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.CloseUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.wifidirect.core.FileReceiver;
import com.jalbedor.wifidirect.core.FileSender;
import com.jalbedor.wifidirect.database.TransferDatabase;
import com.jalbedor.wifidirect.database.TransferRecord;
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.TransferStatus;
import com.jalbedor.wifidirect.model.TransferType;
import com.jalbedor.wifidirect.ui.VipPayHelper;
import com.jalbedor.wifidirect.utils.FileUtils;
import com.syritec.qianyi.R;
import com.syritec.qianyi.adapter.ShareTabsAdapter;
import com.syritec.qianyi.base.KuaiChuanBaseActivity;
import com.syritec.qianyi.bean.ShareMessage;
import com.syritec.qianyi.bean.UserInfo;
import com.syritec.qianyi.net.NetThreadHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件分享：type 0 由本机向对方（info）发起连接，type 1 应答对方的连接。选中的文件经快传的传输核心
 * （FileSender / FileReceiver，端口 8888）发给对方，每个文件一条分享记录，并记入传输记录。
 */
public class FileShareActivity extends KuaiChuanBaseActivity {
    /**
     * Both sides use this port: the sender listens on it and the receiver connects to the peer's
     * IP on it. While one server is still waiting, another shareFile call fails to bind and shows
     * the failure toast.
     */
    private static final int PORT = 8888;
    // 与 FileSelectionActivity 同一个首次发送标记
    private static final String KEY_FIRST_SEND_DONE = "first_send_done";
    /**
     * Starts as the user from the intent and is replaced by the sender of the connect-success
     * reply.
     */
    private UserInfo peer;
    /**
     * Created the first time a non-VIP user reaches the send limit; activity results are forwarded
     * to it in onActivityResult.
     */
    private VipPayHelper vipPayHelper;
    private ShareTabsAdapter tabsAdapter;
    // 等对方来取文件的服务端，页面关闭时关掉，让出 8888
    private ServerSocket waitingServer;

    @Override
    public int getLayoutId() {
        return R.layout.activity_share_tabs;
    }

    @Override
    public void bindView() {
        tabsAdapter = ShareTabsAdapter.attach(this, 1);
    }

    @Override
    public void initView() {
        peer = (UserInfo) getIntent().getSerializableExtra("info");
        EventBus.getDefault().register(this);
        // Type 0 starts the session with a connect request; any other value answers an incoming
        // one with connect-success.
        netThreadHelper.sendTo(peer, getIntent().getIntExtra("type", 0) == 0
                ? NetThreadHelper.IPMSG_CONNECT : NetThreadHelper.IPMSG_CONNECT_SUCCESS);
    }

    @Override
    public void processMessage(Message msg) {
        // Every handled case expects msg.obj to be the sending user.
        UserInfo from = (UserInfo) msg.obj;
        switch (msg.what) {
            case NetThreadHelper.IPMSG_CONNECT_SUCCESS:
                // 对方已打开分享页；扫码得到的对方尚无 IP，以应答为准
                peer = from;
                netThreadHelper.sendTo(peer, NetThreadHelper.IPMSG_CONNECT_AFFIRM_SUCCESS);
                break;
            case NetThreadHelper.IPMSG_SENDMSG:
                // Messages from any other IP are ignored; peer must already be set, since getIp is
                // called on it.
                if (from.getIp().equals(peer.getIp())) {
                    // Clears this peer's entries from the receive queue before the receive starts.
                    netThreadHelper.getReceiveMsgQueue().removeIf(m -> m.getSenderIp().equals(from.getIp()));
                    receiveFiles();
                }
                break;
            case NetThreadHelper.IPMSG_CONNECT_EXIT:
                if (from.getIp().equals(peer.getIp())) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /** 分享会话结束（ShareTransferActivity 里只剩自己） */
    @Subscribe
    public void onShareMessage(ShareMessage message) {
        // Any ShareMessage posted on the bus ends this page, whatever its contents.
        finish();
    }

    /** 页签的“开启权限”：申请存储权限，授予后各页签重新加载 */
    public void getPermissions() {
        tabsAdapter.requestStorage(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        tabsAdapter.onRequestPermissionsResult(this, requestCode);
    }

    /** paths：每个路径后跟一个 "\0" */
    public void shareFile(String paths) {
        // After the first completed send, non-VIP users get the payment prompt instead of sharing;
        // the flag is set only in onCompleted, so a failed send does not count.
        if (SPUtils.getInstance().getBoolean(KEY_FIRST_SEND_DONE, false) && !SharedPUtils.getIsVip(this)) {
            if (vipPayHelper == null) {
                vipPayHelper = new VipPayHelper(this);
            }
            vipPayHelper.show();
            return;
        }
        final List<FileItem> files = new ArrayList<>();
        // Paths are separated by NUL characters and empty pieces are skipped; e.g. "/a\0/b\0"
        // yields two files.
        for (String path : paths.split("\0")) {
            if (!path.isEmpty()) {
                File file = new File(path);
                FileItem item = new FileItem();
                item.setId(path);
                item.setName(file.getName());
                item.setPath(path);
                // The size is read from disk at this point; a missing file reports 0.
                item.setSize(file.length());
                item.setMimeType(FileUtils.getMimeType(file.getName()));
                item.setType(FileUtils.getFileTypeFromMime(item.getMimeType()));
                files.add(item);
            }
        }
        final ServerSocket serverSocket;
        try {
            // Binding fails while port 8888 is still held, for example by an earlier share that
            // was never accepted; the user then gets a toast and nothing is sent.
            serverSocket = new ServerSocket(PORT);
        } catch (IOException e) {
            Toast.makeText(this, "分享失败，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        // Kept so that onDestroy can close it and release a blocked accept if the peer never
        // connects.
        waitingServer = serverSocket;
        final List<ShareMessage> messages = new ArrayList<>();
        for (FileItem file : files) {
            // Entries are created up front for every file and in the same order, so the sender's
            // fileIndex maps straight into messages.
            messages.add(addShareMessage(file, true));
        }
        final long startTime = System.currentTimeMillis();
        new Thread(() -> {
            // try-with-resources closes the server after the single accepted connection, freeing
            // the port for the next share.
            try (ServerSocket server = serverSocket) {
                // accept blocks this background thread until the peer connects; only one
                // connection is ever taken.
                new FileSender(this, server.accept(), files).start(new FileSender.TransferCallback() {
                    @Override public void onConnecting() { }

                    @Override public void onConnected() { }

                    @Override public void onFileStart(FileItem file, int fileIndex) { }

                    @Override
                    public void onProgress(long bytesTransferred, long totalBytes, FileItem file, int fileIndex) {
                        // Percent of the current file; a zero total counts as 100. E.g. 512 of
                        // 2048 bytes gives 25.
                        setProgress(messages.get(fileIndex), totalBytes > 0 ? (int) (bytesTransferred * 100 / totalBytes) : 100);
                    }

                    @Override
                    public void onFileComplete(FileItem file, int fileIndex) {
                        setProgress(messages.get(fileIndex), 100);
                    }

                    // Both outcomes record the full file list; on error, saveRecord stores 0
                    // transferred bytes and a FAILED status.
                    @Override
                    public void onError(String error) {
                        saveRecord(TransferType.SEND, files, error, startTime);
                    }

                    @Override
                    public void onCompleted() {
                        SPUtils.getInstance().put(KEY_FIRST_SEND_DONE, true);
                        saveRecord(TransferType.SEND, files, null, startTime);
                    }
                });
            } catch (IOException e) {
                // Any IOException, including the one accept throws when onDestroy closes the
                // server, is saved as a failed record.
                saveRecord(TransferType.SEND, files, e.getMessage(), startTime);
            }
        }).start();
        // Sent only after the server is listening, so the peer's connect finds the port open.
        netThreadHelper.sendTo(peer, NetThreadHelper.IPMSG_SENDMSG);
        openRecords();
    }

    /** 对方发来文件：连到对方的 8888 端口接收，按类型保存 */
    private void receiveFiles() {
        final long startTime = System.currentTimeMillis();
        final List<FileItem> started = new ArrayList<>();
        final List<ShareMessage> messages = new ArrayList<>();
        // Connects to the peer's port; FileReceiver does the saving, and the callbacks only track
        // progress and records.
        new FileReceiver(this, peer.getIp(), PORT).start(new FileReceiver.TransferCallback() {
            @Override public void onWaiting() { }

            @Override public void onConnected() { }

            @Override public void onFileListReceived(int totalFiles, long totalSize) { }

            @Override
            public void onFileStart(FileItem file, int index) {
                // started holds only the files that began, so an error record lists just those
                // rather than the whole offer.
                started.add(file);
                // Entries are appended in start order, so indexing messages by index assumes the
                // receiver reports indices 0, 1, 2 and so on in that order.
                messages.add(addShareMessage(file, false));
            }

            @Override
            public void onProgress(long current, long total, FileItem file, int index) {
                setProgress(messages.get(index), total > 0 ? (int) (current * 100 / total) : 100);
            }

            @Override
            public void onFileComplete(FileItem file, int index) {
                setProgress(messages.get(index), 100);
            }

            @Override
            public void onCompleted(List<FileItem> files) {
                // On success the record uses the receiver's final file list.
                saveRecord(TransferType.RECEIVE, files, null, startTime);
            }

            @Override
            public void onError(String error) {
                saveRecord(TransferType.RECEIVE, started, error, startTime);
            }
        });
        openRecords();
    }

    private ShareMessage addShareMessage(FileItem file, boolean send) {
        final ShareMessage message = new ShareMessage();
        message.setName(file.getName());
        message.setSize(file.getSize());
        message.setSend(send);
        // Adding to the list is posted to the UI thread, while the message object is returned at
        // once so progress updates can target it.
        runOnUiThread(() -> shareMessages.add(message));
        netThreadHelper.notifyScreen(999, null);
        return message;
    }

    private void setProgress(ShareMessage message, int progress) {
        // A refresh happens only when the percent changes, so many byte-level callbacks at the
        // same percent cause a single redraw.
        if (progress != message.getProgress()) {
            message.setProgress(progress);
            netThreadHelper.notifyScreen(999, null);
        }
    }

    /** 分享记录页：自己与对方 */
    private void openRecords() {
        // Self comes first, then the peer.
        ArrayList<UserInfo> users = new ArrayList<>();
        users.add(netThreadHelper.getSelf());
        users.add(peer);
        Intent intent = new Intent(this, ShareTransferActivity.class);
        intent.putExtra("users", users);
        // 记录页已在最上面时（对方在此期间发来文件）不再开一个
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /** 与快传的收发页一样记入 TransferDatabase */
    private void saveRecord(TransferType type, List<FileItem> files, String error, long startTime) {
        TransferRecord record = new TransferRecord();
        record.setType(type);
        // A null error means success.
        record.setStatus(error == null ? TransferStatus.COMPLETED : TransferStatus.FAILED);
        record.setDeviceName(peer.getAlias());
        record.setDeviceAddress(peer.getIp());
        record.setFileCount(files.size());
        long totalSize = 0;
        JsonArray filesJson = new JsonArray();
        for (FileItem file : files) {
            totalSize += file.getSize();
            JsonObject fileObj = new JsonObject();
            fileObj.addProperty("id", file.getId());
            fileObj.addProperty("name", file.getName());
            fileObj.addProperty("path", file.getPath());
            fileObj.addProperty("size", file.getSize());
            // The file's type must be non-null here, or name() throws.
            fileObj.addProperty("type", file.getType().name());
            fileObj.addProperty("mimeType", file.getMimeType());
            filesJson.add(fileObj);
        }
        record.setTotalSize(totalSize);
        // A failure records 0 transferred bytes.
        record.setTransferredSize(error == null ? totalSize : 0);
        record.setStartTime(startTime);
        record.setEndTime(System.currentTimeMillis());
        // At least 1 ms, so a transfer finishing within the same millisecond does not divide by
        // zero; e.g. 10 MB over 4000 ms gives 2.5 MB/s.
        long duration = Math.max(1, record.getEndTime() - startTime);
        record.setAverageSpeed((totalSize / 1024.0 / 1024.0) / (duration / 1000.0));
        record.setErrorMessage(error);
        record.setFilesJson(filesJson.toString());
        // Each finished or failed transfer adds one row.
        TransferDatabase.getInstance(this).transferRecordDao().insert(record);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (vipPayHelper != null) {
            vipPayHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Closing the waiting server makes a blocked accept throw, which ends the send thread and
        // frees the port.
        CloseUtils.closeIOQuietly(waitingServer);
        // The peer's share page finishes on this message when it comes from its own peer's IP.
        netThreadHelper.sendTo(peer, NetThreadHelper.IPMSG_CONNECT_EXIT);
    }
}
