/*
 * Sends a list of files to one peer over a single TCP connection, either by accepting on a
 * listening port or by reusing a socket passed in. start runs sendFiles on a new thread. That
 * thread sends a length-prefixed JSON file list and waits for an ACK. For each file it then sends
 * metadata, waits for an ACK, writes an 8-byte length and exactly that many raw bytes, and waits
 * for another ACK. A final completion message must also be acknowledged. cancel sets a shared
 * volatile flag and calls closeConnection, which keeps the socket open when keepSocketAlive is
 * set.
 */
package com.jalbedor.wifidirect.core;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jalbedor.wifidirect.model.FileItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件发送者
 * 可作为 TCP 服务端等待连接，也可使用已建立的 Socket 发送文件
 */
public class FileSender {
    /**
     * Used both as the accept timeout and as the per-read timeout on the data socket: 300000 ms is
     * 5 minutes.
     */
    private static final int SOCKET_TIMEOUT = 300000; // 5分钟
    private static final int CONNECT_TIMEOUT = 15000; // 15秒
    
    /**
     * Holds the application context, not the one passed in; it is read only to get the
     * ContentResolver when opening file URIs.
     */
    private final Context context; // 用于获取 ContentResolver
    private Socket socket;
    private DataOutputStream dataOut;
    private DataInputStream dataIn;
    /**
     * Written by cancel on the caller's thread and read by the sending thread, so it must be
     * volatile for the loops to see the change.
     */
    private volatile boolean isCancelled = false;
    /**
     * When true, closeConnection only flushes and leaves the socket and its streams open for the
     * owner to reuse.
     */
    private final boolean keepSocketAlive; // 是否保持socket连接不关闭
    
    private String serverAddress;
    /**
     * Read only when no open socket was supplied, as the port the ServerSocket listens on.
     */
    private int serverPort;
    private List<FileItem> files;
    private ServerSocket serverSocket;
    private TransferCallback callback;
    
    /**
     * Every method is invoked on the background sending thread, not the caller's thread. On
     * success the order is onConnecting, onConnected, then per file onFileStart, onProgress
     * repeatedly and onFileComplete, then onCompleted; a failure ends with onError instead, unless
     * the transfer was cancelled.
     */
    public interface TransferCallback {
        void onConnecting();
        void onConnected();
        void onFileStart(FileItem file, int fileIndex);
        void onProgress(long bytesTransferred, long totalBytes, FileItem file, int fileIndex);
        void onFileComplete(FileItem file, int fileIndex);
        void onError(String error);
        void onCompleted();
    }
    
    /**
     * 构造函数（服务端模式，自己建立ServerSocket）
     */
    public FileSender(Context context, String serverAddress, int serverPort, List<FileItem> files) {
        // socket stays null here, so sendFiles takes the branch that listens on serverPort and
        // accepts one client.
        this.context = context.getApplicationContext();
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.files = files;
        this.keepSocketAlive = false;
    }
    
    /**
     * 构造函数（使用已建立的Socket）
     */
    public FileSender(Context context, Socket socket, List<FileItem> files, boolean keepAlive) {
        this.context = context.getApplicationContext();
        this.socket = socket;
        this.files = files;
        this.keepSocketAlive = keepAlive;
    }
    
    /**
     * 构造函数（使用已建立的Socket，默认不保持连接）
     */
    public FileSender(Context context, Socket socket, List<FileItem> files) {
        this(context, socket, files, false);
    }
    
    /**
     * 开始发送文件
     */
    public void start(TransferCallback callback) {
        this.callback = callback;
        // Each call spawns a separate thread; the callback field is set before the thread starts
        // so sendFiles sees it.
        new Thread(this::sendFiles).start();
    }
    
    /**
     * 取消传输
     */
    public void cancel() {
        // The flag is set before closing so that the exception the sending thread gets from the
        // closed socket is recognised as a cancellation and onError is suppressed.
        isCancelled = true;
        closeConnection();
    }
    
    private void sendFiles() {
        try {
            if (callback != null) callback.onConnecting();
            
            // 如果提供了 Socket，直接使用；否则作为服务端等待连接
            if (socket != null && !socket.isClosed()) {
                // 使用已提供的 Socket
                socket.setSoTimeout(SOCKET_TIMEOUT);
                // Requests a 524288-byte (512 KiB) send buffer for the bulk file data.
                socket.setSendBufferSize(524288);
                dataOut = new DataOutputStream(socket.getOutputStream());
                dataIn = new DataInputStream(socket.getInputStream());
            } else {
                // 服务端模式：等待客户端连接
                serverSocket = new ServerSocket(serverPort);
                serverSocket.setSoTimeout(SOCKET_TIMEOUT);
                
                // Blocks until one client connects or SOCKET_TIMEOUT elapses; the timeout
                // exception lands in the catch below and is reported through onError.
                socket = serverSocket.accept();
                socket.setSoTimeout(SOCKET_TIMEOUT);
                socket.setSendBufferSize(524288);
                
                dataOut = new DataOutputStream(socket.getOutputStream());
                dataIn = new DataInputStream(socket.getInputStream());
            }
            
            if (callback != null) callback.onConnected();
            
            // 发送文件列表
            sendFileList();
            
            // 等待接收端确认
            TransferProtocol.Message ack = readMessage();
            // 检查消息是否为null（接收端连接已关闭但未发送确认）
            if (ack == null) {
                // readMessage returns null only on end of stream, so a null here means the
                // receiver closed without answering.
                throw new Exception("接收端连接已关闭，未确认文件列表");
            }
            if (ack.command != TransferProtocol.CMD_ACK) {
                throw new Exception("接收端未正确确认文件列表，收到命令: " + ack.command);
            }
            
            // 逐个发送文件
            for (int i = 0; i < files.size() && !isCancelled; i++) {
                // The loop condition re-checks isCancelled before each file, so a cancel stops the
                // transfer between files as well as inside one.
                FileItem file = files.get(i);
                sendSingleFile(file, i);
            }
            
            // When cancelled, no completion message is sent and onCompleted is never called;
            // finally still closes the connection.
            if (!isCancelled) {
                // 发送完成通知
                sendMessage(new TransferProtocol.Message(TransferProtocol.CMD_TRANSFER_COMPLETE, ""));
                
                // 等待接收端确认完成
                TransferProtocol.Message completeAck = readMessage();
                // 检查消息是否为null（接收端连接已关闭）
                if (completeAck == null) {
                    throw new Exception("接收端连接已关闭，未确认传输完成");
                }
                if (completeAck.command != TransferProtocol.CMD_ACK) {
                    throw new Exception("接收端未正确确认传输完成，收到命令: " + completeAck.command);
                }
                
                if (callback != null) callback.onCompleted();
            }
            
        } catch (Exception e) {
            // Cancellation closes the socket under a blocked read or write, which throws here;
            // checking isCancelled keeps that from being reported as an error.
            if (callback != null && !isCancelled) {
                // 提供更详细的错误信息
                String errorMessage = e.getMessage();
                if (errorMessage == null || errorMessage.isEmpty()) {
                    errorMessage = "发送过程出现异常: " + e.getClass().getSimpleName();
                }
                callback.onError(errorMessage);
            }
        } finally {
            // Runs on success, failure and cancellation alike; with keepSocketAlive it only
            // flushes.
            closeConnection();
        }
    }
    
    /**
     * 发送文件列表信息
     */
    private void sendFileList() throws Exception {
        TransferProtocol.FileListMessage listMsg = new TransferProtocol.FileListMessage();
        listMsg.totalFiles = files.size();
        // The announced total is the sum of FileItem sizes, which can differ from the byte counts
        // actually sent per file below.
        listMsg.totalSize = calculateTotalSize();
        listMsg.files = new ArrayList<>();
        
        for (FileItem file : files) {
            listMsg.files.add(new TransferProtocol.FileMetadata(file));
        }
        
        sendMessage(new TransferProtocol.Message(
            TransferProtocol.CMD_FILE_LIST, 
            listMsg.toJson()
        ));
    }
    
    /**
     * 发送单个文件
     */
    private void sendSingleFile(FileItem file, int fileIndex) throws Exception {
        // onFileStart fires before any bytes or metadata go out, so a failure right after it still
        // leaves the file reported as started.
        if (callback != null) callback.onFileStart(file, fileIndex);
        
        // 发送文件元数据
        TransferProtocol.FileMetadata metadata = new TransferProtocol.FileMetadata(file);
        sendMessage(new TransferProtocol.Message(
            TransferProtocol.CMD_FILE_DATA,
            metadata.toJson()
        ));
        
        // 等待接收端准备好
        TransferProtocol.Message response = readMessage();
        // 检查消息是否为null（接收端连接已关闭）
        if (response == null) {
            throw new Exception("接收端连接已关闭，未准备接收文件: " + file.getName());
        }
        if (response.command != TransferProtocol.CMD_ACK) {
            throw new Exception("接收端未正确应答准备接收文件: " + file.getName() + "，收到命令: " + response.command);
        }
        
        // 确定文件 URI：没有 URI 时由路径生成
        Uri fileUri = file.getUri();
        String filePath = file.getPath();
        if (fileUri == null && filePath != null && !filePath.isEmpty()) {
            File nativeFile = new File(filePath);
            if (nativeFile.exists()) {
                fileUri = Uri.fromFile(nativeFile);
            } else {
                fileUri = Uri.parse("file://" + filePath);
            }
        }
        if (fileUri == null) {
            throw new Exception("无法获取文件 URI 或路径: " + file.getName());
        }
        
        // 发送文件内容
        InputStream inputStream = null;
        ParcelFileDescriptor pfd = null;
        
        try {
            // 通过 ContentResolver 打开，失败时退回到文件路径
            try {
                // If this throws, for example for a missing file or an unsupported scheme, the
                // catch below retries with the plain path.
                pfd = context.getContentResolver().openFileDescriptor(fileUri, "r");
                if (pfd != null) {
                    // 使用 AutoCloseInputStream 自动管理 fd 关闭
                    inputStream = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                } else if (filePath != null && !filePath.isEmpty()) {
                    // URI 失败，尝试路径
                    File nativeFile = new File(filePath);
                    inputStream = new FileInputStream(nativeFile);
                } else {
                    // Thrown inside the inner try, so it is caught by the catch just below; there
                    // filePath is also empty, so it is rethrown wrapped with this message.
                    throw new Exception("无法打开文件: " + file.getName() + " (URI 和路径都不可用)");
                }
            } catch (Exception uriException) {
                // URI 失败，尝试路径作为备选
                if (filePath != null && !filePath.isEmpty()) {
                    try {
                        File nativeFile = new File(filePath);
                        inputStream = new FileInputStream(nativeFile);
                    } catch (Exception pathException) {
                        throw new Exception("无法打开文件: " + file.getName() + " - " + pathException.getMessage());
                    }
                } else {
                    throw new Exception("无法打开文件: " + file.getName() + " - " + uriException.getMessage());
                }
            }
            
            // 直接写入到 DataOutputStream，而不是先复制到内存
            // 发送文件大小：打开的源文件的实际长度（列表中的大小可能已过时）；下面恰好发送这么多字节
            long fileLength = pfd != null && pfd.getStatSize() >= 0 ? pfd.getStatSize()
                    : filePath != null ? new File(filePath).length() : file.getSize();
            // The length comes from the opened descriptor when its stat size is known, else from
            // the file on disk, else from the listed size; e.g. a descriptor reporting 1000 bytes
            // sends 1000 here and exactly 1000 bytes follow.
            dataOut.writeLong(fileLength);
            
            // 发送文件内容
            byte[] buffer = new byte[TransferProtocol.BUFFER_SIZE];
            long bytesSent = 0;
            int bytesRead;
            
            // Each read is capped at the bytes still owed. With fileLength 10 and a larger buffer,
            // at most 10 bytes are read, so a file that grew after opening never sends more than
            // was announced.
            while (!isCancelled && bytesSent < fileLength
                    && (bytesRead = inputStream.read(buffer, 0, (int) Math.min(buffer.length, fileLength - bytesSent))) != -1) {
                try {
                    dataOut.write(buffer, 0, bytesRead);
                    bytesSent += bytesRead;
                    
                    if (callback != null) {
                        // The total passed is the listed size, not fileLength, so bytesSent can
                        // exceed it or stop short of it when the file changed.
                        callback.onProgress(bytesSent, file.getSize(), file, fileIndex);
                    }
                } catch (SocketException e) {
                    // Socket 异常（连接重置等），立即停止发送并抛出异常
                    throw new Exception("发送文件时连接已断开: " + file.getName() + " - " + e.getMessage(), e);
                } catch (IOException e) {
                    String msg = e.getMessage();
                    // Matches the exception text to turn resets and broken pipes into a disconnect
                    // message; any other IOException propagates unchanged to sendFiles.
                    if (msg != null && (msg.contains("Connection reset") || msg.contains("Broken pipe") || msg.contains("Socket closed"))) {
                        throw new Exception("发送文件时连接已断开: " + file.getName() + " - " + msg, e);
                    }
                    throw e;
                }
            }
            // 源文件比宣告的短时，接收端会一直等待剩下的字节
            if (!isCancelled && bytesSent < fileLength) {
                // Skipped when cancelled, since the loop then stopped early on purpose; otherwise
                // sendFiles reports this through onError.
                throw new Exception("文件长度已改变: " + file.getName());
            }
            
            // 确保所有数据都已发送
            try {
                // The file bytes must leave the stream buffer before blocking on the receiver's
                // ACK, or both sides could wait on each other.
                dataOut.flush();
                
                // 等待接收端确认
                response = readMessage();
                // 检查消息是否为null（接收端连接已关闭）
                if (response == null) {
                    throw new Exception("接收端连接已关闭，未确认文件: " + file.getName());
                }
                if (response.command != TransferProtocol.CMD_ACK) {
                    throw new Exception("接收端未正确确认文件: " + file.getName() + "，收到命令: " + response.command);
                }
                
                if (callback != null) callback.onFileComplete(file, fileIndex);
            } catch (SocketException e) {
                throw new Exception("发送文件时连接已断开: " + file.getName() + " - " + e.getMessage(), e);
            } catch (IOException e) {
                String msg = e.getMessage();
                if (msg != null && (msg.contains("Connection reset") || msg.contains("Broken pipe") || msg.contains("Socket closed"))) {
                    throw new Exception("发送文件时连接已断开: " + file.getName() + " - " + msg, e);
                }
                throw e;
            }
            
        } finally {
            // 关闭资源
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // 忽略关闭异常
                }
            }
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Exception e) {
                    // 忽略关闭异常
                }
            }
        }
    }
    
    /**
     * 发送消息
     */
    private void sendMessage(TransferProtocol.Message msg) throws Exception {
        // Each message is a 4-byte big-endian length followed by that many UTF-8 JSON bytes,
        // flushed at once so the peer can answer.
        byte[] data = msg.toJson().getBytes(StandardCharsets.UTF_8);
        dataOut.writeInt(data.length);
        dataOut.write(data);
        dataOut.flush();
    }
    
    /**
     * 读取消息
     * @return 消息对象，如果连接已关闭则返回 null
     * @throws Exception 如果读取过程中出现异常
     */
    private TransferProtocol.Message readMessage() throws Exception {
        // End of stream during either the length or the body read yields null, while timeouts,
        // socket errors and reset-like IOExceptions are rethrown with a disconnect message.
        try {
            int size = dataIn.readInt();
            // Rejects zero, negative or oversized lengths before allocating, so a corrupt prefix
            // cannot trigger a huge array.
            if (size <= 0 || size > TransferProtocol.MAX_MESSAGE_SIZE) {
                throw new Exception("无效的消息长度: " + size);
            }
            byte[] data = new byte[size];
            dataIn.readFully(data);
            
            String json = new String(data, StandardCharsets.UTF_8);
            return TransferProtocol.Message.fromJson(json);
        } catch (EOFException e) {
            // 连接已关闭，返回 null 而不是抛出异常
            // 调用者需要检查返回值是否为 null
            return null;
        } catch (SocketException e) {
            // Socket 异常，连接可能已断开
            throw new Exception("连接已断开: " + e.getMessage(), e);
        } catch (SocketTimeoutException e) {
            // 读取超时
            throw new Exception("读取超时，连接可能已断开", e);
        } catch (IOException e) {
            // 其他 IO 异常
            String msg = e.getMessage();
            if (msg != null && (msg.contains("Connection reset") || msg.contains("Broken pipe") || msg.contains("Socket closed"))) {
                throw new Exception("连接已断开: " + msg, e);
            }
            throw e;
        }
    }
    
    /**
     * 计算总大小
     */
    private long calculateTotalSize() {
        // Sums the listed sizes only; no file is opened or measured here.
        long total = 0;
        for (FileItem file : files) {
            total += file.getSize();
        }
        return total;
    }
    
    /**
     * 关闭连接
     */
    private void closeConnection() {
        try {
            if (dataOut != null) {
                // Closing a socket's stream closes the socket itself, so in keep-alive mode the
                // stream is only flushed.
                if (!keepSocketAlive) {
                    dataOut.close();
                } else {
                    dataOut.flush(); // 只刷新，不关闭
                }
            }
            if (dataIn != null && !keepSocketAlive) {
                dataIn.close();
            }
            if (socket != null && !socket.isClosed() && !keepSocketAlive) {
                socket.close();
            }
            // The listening socket is always closed, whatever keepSocketAlive says, since only one
            // client is ever accepted.
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (Exception e) {
            // 忽略关闭错误
        } finally {
            // Clearing the fields makes a second call, such as cancel followed by the sender's
            // finally, skip the streams; the socket reference is kept in keep-alive mode.
            dataOut = null;
            dataIn = null;
            if (!keepSocketAlive) {
                socket = null;
            }
        }
    }
}
