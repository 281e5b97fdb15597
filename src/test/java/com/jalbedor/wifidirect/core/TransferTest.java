/*
 * Robolectric tests that run FileSender, FileReceiver and UdpDiscoveryManager over real loopback
 * sockets on background threads. Each transfer test opens a ServerSocket on a free port and
 * accepts on a separate thread. It starts a FileReceiver that connects as client and waits for the
 * accept. Only then does it hand the accepted socket to a FileSender, as a listening phone would.
 * Callbacks run on the transfer threads, so results come back through AtomicReference,
 * synchronized lists and CountDownLatch waits with timeouts. Two empty callback bases let each
 * test override only the events it checks, and the UDP tests give each manager its own Wi-Fi
 * address through Robolectric shadows.
 */
package com.jalbedor.wifidirect.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.FileType;
import com.jalbedor.wifidirect.utils.StoragePathManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The transfer core as the app joins it: FileSender on an accepted socket, FileReceiver as client, UDP discovery. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes size random bytes into the cache directory and returns a FileItem describing that
     * file, with both id and name set to the file name.
     */
    private FileItem fileOnDisk(String name, String mime, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so a given size yields the same contents on every run.
        new Random(size).nextBytes(data);
        File f = new File(context.getCacheDir(), name);
        Files.write(f.toPath(), data);
        FileItem item = new FileItem();
        item.setId(name);
        item.setName(name);
        item.setPath(f.getAbsolutePath());
        item.setSize(size);
        item.setMimeType(mime);
        return item;
    }

    /** Sender as FileSelectionActivity: accept on a ServerSocket, then FileSender on the socket, keep-alive. */
    private void accept(ServerSocket server, AtomicReference<Socket> out, CountDownLatch accepted) {
        // accept() blocks, so it runs on its own thread. countDown runs even when accept throws,
        // so the caller's await still returns, just with no socket in out.
        new Thread(() -> {
            try {
                out.set(server.accept());
            } catch (Exception ignored) {
            }
            accepted.countDown();
        }).start();
    }

    @Test
    public void twoFilesArriveWholeWhereStoragePathManagerSays() throws Exception {
        // A large image and a small PDF, so two different type folders and two sizes are
        // exercised.
        List<FileItem> files = Arrays.asList(
                fileOnDisk("photo.jpg", "image/jpeg", 300_000),
                fileOnDisk("notes.pdf", "application/pdf", 1_234));
        ServerSocket server = new ServerSocket(0);
        AtomicReference<Socket> socket = new AtomicReference<>();
        CountDownLatch accepted = new CountDownLatch(1);
        accept(server, socket, accepted);

        CountDownLatch received = new CountDownLatch(1);
        AtomicReference<List<FileItem>> receivedFiles = new AtomicReference<>();
        // Started before the await, because accept only returns once this receiver has connected.
        FileReceiver receiver = new FileReceiver(context, "127.0.0.1", server.getLocalPort());
        receiver.start(new ReceiverCallback() {
            @Override
            public void onCompleted(List<FileItem> list) {
                receivedFiles.set(list);
                received.countDown();
            }
        });
        // The accepted socket exists only after this, so the sender cannot be built any earlier.
        assertTrue(accepted.await(10, TimeUnit.SECONDS));

        CountDownLatch sent = new CountDownLatch(1);
        List<String> completedNames = Collections.synchronizedList(new ArrayList<>());
        new FileSender(context, socket.get(), files, true).start(new SenderCallback() {
            @Override
            public void onFileComplete(FileItem file, int fileIndex) {
                completedNames.add(file.getName());
            }

            @Override
            public void onCompleted() {
                sent.countDown();
            }
        });

        // Both ends are awaited: the sender finishing does not mean the receiver has written its
        // files.
        assertTrue(sent.await(20, TimeUnit.SECONDS));
        assertTrue(received.await(20, TimeUnit.SECONDS));
        // onFileComplete is expected once per file, in list order.
        assertEquals(Arrays.asList("photo.jpg", "notes.pdf"), completedNames);
        assertEquals(2, receivedFiles.get().size());
        FileItem image = receivedFiles.get().get(0);
        FileItem pdf = receivedFiles.get().get(1);
        // Types are expected from the mime types: image/jpeg gives IMAGE and application/pdf gives
        // DOCUMENT. Each file should land in StoragePathManager's folder for that type.
        assertEquals(FileType.IMAGE, image.getType());
        assertEquals(FileType.DOCUMENT, pdf.getType());
        assertEquals(StoragePathManager.getDirectoryForType(FileType.IMAGE), new File(image.getPath()).getParentFile());
        assertEquals(StoragePathManager.getDirectoryForType(FileType.DOCUMENT), new File(pdf.getPath()).getParentFile());
        // Compares each source with its received copy byte for byte, matched by index.
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(Files.readAllBytes(new File(files.get(i).getPath()).toPath()),
                    Files.readAllBytes(new File(receivedFiles.get().get(i).getPath()).toPath()));
        }
        receiver.cancel();
        socket.get().close();
        server.close();
    }

    @Test
    public void senderReportsAFileThatNoLongerExists() throws Exception {
        // The file is created and then deleted, so the FileItem points at a missing path.
        FileItem gone = fileOnDisk("gone.txt", "text/plain", 10);
        new File(gone.getPath()).delete();
        ServerSocket server = new ServerSocket(0);
        AtomicReference<Socket> socket = new AtomicReference<>();
        CountDownLatch accepted = new CountDownLatch(1);
        accept(server, socket, accepted);
        FileReceiver receiver = new FileReceiver(context, "127.0.0.1", server.getLocalPort());
        // Nothing on the receiving side is checked here, so the empty callback is enough.
        receiver.start(new ReceiverCallback());
        assertTrue(accepted.await(10, TimeUnit.SECONDS));

        CountDownLatch failed = new CountDownLatch(1);
        AtomicReference<String> error = new AtomicReference<>();
        new FileSender(context, socket.get(), Collections.singletonList(gone), true).start(new SenderCallback() {
            @Override
            public void onError(String message) {
                error.set(message);
                failed.countDown();
            }
        });
        assertTrue(failed.await(20, TimeUnit.SECONDS));
        // The error text doubles as the assertion message, so a mismatch shows what the sender
        // actually said.
        assertTrue(error.get(), error.get().contains("无法打开文件: gone.txt"));
        receiver.cancel();
        socket.get().close();
        server.close();
    }

    @Test
    public void aSenderLeavingMidFileIsReportedAsTheTransferError() throws Exception {
        // 600000 bytes, so the file is still being sent when the first progress report arrives.
        FileItem big = fileOnDisk("movie.mp4", "video/mp4", 600_000);
        ServerSocket server = new ServerSocket(0);
        AtomicReference<Socket> socket = new AtomicReference<>();
        CountDownLatch accepted = new CountDownLatch(1);
        accept(server, socket, accepted);
        CountDownLatch failed = new CountDownLatch(1);
        AtomicReference<String> error = new AtomicReference<>();
        FileReceiver receiver = new FileReceiver(context, "127.0.0.1", server.getLocalPort());
        receiver.start(new ReceiverCallback() {
            @Override
            public void onError(String message) {
                error.set(message);
                failed.countDown();
            }
        });
        assertTrue(accepted.await(10, TimeUnit.SECONDS));
        // Closing the listening socket leaves the accepted connection open; only that pair of
        // sockets matters from here on.
        server.close();

        // the sending phone goes away after the first chunk of the file
        new FileSender(context, socket.get(), Collections.singletonList(big), true).start(new SenderCallback() {
            // The first progress report closes the sender's socket and cuts the stream mid-file;
            // later reports only close it again.
            @Override
            public void onProgress(long bytesTransferred, long totalBytes, FileItem file, int fileIndex) {
                try {
                    socket.get().close();
                } catch (Exception ignored) {
                }
            }
        });
        // The receiver must report the short file within 10 s, not wait for bytes that never come.
        assertTrue("no error within 10 s", failed.await(10, TimeUnit.SECONDS));
        assertTrue(error.get(), error.get().startsWith("文件接收不完整"));
        receiver.cancel();
    }

    @Test
    public void aSourceChangingLengthWhileSentKeepsBothSidesInStep() throws Exception {
        // a file that grows while it is sent arrives as it was when opened
        FileItem log = fileOnDisk("grows.log", "text/plain", 600_000);
        // Contents at the moment of sending; the 1000 appended bytes are expected not to reach the
        // receiver.
        byte[] opened = Files.readAllBytes(new File(log.getPath()).toPath());
        AtomicReference<List<FileItem>> received = new AtomicReference<>();
        AtomicReference<String> senderError = new AtomicReference<>();
        sendWhileChanging(log, () -> Files.write(new File(log.getPath()).toPath(), new byte[1000],
                java.nio.file.StandardOpenOption.APPEND), received, senderError);
        // A null result means the receiver ended in error, or its wait timed out.
        assertNotNull("the receiver lost step", received.get());
        assertArrayEquals(opened, Files.readAllBytes(new File(received.get().get(0).getPath()).toPath()));

        // one that shrinks fails the sender instead of leaving the receiver waiting for bytes
        FileItem shrinking = fileOnDisk("shrinks.log", "text/plain", 600_000);
        // Truncating to 1000 bytes after the first chunk leaves the sender short of the length it
        // began with. It is expected to report an error with the checked text.
        sendWhileChanging(shrinking, () -> {
            try (java.io.RandomAccessFile source = new java.io.RandomAccessFile(shrinking.getPath(), "rw")) {
                source.setLength(1000);
            }
        }, received, senderError);
        // String.valueOf turns a missing error into "null", so a failure reads as a message
        // instead of a NullPointerException.
        assertTrue(String.valueOf(senderError.get()), String.valueOf(senderError.get()).contains("文件长度已改变"));
    }

    /**
     * Like Runnable but allowed to throw, so file IO can be passed in as a lambda.
     */
    private interface Change {
        void run() throws Exception;
    }

    /** Sends one file and changes it on disk after its first chunk has gone out; waits for the sender, and the receiver after a send that completes. */
    private void sendWhileChanging(FileItem item, Change change, AtomicReference<List<FileItem>> received,
            AtomicReference<String> senderError) throws Exception {
        // Both references are reused across calls, so earlier results are cleared first.
        received.set(null);
        senderError.set(null);
        ServerSocket server = new ServerSocket(0);
        AtomicReference<Socket> socket = new AtomicReference<>();
        CountDownLatch accepted = new CountDownLatch(1);
        accept(server, socket, accepted);
        // ended tracks the sender's outcome; receiverEnded is counted down by either receiver
        // outcome.
        CountDownLatch ended = new CountDownLatch(1);
        CountDownLatch receiverEnded = new CountDownLatch(1);
        FileReceiver receiver = new FileReceiver(context, "127.0.0.1", server.getLocalPort());
        receiver.start(new ReceiverCallback() {
            @Override
            public void onCompleted(List<FileItem> files) {
                received.set(files);
                receiverEnded.countDown();
            }

            @Override
            public void onError(String message) {
                receiverEnded.countDown();
            }
        });
        assertTrue(accepted.await(10, TimeUnit.SECONDS));
        // Only the one accepted connection is needed, so the listener closes now.
        server.close();
        new FileSender(context, socket.get(), Collections.singletonList(item), true).start(new SenderCallback() {
            // Set after the first report, so the change is attempted only once; an exception from
            // it is rethrown into the sender's progress call.
            private boolean changed;

            @Override
            public void onProgress(long bytesTransferred, long totalBytes, FileItem file, int fileIndex) {
                try {
                    if (!changed) change.run();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                changed = true;
            }

            @Override
            public void onError(String message) {
                senderError.set(message);
                ended.countDown();
            }

            @Override
            public void onCompleted() {
                ended.countDown();
            }
        });
        assertTrue("the sender is still waiting after 10 s", ended.await(10, TimeUnit.SECONDS));
        // The receiver is awaited only when the sender reported no error; in either case the
        // cancel below ends the receiver.
        if (senderError.get() == null) {
            assertTrue("the receiver is still waiting after 10 s", receiverEnded.await(10, TimeUnit.SECONDS));
        }
        receiver.cancel();
        socket.get().close();
    }

    @Test
    public void cancellingAWaitingReceiverOrDiscoveryFreesItsPort() throws Exception {
        // Binding port 0 and closing at once yields a port that is free right now, for the
        // receiver to listen on.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        // Built without a host, so the receiver listens on the port instead of dialling it.
        FileReceiver receiver = new FileReceiver(context, port);
        receiver.start(new ReceiverCallback());
        // The sleeps are timing allowances: 500 ms for listening to begin, 200 ms for the port to
        // be released after cancel.
        Thread.sleep(500); // listening
        receiver.cancel();
        Thread.sleep(200);
        // Binding the same port succeeds only once the receiver's listening socket has closed.
        new ServerSocket(port).close(); // throws while the receiver still listens

        // discovery stopped at once, before its listener has bound port 8889
        System.setProperty("wifidirect.broadcast.address", "127.255.255.255");
        // Twenty start/stop pairs with no pause between them, to catch a listener that binds after
        // stop was called.
        for (int i = 0; i < 20; i++) {
            UdpDiscoveryManager discovery = new UdpDiscoveryManager(context, "Phone " + i, "receiver");
            discovery.startDiscovery(new Found(new ConcurrentHashMap<>()));
            discovery.stopDiscovery();
        }
        Thread.sleep(500);
        // Succeeds only if none of the twenty listeners still holds the port.
        new java.net.DatagramSocket(8889).close(); // throws while a listener still holds the port
    }

    @Test
    public void senderAndReceiverFindEachOtherOverUdp() throws Exception {
        // Both "phones" run in this process: the broadcast goes to the loopback broadcast address and
        // each phone gets its own Wi-Fi address, set just before it starts (each manager caches its own).
        System.setProperty("wifidirect.broadcast.address", "127.255.255.255");
        // Keyed by device name and filled from discovery threads, hence the concurrent maps.
        Map<String, UdpDiscoveryManager.DiscoveredDevice> seenBySender = new ConcurrentHashMap<>();
        Map<String, UdpDiscoveryManager.DiscoveredDevice> seenByReceiver = new ConcurrentHashMap<>();

        setWifiAddress("127.0.0.2");
        UdpDiscoveryManager sender = new UdpDiscoveryManager(context, "Sender Phone", "sender");
        sender.startDiscovery(new Found(seenBySender));
        // Gives the sender time to start under its address before the address changes for the
        // receiver.
        Thread.sleep(500);
        setWifiAddress("127.0.0.3");
        UdpDiscoveryManager receiver = new UdpDiscoveryManager(context, "Receiver Phone", "receiver");
        receiver.startDiscovery(new Found(seenByReceiver));

        // Polls for up to 4 s until each side has seen the other, idling the main looper so
        // callbacks posted there run.
        long end = System.currentTimeMillis() + 4000;
        while ((seenBySender.isEmpty() || seenByReceiver.isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        sender.stopDiscovery();
        receiver.stopDiscovery();

        // The receiver should see the sender with the address it started under, its "sender" role
        // and TCP port 8888.
        UdpDiscoveryManager.DiscoveredDevice found = seenByReceiver.get("Sender Phone");
        assertNotNull(found);
        assertEquals("127.0.0.2", found.ipAddress);
        assertEquals("sender", found.deviceType);
        assertEquals(8888, found.tcpPort);
        assertEquals("127.0.0.3", seenBySender.get("Receiver Phone").ipAddress);
    }

    /**
     * Sets the address that WifiManager's connection info reports for the next manager that
     * starts.
     */
    private void setWifiAddress(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Records each device found by its name; a later report under the same name replaces the
     * earlier one.
     */
    private static class Found implements UdpDiscoveryManager.DiscoveryCallback {
        private final Map<String, UdpDiscoveryManager.DiscoveredDevice> seen;

        Found(Map<String, UdpDiscoveryManager.DiscoveredDevice> seen) {
            this.seen = seen;
        }

        @Override
        public void onDeviceFound(UdpDiscoveryManager.DiscoveredDevice device) {
            seen.put(device.deviceName, device);
        }

        @Override
        public void onDeviceLost(UdpDiscoveryManager.DiscoveredDevice device) {
        }

        @Override
        public void onDiscoveryError(String error) {
        }
    }

    /**
     * No-op implementations, so anonymous subclasses override only the sender events a test
     * checks.
     */
    private static class SenderCallback implements FileSender.TransferCallback {
        public void onConnecting() { }
        public void onConnected() { }
        public void onFileStart(FileItem file, int fileIndex) { }
        public void onProgress(long bytesTransferred, long totalBytes, FileItem file, int fileIndex) { }
        public void onFileComplete(FileItem file, int fileIndex) { }
        public void onError(String error) { }
        public void onCompleted() { }
    }

    /**
     * The same for the receiver's events.
     */
    private static class ReceiverCallback implements FileReceiver.TransferCallback {
        public void onWaiting() { }
        public void onConnected() { }
        public void onFileListReceived(int totalFiles, long totalSize) { }
        public void onFileStart(FileItem file, int index) { }
        public void onProgress(long current, long total, FileItem file, int index) { }
        public void onFileComplete(FileItem file, int index) { }
        public void onCompleted(List<FileItem> files) { }
        public void onError(String error) { }
    }
}
