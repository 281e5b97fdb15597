/*
 * Holds the shared constants and Gson-backed JSON message types for file transfer: ports for TCP
 * and UDP discovery, numeric command codes, size limits, and one class for each kind of message
 * body. Message pairs a command code with a string body, and each other class converts itself to
 * and from JSON with a fresh Gson instance. UdpDiscoveryMessage carries its own timestamp, so the
 * receiver can drop stale announcements.
 */
package com.jalbedor.wifidirect.core;

import com.google.gson.Gson;
import com.jalbedor.wifidirect.model.FileItem;

import java.util.List;

public class TransferProtocol {
    
    public static final int DEFAULT_PORT = 8888;
    public static final int UDP_DISCOVERY_PORT = 8889;
    public static final String UDP_MSG_DEVICE_DISCOVERY = "device_discovery";
    public static final String UDP_MSG_DEVICE_RESPONSE = "device_response";
    public static final String UDP_MSG_DEVICE_BYE = "device_bye";
    
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    public static final int MAX_MESSAGE_SIZE = 8 * 1024 * 1024;
    
    /**
     * Command codes 1 to 9 are all different, so a new command needs a value that is not yet used.
     */
    public static final int CMD_FILE_LIST = 1;
    public static final int CMD_FILE_DATA = 2;
    public static final int CMD_FILE_COMPLETE = 3;
    public static final int CMD_TRANSFER_COMPLETE = 4;
    public static final int CMD_ERROR = 5;
    public static final int CMD_ACK = 6;
    public static final int CMD_RESUME = 7;
    public static final int CMD_SESSION_CLOSE = 8;
    public static final int CMD_HEARTBEAT = 9;
    
    /**
     * 256 * 1024 = 262,144 bytes.
     */
    public static final int BUFFER_SIZE = 256 * 1024;
    
    public static class Message {
        public int command;
        public String data;
        
        public Message() {}
        
        public Message(int command, String data) {
            this.command = command;
            this.data = data;
        }
        
        public String toJson() {
            // Gson's default settings leave out a null data field, so the JSON then holds only
            // command.
            return new Gson().toJson(this);
        }
        
        public static Message fromJson(String json) {
            // Gson returns null for null or empty input; fields missing from the JSON keep Java
            // defaults, so command becomes 0, which matches no CMD_ value.
            return new Gson().fromJson(json, Message.class);
        }
    }
    
    public static class FileMetadata {
        public String id;
        public String name;
        public long size;
        public String mimeType;
        public String checksum;
        public long payloadId;
        
        public FileMetadata() {}
        
        public FileMetadata(FileItem fileItem) {
            this.id = fileItem.getId();
            this.name = fileItem.getName();
            this.size = fileItem.getSize();
            this.mimeType = fileItem.getMimeType();
            this.checksum = fileItem.getChecksum();
            // payloadId is not taken from the FileItem and stays 0 until it is set.
            this.payloadId = 0;
        }
        
        public String toJson() {
            return new Gson().toJson(this);
        }
        
        public static FileMetadata fromJson(String json) {
            return new Gson().fromJson(json, FileMetadata.class);
        }
    }
    
    public static class FileListMessage {
        public List<FileMetadata> files;
        public int totalFiles;
        public long totalSize;
        
        public String toJson() {
            return new Gson().toJson(this);
        }
        
        public static FileListMessage fromJson(String json) {
            return new Gson().fromJson(json, FileListMessage.class);
        }
    }
    
    public static class FileDataHeader {
        public String fileId;
        public long offset;
        public int dataLength;
        
        public String toJson() {
            return new Gson().toJson(this);
        }
        
        public static FileDataHeader fromJson(String json) {
            return new Gson().fromJson(json, FileDataHeader.class);
        }
    }
    
    public static class ResumeRequest {
        public String fileId;
        public long offset;
        
        public ResumeRequest() {}
        
        public ResumeRequest(String fileId, long offset) {
            this.fileId = fileId;
            this.offset = offset;
        }
        
        public String toJson() {
            return new Gson().toJson(this);
        }
        
        public static ResumeRequest fromJson(String json) {
            return new Gson().fromJson(json, ResumeRequest.class);
        }
    }
    
    public static class ErrorMessage {
        public String error;
        
        public ErrorMessage() {}
        
        public ErrorMessage(String error) {
            this.error = error;
        }
        
        public String toJson() {
            return new Gson().toJson(this);
        }
        
        public static ErrorMessage fromJson(String json) {
            return new Gson().fromJson(json, ErrorMessage.class);
        }
    }
    
    public static class UdpDiscoveryMessage {
        public String type;
        public String deviceId;
        public String deviceName;
        public String ipAddress;
        public int tcpPort;
        public long timestamp;
        public String deviceType;
        /**
         * Not set by either constructor; it stays null unless assigned or read from JSON.
         */
        public String action;
        
        public UdpDiscoveryMessage() {}
        
        public UdpDiscoveryMessage(String type, String deviceId, String deviceName, String ipAddress, int tcpPort, String deviceType) {
            this.type = type;
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.ipAddress = ipAddress;
            this.tcpPort = tcpPort;
            // Uses the sender's clock; on the receiving side this value comes from the parsed
            // JSON.
            this.timestamp = System.currentTimeMillis();
            this.deviceType = deviceType;
        }
        
        public String toJson() {
            return new Gson().toJson(this);
        }
        
        public static UdpDiscoveryMessage fromJson(String json) {
            return new Gson().fromJson(json, UdpDiscoveryMessage.class);
        }
        
        public boolean isExpired() {
            // Compares the sender's timestamp with the local clock, so it depends on the two
            // clocks being close. A message older than 30,000 ms counts as expired, so timestamp
            // 1,000 against a current time of 31,001 is expired. A message parsed without a
            // timestamp has 0, which always counts as expired.
            return System.currentTimeMillis() - timestamp > 30000;
        }
    }
}
