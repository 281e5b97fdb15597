/*
 * Receives a batch of files over TCP, either by listening on a port or by connecting out to a
 * given address with retries, and saves each file into a directory chosen by its type. start runs
 * receiveFiles on a new thread, which picks the role; listenForTransfers then reads framed JSON
 * messages, and a file-list message drives receiveFileData, which hands each file to
 * receiveSingleFile. Each file follows a fixed exchange: a data message with metadata, an ack, an
 * 8-byte length, the raw bytes, then another ack. The socket and stream fields are shared between
 * the worker thread and cancel, which closes them to unblock a waiting accept, connect or read.
 */
package com.jalbedor.wifidirect.core;

import android.content.Context;
import android.os.Environment;

import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.FileType;
import com.jalbedor.wifidirect.utils.StoragePathManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileReceiver {
    private static final int SOCKET_TIMEOUT = 300000; // 5分钟超时
    
    private Context context;
    private String serverAddress;
    private int port;
    private ServerSocket serverSocket;
    private Socket clientSocket;
    private DataInputStream dataIn;
    private DataOutputStream dataOut;
    private TransferCallback callback;
    /**
     * Files finished in the current batch; cleared when start runs, when a new file list arrives
     * and after onCompleted has received a copy.
     */
    private List<FileItem> receivedFiles;
    /**
     * Volatile because cancel runs on a caller's thread while the worker thread checks this flag
     * in its loops.
     */
    private volatile boolean isCancelled = false;
    /**
     * Fallback target used when StoragePathManager gives no directory for a file's type.
     */
    private File defaultReceiveDir;
    
    /**
     * Every method is called on the worker thread created in start, in the order onWaiting,
     * onConnected, onFileListReceived, then per file onFileStart, onProgress repeatedly and
     * onFileComplete, and finally onCompleted; onError replaces the rest on failure unless the
     * receiver was cancelled.
     */
    public interface TransferCallback {
        void onWaiting();
        void onConnected();
        void onFileListReceived(int totalFiles, long totalSize);
        void onFileStart(FileItem file, int index);
        void onProgress(long current, long total, FileItem file, int index);
        void onFileComplete(FileItem file, int index);
        void onCompleted(List<FileItem> files);
        void onError(String error);
    }
    
    /**
     * A null or empty serverAddress makes receiveFiles listen on the port instead of connecting
     * out; the receive directory is created here if absent.
     */
    public FileReceiver(Context context, String serverAddress, int port) {
        this.context = context;
        this.receivedFiles = new ArrayList<>();
        this.serverAddress = serverAddress;
        this.port = port;
        this.defaultReceiveDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "WiFiDirect");
        if (!defaultReceiveDir.exists()) {
            defaultReceiveDir.mkdirs();
        }
    }
    
    // 不指定服务器地址时作为服务器等待连接
    public FileReceiver(Context context, int port) {
        this(context, null, port);
    }
    
    /**
     * Resets the cancel flag and file list before starting the worker thread, so a receiver can be
     * started again after a cancel.
     */
    public void start(TransferCallback callback) {
        this.callback = callback;
        this.isCancelled = false;
        this.receivedFiles.clear();
        new Thread(this::receiveFiles).start();
    }
    
    /**
     * Closing the sockets makes a blocked accept, connect or read throw, and because the flag is
     * set first, receiveFiles reports no error for that exception.
     */
    public void cancel() {
        isCancelled = true;
        closeConnection();
    }
    
    private void receiveFiles() {
        try {
            if (callback != null) callback.onWaiting();
            
            if (serverAddress != null && !serverAddress.isEmpty()) {
                // 作为客户端主动连接到服务器
                receiveAsClient();
            } else {
                // 作为服务器等待连接
                receiveAsServer();
            }
            
        } catch (Exception e) {
            // An exception after cancel comes from the closed socket, so it is not reported as an
            // error.
            if (callback != null && !isCancelled) {
                callback.onError(e.getMessage());
            }
        } finally {
            // Runs on every exit, including a normal end of session, so the sockets never outlive
            // the worker thread.
            closeConnection();
        }
    }
    
    /**
     * Both accept and each read time out after 5 minutes. The listening socket is kept in a field
     * so that closeConnection also closes it, after an exception or on cancel during accept.
     */
    private void receiveAsServer() throws Exception {
        serverSocket = new ServerSocket(port);
        serverSocket.setSoTimeout(SOCKET_TIMEOUT);
        
        clientSocket = serverSocket.accept();
        clientSocket.setSoTimeout(SOCKET_TIMEOUT);
        // 524288 bytes is a 512 KiB receive buffer.
        clientSocket.setReceiveBufferSize(524288);
        
        dataIn = new DataInputStream(clientSocket.getInputStream());
        dataOut = new DataOutputStream(clientSocket.getOutputStream());
        
        if (callback != null) callback.onConnected();
        
        listenForTransfers();
        serverSocket.close();
    }
    
    private void receiveAsClient() throws Exception {
        Exception lastException = null;
        // Up to 10 attempts with a 15 s connect timeout and a 3 s pause between attempts, so a
        // sender that never appears is given up on after about 10 × 15 + 9 × 3 = 177 s.
        int maxRetries = 10;
        int retryDelay = 3000;
        boolean connected = false;
        
        for (int i = 0; i < maxRetries && !isCancelled; i++) {
            try {
                clientSocket = new Socket();
                clientSocket.connect(new InetSocketAddress(serverAddress, port), 15000);
                clientSocket.setSoTimeout(SOCKET_TIMEOUT);
                clientSocket.setReceiveBufferSize(524288);
                
                dataIn = new DataInputStream(clientSocket.getInputStream());
                dataOut = new DataOutputStream(clientSocket.getOutputStream());
                
                if (callback != null) callback.onConnected();
                connected = true;
                
                listenForTransfers();
                return;
            } catch (Exception e) {
                // Only connect failures are retried; a failure from listenForTransfers after a
                // successful connect is the transfer's own error and is passed on as it is.
                if (connected) throw e;
                lastException = e;
                
                // The caller sees onWaiting again after each failed attempt except the last one,
                // which ends in the error below.
                if (callback != null && i < maxRetries - 1) {
                    callback.onWaiting();
                }
                
                try {
                    // The failed socket is closed before the next attempt replaces the field with
                    // a new one.
                    if (clientSocket != null && !clientSocket.isClosed()) {
                        clientSocket.close();
                    }
                } catch (Exception ignored) {}
                
                if (i < maxRetries - 1 && !isCancelled) {
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt status and stops retrying, which falls through to
                        // the connection error.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        
        // Reached when all attempts fail, or on cancel or interrupt; a timeout adds setup hints,
        // any other failure adds its own message, and if cancel came before any attempt the plain
        // message is thrown and receiveFiles suppresses it.
        String errorMsg = "连接失败：无法连接到发送端 " + serverAddress + ":" + port;
        if (lastException != null) {
            if (lastException instanceof SocketTimeoutException) {
                errorMsg += "\n连接超时，请确保：\n"
                         + "1. 发送端已创建WiFi Direct组\n"
                         + "2. 发送端已启动文件传输服务\n"
                         + "3. 两台设备在同一WiFi Direct网络中";
            } else if (lastException.getMessage() != null) {
                errorMsg += "\n错误: " + lastException.getMessage();
            }
        }
        throw new Exception(errorMsg);
    }
    
    private void listenForTransfers() throws Exception {
        // The loop ends on cancel, end of stream or a session-close message; other commands are
        // read and ignored, and several file lists may arrive in one session.
        while (!isCancelled && clientSocket != null && clientSocket.isConnected()) {
            TransferProtocol.Message msg = readMessage();
            if (msg == null) break;
            
            if (msg.command == TransferProtocol.CMD_FILE_LIST) { // 文件列表
                TransferProtocol.FileListMessage fileList = 
                    TransferProtocol.FileListMessage.fromJson(msg.data);
                receiveFileData(fileList);
            } else if (msg.command == TransferProtocol.CMD_SESSION_CLOSE) { // 断开连接
                break;
            }
        }
    }
    
    private void receiveFileData(TransferProtocol.FileListMessage fileList) throws Exception {
        receivedFiles.clear();
        
        if (callback != null) {
            callback.onFileListReceived(fileList.totalFiles, fileList.totalSize);
        }
        
        // The ack tells the sender the list was accepted before any file data is sent.
        sendAck();
        
        for (int i = 0; i < fileList.totalFiles && !isCancelled; i++) {
            receiveSingleFile(i);
        }
        
        // One more message is expected after the last file; if it is not transfer-complete it is
        // consumed without calling onCompleted and listenForTransfers goes on reading.
        if (!isCancelled) {
            TransferProtocol.Message completeMsg = readMessage();
            if (completeMsg != null && completeMsg.command == TransferProtocol.CMD_TRANSFER_COMPLETE) { // 传输完成
                sendAck();
                if (callback != null) {
                    // A copy is passed because the list is cleared right after.
                    callback.onCompleted(new ArrayList<>(receivedFiles));
                }
                receivedFiles.clear();
            }
        }
    }
    
    private void receiveSingleFile(int index) throws Exception {
        TransferProtocol.Message msg = readMessage();
        // End of stream or any other command here aborts the whole batch.
        if (msg == null || msg.command != TransferProtocol.CMD_FILE_DATA) { // 文件数据
            throw new Exception("未收到文件数据消息");
        }
        
        TransferProtocol.FileMetadata metadata = 
            TransferProtocol.FileMetadata.fromJson(msg.data);
        
        FileType fileType = getFileTypeFromMime(metadata.mimeType, metadata.name);
        File targetDir = StoragePathManager.getDirectoryForType(fileType);
        if (targetDir == null) {
            targetDir = defaultReceiveDir;
        }
        // Path parts sent by the peer are dropped, then the canonical-path check requires the
        // resolved file to lie under targetDir; the separator is appended so that a dir of
        // /x/Images gives the prefix /x/Images/ and rejects /x/ImagesOld/a.
        String fileName = baseName(metadata.name);
        File file = StoragePathManager.ensureUniqueFile(targetDir, fileName);
        String dirPath = targetDir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator)) {
            throw new Exception("无效的文件名: " + metadata.name);
        }
        
        FileItem fileItem = new FileItem();
        fileItem.setId(metadata.id);
        fileItem.setName(metadata.name);
        fileItem.setSize(metadata.size);
        fileItem.setMimeType(metadata.mimeType);
        fileItem.setType(fileType);
        // The stored path is the unique file actually written, while the name stays as the sender
        // gave it.
        fileItem.setPath(file.getAbsolutePath());
        
        if (callback != null) callback.onFileStart(fileItem, index);
        
        // This ack is the sender's signal to start sending the length and bytes.
        sendAck();
        
        // The length sent here, not metadata.size, decides how many bytes are read.
        long actualFileSize = dataIn.readLong();
        FileOutputStream fos = new FileOutputStream(file);
        
        byte[] buffer = new byte[TransferProtocol.BUFFER_SIZE];
        long totalBytesRead = 0;
        
        try {
            while (!isCancelled && totalBytesRead < actualFileSize) {
                // Each read is capped at the bytes still owed, so bytes of the next message are
                // never consumed; with 100 bytes left, at most 100 are requested, and the cast is
                // exact because the value never exceeds buffer.length.
                int bytesRead = dataIn.read(buffer, 0, (int) Math.min(buffer.length, actualFileSize - totalBytesRead));
                // -1 means the peer closed early; the size check after the loop turns that into an
                // error.
                if (bytesRead == -1) break;
                
                fos.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
                
                if (callback != null) {
                    callback.onProgress(totalBytesRead, actualFileSize, fileItem, index);
                }
            }
            
            fos.flush();
        } finally {
            // Closed also when a read fails mid-file (timeout, reset, or cancel closing the socket).
            fos.close();
        }
        
        if (!isCancelled && totalBytesRead < actualFileSize) {
            throw new Exception("文件接收不完整，期望大小: " + actualFileSize + " 实际接收: " + totalBytesRead);
        }
        
        fileItem.setTransferredBytes(totalBytesRead);
        receivedFiles.add(fileItem);
        // Acknowledges the fully written file so the sender can move on.
        sendAck();
        
        if (callback != null) callback.onFileComplete(fileItem, index);
    }
    
    /**
     * Keeps the text after the last / or \; for example, a/b\c.txt gives c.txt, while null, dir/,
     * . and .. are rejected.
     */
    private static String baseName(String name) throws Exception {
        String base = name == null ? "" : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            throw new Exception("无效的文件名: " + name);
        }
        return base;
    }
    
    /**
     * A frame is a 4-byte big-endian length from 1 to MAX_MESSAGE_SIZE followed by that many UTF-8
     * JSON bytes; end of stream while reading either part returns null, which callers treat as the
     * end of the session.
     */
    private TransferProtocol.Message readMessage() throws Exception {
        try {
            int length = dataIn.readInt();
            if (length <= 0 || length > TransferProtocol.MAX_MESSAGE_SIZE) {
                throw new Exception("无效的消息长度: " + length + "，可能是协议流已损坏");
            }
            byte[] data = new byte[length];
            dataIn.readFully(data);
            return TransferProtocol.Message.fromJson(new String(data, StandardCharsets.UTF_8));
        } catch (EOFException e) {
            return null;
        }
    }
    
    /**
     * Uses the same length-prefixed framing as readMessage, with empty data.
     */
    private void sendAck() throws Exception {
        TransferProtocol.Message ack = new TransferProtocol.Message(
            TransferProtocol.CMD_ACK, ""
        );
        byte[] data = ack.toJson().getBytes(StandardCharsets.UTF_8);
        dataOut.writeInt(data.length);
        dataOut.write(data);
        dataOut.flush();
    }
    
    /**
     * Called from both the worker thread and cancel; the isClosed checks let a second call skip
     * sockets that are already closed.
     */
    private void closeConnection() {
        try {
            if (dataOut != null) dataOut.close();
            if (dataIn != null) dataIn.close();
            if (clientSocket != null && !clientSocket.isClosed()) {
                clientSocket.close();
            }
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (Exception ignored) {}
    }
    
    /**
     * The MIME type is checked first and the file extension only when the MIME type is null or
     * matched nothing; extensions are compared case-insensitively, so photo.JPG with no MIME type
     * gives IMAGE.
     */
    public static FileType getFileTypeFromMime(String mimeType, String fileName) {
        if (mimeType != null) {
            if (mimeType.startsWith("image/")) {
                return FileType.IMAGE;
            } else if (mimeType.startsWith("video/")) {
                return FileType.VIDEO;
            } else if (mimeType.startsWith("audio/")) {
                return FileType.AUDIO;
            } else if (mimeType.contains("document") || mimeType.contains("pdf")) {
                return FileType.DOCUMENT;
            } else if (mimeType.equals("text/x-vcard")) {
                return FileType.CONTACT;
            }
            
            if (mimeType.equals("application/vnd.android.package-archive")) {
                return FileType.APK;
            }
        }
        
        if (fileName != null) {
            String lowerName = fileName.toLowerCase();
            if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".png") ||
                lowerName.endsWith(".gif") || lowerName.endsWith(".webp") || lowerName.endsWith(".bmp") ||
                lowerName.endsWith(".heic") || lowerName.endsWith(".heif")) {
                return FileType.IMAGE;
            } else if (lowerName.endsWith(".mp4") || lowerName.endsWith(".avi") || lowerName.endsWith(".mov") ||
                       lowerName.endsWith(".mkv") || lowerName.endsWith(".3gp") || lowerName.endsWith(".flv") ||
                       lowerName.endsWith(".wmv") || lowerName.endsWith(".rmvb")) {
                return FileType.VIDEO;
            } else if (lowerName.endsWith(".mp3") || lowerName.endsWith(".wav") || lowerName.endsWith(".flac") ||
                       lowerName.endsWith(".aac") || lowerName.endsWith(".m4a") || lowerName.endsWith(".ogg") ||
                       lowerName.endsWith(".wma")) {
                return FileType.AUDIO;
            } else if (lowerName.endsWith(".apk")) {
                return FileType.APK;
            } else if (lowerName.endsWith(".pdf") || lowerName.endsWith(".doc") || lowerName.endsWith(".docx") ||
                       lowerName.endsWith(".xls") || lowerName.endsWith(".xlsx") || lowerName.endsWith(".ppt") ||
                       lowerName.endsWith(".pptx") || lowerName.endsWith(".txt")) {
                return FileType.DOCUMENT;
            }
        }
        
        // Reached when neither the MIME type nor the extension matched, or both were null.
        return FileType.OTHER;
    }
}
