/*
 * Serves tiles for an AMap tile layer from a local disk cache, falling back to the network.
 * getTileUrl builds a cache file name for each tile. On a hit it returns a file URL; on a miss it
 * returns the network URL and queues a download on a single worker thread, which writes a .tmp
 * file and renames it into place. A synchronized set shared by caller threads and the worker
 * allows one pending download per URL. The static checkAndCleanCache trims the shared directory
 * oldest-first.
 */
package com.garbenor.map.impl.gd;

import com.amap.api.maps.model.UrlTileProvider;
import com.garbenor.core.XApplication;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 高德地图自定义瓦片的带本地缓存提供者。
 * <p>
 * 缓存策略：首次请求时异步下载瓦片并写入缓存，同时立即返回网络 URL 给高德加载；
 * 缓存命中时直接返回 file:// URL 从本地读取。
 */
public class AMapCachedTileProvider extends UrlTileProvider {

    private final String mUrlTemplate;
    private final String mCachePerKey;
    /**
     * Static, so every provider writes into the same directory; the hash prefix in mCachePerKey
     * keeps tiles from different URL templates apart.
     */
    private static final File mCacheDir = new File(SystemUtils.getExternalCachePath(XApplication.getApplication()), "/amap/tile/");

    // 异步缓存下载的后台线程池与去重集合，避免同一 URL 重复下载
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Holds network URLs whose download is queued or running; guarded by locking the set itself,
     * because getTileUrl and the worker thread both touch it.
     */
    private final Set<String> mDownloadingTiles = new HashSet<>();

    public AMapCachedTileProvider(int width, int height, String urlTemplate) {
        super(width, height);
        mUrlTemplate = urlTemplate;
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }

        // Hashing the template gives each tile source a fixed-length prefix that is safe to use in
        // file names.
        mCachePerKey = Encrypter.encryptBySHA1(urlTemplate);
    }

    /**
     * 缓存命中时返回 file:// URL，未命中时返回网络 URL 并异步缓存。
     */
    @Override
    public URL getTileUrl(int x, int y, int z) {
        // Example: zoom 12, x 3370, y 1552 gives "<hash>_12_3370_1552".
        String cacheKey = mCachePerKey + "_" + z + "_" + x + "_" + y;
        File cacheFile = new File(mCacheDir, cacheKey + ".png");

        // A zero-length file counts as a miss, so the tile is downloaded again.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            try {
                return cacheFile.toURI().toURL();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The template receives zoom, y, x in that order, unlike the z, x, y order of the cache
        // name.
        String networkUrl = String.format(mUrlTemplate, z, y, x);
        // 触发异步缓存下载
        downloadAndCacheTileAsync(networkUrl, cacheFile);

        try {
            return new URL(networkUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 异步下载瓦片并写入本地缓存，同一 URL 不会重复下载。
     */
    private void downloadAndCacheTileAsync(String urlStr, File cacheFile) {
        // Checking and adding under one lock means two simultaneous misses for the same tile queue
        // only one download.
        synchronized (mDownloadingTiles) {
            if (mDownloadingTiles.contains(urlStr)) {
                return;
            }
            mDownloadingTiles.add(urlStr);
        }

        mExecutorService.execute(() -> {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            // Because the PNG is written to a sibling temp file and then renamed, getTileUrl never
            // treats a partly written file as a hit.
            File tmpFile = new File(cacheFile.getPath() + ".tmp");
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                is = conn.getInputStream();
                cacheFile.getParentFile().mkdirs();
                fos = new FileOutputStream(tmpFile);

                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                // Closed before the rename so all bytes are on disk; setting it to null stops the
                // finally block from closing it again.
                fos.close();
                fos = null;
                if (!tmpFile.renameTo(cacheFile)) {
                    tmpFile.delete();
                }
            } catch (Exception e) {
                // 静默失败
                tmpFile.delete();
            } finally {
                // Removed in finally, so a failed download can be retried on the next request for
                // that tile.
                synchronized (mDownloadingTiles) {
                    mDownloadingTiles.remove(urlStr);
                }
                try {
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * 检查缓存目录总大小，超出上限时清理最旧的文件。
     */
    public static void checkAndCleanCache(int maxSize) {
        if (maxSize >= Long.MAX_VALUE) {
            return;
        }

        // Only regular files directly inside the cache directory are summed.
        long totalSize = getCacheSize();
        if (totalSize > maxSize) {
            // Example: 60 MB used with a 50 MB limit asks cleanOldFiles to free at least 10 MB.
            cleanOldFiles(totalSize - maxSize);
        }
    }

    private static long getCacheSize() {
        if (!mCacheDir.exists()) {
            return 0;
        }
        File[] files = mCacheDir.listFiles();
        if (files == null) {
            return 0;
        }
        long size = 0;
        for (File file : files) {
            if (file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }

    private static void cleanOldFiles(long excessSize) {
        if (!mCacheDir.exists()) {
            return;
        }
        File[] files = mCacheDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        // 按修改时间排序，删除最旧的文件直到释放足够空间
        java.util.Arrays.sort(files, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
        // Files are now ordered oldest first, so the loop deletes the least recently modified
        // tiles until enough bytes are freed.
        long deletedSize = 0;
        for (File file : files) {
            if (file.isFile()) {
                long fileSize = file.length();
                // A file that fails to delete adds nothing to the freed total, so the loop moves
                // on to newer files.
                if (file.delete()) {
                    deletedSize += fileSize;
                    if (deletedSize >= excessSize) {
                        break;
                    }
                }
            }
        }
    }

    public void shutdown() {
        // Queued downloads still run to completion; shutdown does not interrupt them.
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdown();
        }
    }

}
