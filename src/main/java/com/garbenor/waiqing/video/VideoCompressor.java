/*
 * Checks a local video, given by path or by content URI, against an extension list and a 200 MB
 * cap. It then hands the video to the lightcompressor library, which writes an MP4 copy, and
 * passes the library's callbacks on to a caller's CompressListener. Both compressVideo overloads
 * run in the same order: input checks reported straight to the listener, then onStart posted to
 * the main thread, then a single-item start call. That call's anonymous listener turns progress,
 * success, failure and cancellation into listener calls posted through one shared main-thread
 * Handler. The path overload first registers the input in MediaStore to get a URI, while the URI
 * overload passes the caller's URI straight through.
 */
package com.garbenor.waiqing.video;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.abedelazizshe.lightcompressorlibrary.config.Configuration;
import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration;
import com.garbenor.core.FileLogger;
import com.garbenor.utils.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * All members are static, so callers use it as a utility with no instance or setup; the only
 * shared state is the main-thread Handler.
 */
public class VideoCompressor {
    
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes, which fits in int arithmetic before widening to long.
     * Both overloads enforce it with a strict greater-than, so a file of exactly this size passes.
     */
    public static final long MAX_VIDEO_SIZE = 200 * 1024 * 1024;
    
    /**
     * Lower-case entries only; isVideoFile lower-cases the extracted extension before comparing,
     * so "CLIP.MOV" matches "mov".
     */
    private static final String[] VIDEO_EXTENSIONS = {"mp4", "avi", "mov", "3gp", "mkv", "flv", "wmv", "m4v"};
    
    /**
     * Created on class load and bound to the main looper, so every listener call posted through it
     * runs on the UI thread, whatever thread the library calls back on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Decides by file name alone and never opens the file, so a renamed non-video with a listed
     * extension passes. Null or empty input returns false before any lookup.
     */
    public static boolean isVideoFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        
        // The "" default means a name without an extension yields an empty string, which matches
        // no entry and falls through to false.
        String ext = FileHelper.getFileExt(filePath, "").toLowerCase();
        for (String videoExt : VIDEO_EXTENSIONS) {
            if (videoExt.equals(ext)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A missing path returns false, meaning "not too large" rather than an error; compressVideo
     * checks existence separately before calling this.
     */
    public static boolean isVideoSizeExceeded(String filePath) {
        if (!FileHelper.isFileExists(filePath)) {
            return false;
        }
        
        File file = new File(filePath);
        return file.length() > MAX_VIDEO_SIZE;
    }
    
    /**
     * Uses 1024-based units with two decimals. For example, 1023 gives "1023 B", 1536 gives 1536 /
     * 1024.0 = 1.5 and so "1.50 KB", and 3,145,728 gives "3.00 MB".
     */
    public static String getFileSizeDescription(long fileSize) {
        if (fileSize < 1024) {
            return fileSize + " B";
        } else if (fileSize < 1024 * 1024) {
            // String.format uses the default locale, so the decimal separator can be a comma on
            // some devices.
            return String.format("%.2f KB", fileSize / 1024.0);
        } else {
            return String.format("%.2f MB", fileSize / (1024.0 * 1024.0));
        }
    }
    
    /**
     * Every method reached after the input checks is posted to the main thread. The early
     * validation failures in compressVideo are instead called directly on the caller's thread
     * before returning.
     */
    public interface CompressListener {
        void onStart();
        void onSuccess(String outputPath, long size);
        void onFailure(String error);
        void onProgress(float percent);
        void onCancelled();
    }
    
    /**
     * Checks run from cheapest to costliest: arguments, existence, extension, then size. Each
     * failure calls onFailure synchronously and returns, so no onStart is sent for rejected input.
     */
    public static void compressVideo(final Context context, 
                                     final String inputPath, 
                                     final CompressListener listener) {
        if (context == null || TextUtils.isEmpty(inputPath)) {
            if (listener != null) {
                listener.onFailure("Input invalid");
            }
            return;
        }
        
        if (!FileHelper.isFileExists(inputPath)) {
            if (listener != null) {
                listener.onFailure("Video file not found");
            }
            return;
        }
        
        if (!isVideoFile(inputPath)) {
            if (listener != null) {
                listener.onFailure("Not a supported video format");
            }
            return;
        }
        
        if (isVideoSizeExceeded(inputPath)) {
            if (listener != null) {
                listener.onFailure("Video exceeds 200MB limit");
            }
            return;
        }
        
        // The output is placed beside the input with a timestamped name, so repeated runs on the
        // same file do not overwrite each other.
        String outputPath = generateOutputPath(context, inputPath);
        FileLogger.getInstance("info").log(
            "VideoCompressor start compress: " + inputPath + " -> " + outputPath);
        
        // Posted rather than called directly, so onStart reaches the listener on the main thread,
        // after the current main-thread message if the caller is already on it.
        if (listener != null) {
            mainHandler.post(() -> listener.onStart());
        }
        
        try {
            // The input is registered in MediaStore to get a content URI, falling back to a file
            // URI. From Q on, the record is deleted in each terminal library callback.
            Uri videoUri = insertVideoToMediaStore(context, inputPath);
            if (videoUri == null) {
                FileLogger.getInstance("info").warn(
                    "VideoCompressor: MediaStore insert failed, fallback to file URI");
                videoUri = Uri.fromFile(new File(inputPath));
            } else {
                FileLogger.getInstance("info").log(
                    "VideoCompressor: using MediaStore URI: " + videoUri);
            }
            
            // The library takes a directory and a file name separately, so the computed path is
            // split back into those two parts here.
            File outputFile = new File(outputPath);
            String saveDir = outputFile.getParent();
            String fileName = outputFile.getName();
            
            File saveDirFile = new File(saveDir);
            // The mkdirs result is not checked; a directory that cannot be created shows up later
            // as a library failure or exception.
            if (!saveDirFile.exists()) {
                saveDirFile.mkdirs();
            }
            
            StorageConfiguration storageConfig = new StorageConfiguration(fileName, saveDir, false);
            
            // Both overloads build the same configuration with MEDIUM quality, so a change in
            // compression settings has to be made in both places.
            Configuration config = new Configuration(
                VideoQuality.MEDIUM,
                true,
                null,
                false,
                false,
                720.0,
                1280.0
            );
            
            // The lambda-based listener below needs an effectively final reference, and videoUri
            // is reassigned on the fallback path.
            final Uri finalVideoUri = videoUri;
            
            // A one-element list is passed, so the index argument in every callback below always
            // refers to this single video.
            com.abedelazizshe.lightcompressorlibrary.VideoCompressor.start(
                context,
                Collections.singletonList(videoUri),
                false,
                storageConfig,
                config,
                new CompressionListener() {
                    @Override
                    public void onStart(int index) {
                        FileLogger.getInstance("info").log(
                            "VideoCompressor: started, index=" + index);
                    }
                    
                    // Progress values are forwarded unchanged, in whatever scale the library
                    // reports them.
                    @Override
                    public void onProgress(int index, float percent) {
                        if (listener != null) {
                            mainHandler.post(() -> listener.onProgress(percent));
                        }
                    }
                    
                    @Override
                    public void onSuccess(int index, long size, String path) {
                        FileLogger.getInstance("info").log(
                            "VideoCompressor: success - path=" + path + ", size=" + size);
                        
                        // From Q on, the temporary record is removed before success is reported.
                        deleteFromMediaStore(context, finalVideoUri);
                        
                        // The library may report a null path, in which case the path computed
                        // before starting is returned instead.
                        final String actualOutputPath = (path != null) ? path : outputPath;
                        final long outputSize = size;
                        
                        if (listener != null) {
                            mainHandler.post(() -> listener.onSuccess(actualOutputPath, outputSize));
                        }
                    }
                    
                    @Override
                    public void onFailure(int index, String failureMessage) {
                        FileLogger.getInstance("info").warn(
                            "VideoCompressor: failed - " + failureMessage);
                        
                        // The MediaStore record is removed before the failure is classified, so it
                        // is gone in both the bitrate fallback and the plain failure case.
                        deleteFromMediaStore(context, finalVideoUri);
                        
                        // A partial output may exist after a failed run; it is deleted so no
                        // truncated file is left beside the input.
                        File outputFileToDelete = new File(outputPath);
                        if (outputFileToDelete.exists()) {
                            outputFileToDelete.delete();
                        }
                        
                        // 判断是否是"已经足够小"的情况
                        if (failureMessage != null && failureMessage.toLowerCase().contains("bitrate")) {
                            FileLogger.getInstance("info").log(
                                "VideoCompressor: source bitrate already low, skip compression");
                            // In the bitrate case the original file is reported as the result,
                            // with its current length, so callers get a usable path and size even
                            // though nothing was compressed.
                            File inputFile = new File(inputPath);
                            if (listener != null) {
                                mainHandler.post(() -> listener.onSuccess(inputPath, inputFile.length()));
                            }
                            return;
                        }
                        
                        if (listener != null) {
                            mainHandler.post(() -> listener.onFailure("Compress failed: " + failureMessage));
                        }
                    }
                    
                    @Override
                    public void onCancelled(int index) {
                        // Cancellation does the same cleanup as failure, removing the MediaStore
                        // record and any partial output, before notifying the listener.
                        deleteFromMediaStore(context, finalVideoUri);
                        
                        File outputFileToDelete = new File(outputPath);
                        if (outputFileToDelete.exists()) {
                            outputFileToDelete.delete();
                        }
                        
                        if (listener != null) {
                            mainHandler.post(() -> listener.onCancelled());
                        }
                    }
                }
            );
            
        } catch (Exception e) {
            // Covers exceptions thrown while preparing or starting the job, such as MediaStore or
            // start errors. The onStart already posted is followed here by onFailure, and errors
            // raised later inside library callbacks do not pass through this block.
            FileLogger.getInstance("info").warn(
                "VideoCompressor: exception - " + e.getMessage());
            e.printStackTrace();
            if (listener != null) {
                mainHandler.post(() -> listener.onFailure("Compress exception: " + e.getMessage()));
            }
        }
    }
    
    /**
     * fileName is used only for the extension check and to build the output name, so the URI's
     * real type is not inspected. Unlike the path overload, nothing is registered in MediaStore
     * and the caller's URI is not deleted afterwards.
     */
    public static void compressVideo(final Context context, 
                                     final Uri inputUri,
                                     final String fileName,
                                     final String outputDir,
                                     final CompressListener listener) {
        if (context == null || inputUri == null || TextUtils.isEmpty(fileName)) {
            if (listener != null) {
                listener.onFailure("Input invalid");
            }
            return;
        }
        
        if (!isVideoFile(fileName)) {
            if (listener != null) {
                listener.onFailure("Not a supported video format");
            }
            return;
        }
        
        // If the size query throws, returns no cursor or has no row, size stays 0 and the 200 MB
        // check below lets the video through.
        long size = 0;
        try {
            Cursor cursor = context.getContentResolver().query(
                inputUri, 
                new String[]{OpenableColumns.SIZE}, 
                null, null, null);
            
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        size = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            FileLogger.getInstance("info").warn(
                "VideoCompressor: query file size failed - " + e.getMessage());
        }
        // Copied into a final local because the bitrate-fallback lambda reports this size as the
        // result.
        final long fileSize = size;
        
        if (fileSize > MAX_VIDEO_SIZE) {
            if (listener != null) {
                listener.onFailure("Video exceeds 200MB limit");
            }
            return;
        }
        
        // lastIndexOf('.') > 0 strips only a real extension. For example, "clip.mov" becomes
        // "clip", while a leading-dot name like ".hidden" is kept whole.
        String fileNameWithoutExt = fileName;
        int lastDotIndex = fileNameWithoutExt.lastIndexOf('.');
        if (lastDotIndex > 0) {
            fileNameWithoutExt = fileNameWithoutExt.substring(0, lastDotIndex);
        }
        // For example, "clip.mov" at time 1700000000000 becomes
        // "clip_compressed_1700000000000.mp4". The suffix is always .mp4, whatever the input
        // format.
        String outputName = fileNameWithoutExt + "_compressed_" + System.currentTimeMillis() + ".mp4";
        String outputPath = new File(outputDir, outputName).getAbsolutePath();
        
        FileLogger.getInstance("info").log(
            "VideoCompressor start compress(URI): " + inputUri + " -> " + outputPath);
        
        // As in the path overload, onStart follows the synchronous validation and goes through the
        // main-thread Handler.
        if (listener != null) {
            mainHandler.post(() -> listener.onStart());
        }
        
        try {
            File outputDirFile = new File(outputDir);
            if (!outputDirFile.exists()) {
                outputDirFile.mkdirs();
            }
            
            StorageConfiguration storageConfig = new StorageConfiguration(
                outputName, 
                outputDir, 
                false
            );
            
            Configuration config = new Configuration(
                VideoQuality.MEDIUM,
                true,
                null,
                false,
                false,
                720.0,
                1280.0
            );
            
            com.abedelazizshe.lightcompressorlibrary.VideoCompressor.start(
                context,
                Collections.singletonList(inputUri),
                false,
                storageConfig,
                config,
                new CompressionListener() {
                    @Override
                    public void onStart(int index) {
                        FileLogger.getInstance("info").log(
                            "VideoCompressor(URI): started, index=" + index);
                    }
                    
                    @Override
                    public void onProgress(int index, float percent) {
                        if (listener != null) {
                            mainHandler.post(() -> listener.onProgress(percent));
                        }
                    }
                    
                    @Override
                    public void onSuccess(int index, long size, String path) {
                        FileLogger.getInstance("info").log(
                            "VideoCompressor(URI): success - path=" + path + ", size=" + size);
                        
                        // Falls back to the path computed before the start call when the library
                        // reports none.
                        final String actualOutputPath = (path != null) ? path : outputPath;
                        final long outputSize = size;
                        
                        if (listener != null) {
                            mainHandler.post(() -> listener.onSuccess(actualOutputPath, outputSize));
                        }
                    }
                    
                    @Override
                    public void onFailure(int index, String failureMessage) {
                        FileLogger.getInstance("info").warn(
                            "VideoCompressor(URI): failed - " + failureMessage);
                        
                        // Partial output is removed before the failure message is examined, so it
                        // is deleted in both branches below.
                        File outputFileToDelete = new File(outputPath);
                        if (outputFileToDelete.exists()) {
                            outputFileToDelete.delete();
                        }
                        
                        // 判断是否是"已经足够小"的情况
                        if (failureMessage != null && failureMessage.toLowerCase().contains("bitrate")) {
                            FileLogger.getInstance("info").log(
                                "VideoCompressor(URI): source bitrate already low, skip compression");
                            // The URI overload has no local source path, so the bitrate fallback
                            // reports a null path with the queried size, which is 0 when the size
                            // query failed. Callers must handle a null path here.
                            if (listener != null) {
                                mainHandler.post(() -> listener.onSuccess(null, fileSize));
                            }
                            return;
                        }
                        
                        if (listener != null) {
                            mainHandler.post(() -> listener.onFailure("Compress failed: " + failureMessage));
                        }
                    }
                    
                    // There is no MediaStore record to remove in this overload, so cancellation
                    // only deletes partial output before notifying.
                    @Override
                    public void onCancelled(int index) {
                        File outputFileToDelete = new File(outputPath);
                        if (outputFileToDelete.exists()) {
                            outputFileToDelete.delete();
                        }
                        
                        if (listener != null) {
                            mainHandler.post(() -> listener.onCancelled());
                        }
                    }
                }
            );
            
        } catch (Exception e) {
            // Catches failures in directory creation, storage or configuration setup, and the
            // start call itself, then reports them as onFailure on the main thread.
            FileLogger.getInstance("info").warn(
                "VideoCompressor(URI): exception - " + e.getMessage());
            e.printStackTrace();
            if (listener != null) {
                mainHandler.post(() -> listener.onFailure("Compress exception: " + e.getMessage()));
            }
        }
    }
    
    /**
     * Returns a content URI for the file, or null when the file is missing, the insert fails or
     * any exception occurs; the caller then falls back to a file URI. The MIME type is always
     * "video/mp4", whatever the real format.
     */
    private static Uri insertVideoToMediaStore(Context context, String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            
            // From Q on, the record is created pending in a Movies subfolder and filled with a
            // copy of the bytes. Below Q, it only points at the existing file through the DATA
            // column.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
                values.put(MediaStore.Video.Media.RELATIVE_PATH, 
                    Environment.DIRECTORY_MOVIES + "/waiqing_temp");
            } else {
                values.put(MediaStore.Video.Media.DATA, filePath);
            }
            
            Uri uri = resolver.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
                values);
            
            if (uri == null) {
                return null;
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Both streams are closed by try-with-resources even if the copy throws; an
                // exception here reaches the outer catch and the method returns null.
                try (OutputStream os = resolver.openOutputStream(uri);
                     FileInputStream fis = new FileInputStream(file)) {
                    
                    if (os != null) {
                        // The file is copied in 8 KB chunks until read returns -1 at end of file,
                        // so large videos are streamed rather than loaded whole.
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = fis.read(buffer)) != -1) {
                            os.write(buffer, 0, read);
                        }
                    }
                }
                
                // The insert values are cleared so the update changes only IS_PENDING, leaving the
                // name, type and path already stored untouched.
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }
            
            // Below Q this URI refers to a record whose DATA is the original file, which is why
            // deleteFromMediaStore skips deletion there.
            return uri;
            
        } catch (Exception e) {
            FileLogger.getInstance("info").warn(
                "VideoCompressor: insertVideoToMediaStore failed - " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Called from each terminal callback of the path overload.
     */
    private static void deleteFromMediaStore(Context context, Uri uri) {
        // The file-URI fallback has no record to delete. Below Q the record points at the original
        // file through DATA, and deleting it would remove that file, so it is kept. Delete failures
        // are only logged.
        if (uri == null || !"content".equals(uri.getScheme())
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        
        try {
            context.getContentResolver().delete(uri, null, null);
            FileLogger.getInstance("info").log(
                "VideoCompressor: deleted MediaStore record: " + uri);
        } catch (Exception e) {
            FileLogger.getInstance("info").warn(
                "VideoCompressor: deleteFromMediaStore failed - " + e.getMessage());
        }
    }
    
    /**
     * The context argument plays no part in the result, which depends only on the input path and
     * the current time. For example, "/sdcard/a/clip.mov" becomes
     * "/sdcard/a/clip_compressed_<millis>.mp4".
     */
    private static String generateOutputPath(Context context, String inputPath) {
        File inputFile = new File(inputPath);
        String fileName = inputFile.getName();
        
        String fileNameWithoutExt = fileName;
        int lastDotIndex = fileNameWithoutExt.lastIndexOf('.');
        if (lastDotIndex > 0) {
            fileNameWithoutExt = fileNameWithoutExt.substring(0, lastDotIndex);
        }
        
        String outputName = fileNameWithoutExt + "_compressed_" + System.currentTimeMillis() + ".mp4";
        
        // A bare file name with no directory has a null parent File, so the output resolves
        // against the process's working directory through getAbsolutePath.
        File outputFile = new File(inputFile.getParentFile(), outputName);
        return outputFile.getAbsolutePath();
    }
    
    /**
     * Asks the library to cancel its current work; any exception is printed and swallowed, so
     * callers get no direct sign that cancellation failed.
     */
    public static void cancelCompression() {
        try {
            com.abedelazizshe.lightcompressorlibrary.VideoCompressor.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
