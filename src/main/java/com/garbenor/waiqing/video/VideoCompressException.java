/*
 * Exceptions for video compression. Each subclass builds a fixed Chinese message naming the
 * failure and appends the given detail, such as a format, path or reason. The base class and
 * CompressionFailedException can also carry a cause.
 */
package com.garbenor.waiqing.video;

public class VideoCompressException extends Exception {
    
    public VideoCompressException(String message) {
        super(message);
    }
    
    public VideoCompressException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public static class FileSizeExceededException extends VideoCompressException {
        public FileSizeExceededException(long fileSize, long maxSize) {
            // Both sizes are bytes shown as MB with two decimals; e.g. 262,144,000 and 209,715,200
            // give 250.00 MB and 200.00 MB.
            super(String.format("视频文件大小超过限制: %.2f MB (最大 %.2f MB)", 
                fileSize / (1024.0 * 1024.0), 
                maxSize / (1024.0 * 1024.0)));
        }
    }
    
    public static class UnsupportedFormatException extends VideoCompressException {
        public UnsupportedFormatException(String format) {
            super("不支持的视频格式: " + format);
        }
    }
    
    public static class CompressionFailedException extends VideoCompressException {
        public CompressionFailedException(String reason) {
            super("视频压缩失败: " + reason);
        }
        
        public CompressionFailedException(String reason, Throwable cause) {
            super("视频压缩失败: " + reason, cause);
        }
    }
    
    public static class FileNotFoundException extends VideoCompressException {
        public FileNotFoundException(String path) {
            super("视频文件不存在: " + path);
        }
    }
    
    public static class CompressionCancelledException extends VideoCompressException {
        public CompressionCancelledException() {
            super("视频压缩已取消");
        }
    }
}
