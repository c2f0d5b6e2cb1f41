/*
 * Downloads a collection of ResourceInfo items one at a time, each into a public external storage
 * directory chosen from its extension. requestDown stores the collection and calls doDown(), which
 * picks the first resource whose URL is not yet a key in mMapUrlToPath and hands it to
 * doDown(ResourceInfo). That method fetches the URL through createConnection, following up to five
 * 3xx redirects, and writes the body to a file. It then records the outcome in the map via
 * XApplication.runOnUIThread and calls doDown() again, so the downloads form a strict chain. The
 * volatile cancled flag, set by cancelUpload, stops the chain, aborts the copy loop and suppresses
 * later progress, failure and end callbacks.
 */
package com.garbenor.web;

import android.net.Proxy;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.web.utils.WebUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class DownFileHandler {
	
	/**
	 * Callback order is onDownStart once, then onDownProgress strings like "2/5", then onDownOne
	 * or onDownFail for each resource, and finally onDownEnd once every URL is in the map.
	 */
	public interface OnDownListener{
		public void onDownStart();
		public void onDownProgress(String msg);
		public void onDownEnd();
		public void onDownFail(ResourceInfo resourceInfo);
		public void onDownOne(ResourceInfo resourceInfo);
	}

	/**
	 * Equality and hashing use only mUrl, so mType, mPath and useNewPath are ignored, and mUrl
	 * must be non-null for hashCode.
	 */
	public static class ResourceInfo{
		public final String mUrl;
		public final String mType;
		public String mPath; 				//下载成功后的文件绝对路径
		public boolean useNewPath = true;	//是否使用新的路径存放

		public ResourceInfo(String url, String type) {
			this.mUrl = url;
			this.mType = type;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || !(o instanceof ResourceInfo)) {
				return false;
			}

			ResourceInfo that = (ResourceInfo) o;
			return TextUtils.equals(mUrl, that.mUrl);
		}

		@Override
		public int hashCode() {
			return mUrl.hashCode();
		}

		/**
		 * 生成一个文件路径
		 */
		public File file() {
			// environmentType reads mType before the emptiness check below, so a null mType throws
			// here.
			File root = Environment.getExternalStoragePublicDirectory(environmentType(this));
			// With useNewPath true the name is the current millisecond time, so each call returns
			// a different file and callers must keep the returned File. With false, the name is
			// computed from mUrl alone.
			String fileName = useNewPath ? String.valueOf(System.currentTimeMillis()) : WebUtils.encryptBySHA1(mUrl);
			// For example, mType "pdf" gives "<name>.pdf", while an empty mType gives no dot at
			// all.
			return new File(root, fileName + (TextUtils.isEmpty(mType) ? "" : "." + mType));
		}
	}

	/**
	 * Key presence means a URL has been handled: the value is the absolute path on success or ""
	 * on failure, so failures count toward getDownedCount and isAllDowned.
	 */
	private HashMap<String, String> mMapUrlToPath = new HashMap<>();
	private Collection<ResourceInfo> mResources;
	private OnDownListener mOnDownListener;
	
	public void setOnDownListener(OnDownListener listener){
		mOnDownListener = listener;
	}
	
	/**
	 * Volatile so that a cancel is seen by the copy loop inside the Runnable given to
	 * XApplication.runOnBackground.
	 */
	private volatile boolean cancled = false;
	public void cancelUpload(){
		cancled = true;
	}
	
	/**
	 * 请求开始下载资源列表
	 * @param resources 下载的资源列表
	 */
	public void requestDown(Collection<ResourceInfo> resources){
		// The map is not cleared here, so URLs handled by an earlier call are skipped rather than
		// fetched again.
		mResources = resources;
		if(mOnDownListener != null){
			mOnDownListener.onDownStart();
		}
		doDown();
	}
	
	private void doDown(){
		if(cancled){
			return;
		}
		
		if(isAllDowned()){
			if(mOnDownListener != null){
				mOnDownListener.onDownEnd();
			}	
			return;
		}
		
		if(mResources != null){
			
			onUploadProgress(mMapUrlToPath.size() + "/" + mResources.size());
			
			ResourceInfo upload = null;
			// Takes the first pending resource in iteration order; duplicate URLs in the
			// collection are downloaded once and both count as done.
			for(ResourceInfo resource : mResources){
				if(mMapUrlToPath.containsKey(resource.mUrl) == false){
					upload = resource;
					break;
				}
			}
			if(upload != null){
				doDown(upload);
			}
		}
	}

	/**
	 * 根据下载的文件类型获取下载到哪个目录地址
	 */
	public static String environmentType(ResourceInfo resourceInfo){
		List<String> pics = Arrays.asList("bmp,jpg,png,tif,gif,pcx,tga,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,ai,raw,wmf,webp,avif,apng".split(","));
		List<String> videos = Arrays.asList("rmvb,rm,3gp,vobc,mp4,flv,mkv,mov,wmv".split(","));
		List<String> audios = Arrays.asList("mp3,aac,wav,wma,mp2,ogg,ra,amr".split(","));
		// Matching is case-insensitive, so "JPG" becomes "jpg" and gives DIRECTORY_PICTURES, while
		// "pdf" matches no list and falls through to DIRECTORY_DOWNLOADS.
		if (pics.contains(resourceInfo.mType.toLowerCase())){
			return Environment.DIRECTORY_PICTURES;
		}

		if (videos.contains(resourceInfo.mType.toLowerCase())){
			return Environment.DIRECTORY_MOVIES;
		}
		if (audios.contains(resourceInfo.mType.toLowerCase())){
			return Environment.DIRECTORY_MUSIC;
		}
		return Environment.DIRECTORY_DOWNLOADS;
	}
	protected void doDown(final ResourceInfo path){
		if (cancled) {
			return;
		}

		XApplication.runOnBackground(new Runnable() {

			@Override
			public void run() {
				boolean success = false;
				// The file is computed once and written directly; on failure or cancel the
				// UI-thread step deletes it.
				File tempFile = path.file(); //临时文件
				try{
					HttpURLConnection connection = null;

					connection = createConnection(path.mUrl);
					int responseCode = connection.getResponseCode();

					// 最多跟随 5 次重定向
					int redirectionCount = 0;
					// For example, a 302 is followed to its Location header; after five redirects,
					// a further 3xx response goes on to getInputStream as is.
					while (responseCode / 100 == 3 && redirectionCount < 5) {
						String location = connection.getHeaderField("Location");
						connection.disconnect();
						connection = createConnection(location);
						responseCode = connection.getResponseCode();
						redirectionCount++;
					}

					InputStream stream;
					try {
						stream = connection.getInputStream();

					} catch (IOException e) {
						// Drains the error body and disconnects before rethrowing, so the outer
						// catch leaves success false.
						IoUtils.readAndCloseStream(connection.getErrorStream());
						connection.disconnect();
						throw e;
					}
					FileOutputStream fos = null;
					try {
					fos = new FileOutputStream(tempFile);
					byte buffer[] = new byte[1024];
					int length;
					while ((length = stream.read(buffer)) != -1) {  
						// Breaking on cancel leaves a partial file, but success is forced back to
						// false below, so it is deleted.
						if (cancled) {
							break;  
						}
						fos.write(buffer, 0, length);
					}
					fos.flush();
					fos.close();
					} finally {
						IoUtils.closeSilently(fos);
						IoUtils.closeSilently(stream);
						connection.disconnect();
					}
					success = true;
					if (cancled) {
						success = false;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
				final boolean finalDownSuccess = success;
				// The map, mPath and the listener are touched only inside this Runnable, and the
				// recursive doDown() call starts the next resource.
				XApplication.runOnUIThread(new Runnable() {
					
					@Override
					public void run() {
						if(finalDownSuccess){
							mMapUrlToPath.put(path.mUrl, tempFile.getAbsolutePath());
							path.mPath = tempFile.getAbsolutePath();
							int uploadIndex = getUploadIndex();
							if(mOnDownListener != null){
								mOnDownListener.onDownOne(path);
							}
							onUploadProgress(uploadIndex + "/" + mResources.size());
							doDown();
						}else{
							
							tempFile.delete();
							// Storing "" marks the URL as handled, so it is not retried and the
							// chain can still reach onDownEnd; getPath then returns "" for it, and
							// null for unknown URLs.
							mMapUrlToPath.put(path.mUrl, "");
							onDownFail(path);
							doDown();
						}
					}
				});
			}
		});
	}
	
	public boolean isUploading(){
		return isAllDowned() == false;
	}
	
	/**
	 * 是否所有资源都已下载
	 */
	public boolean isAllDowned(){
		// Before requestDown the collection is null, so isUploading reports false.
		if(mResources == null){
			return true;
		}
		for(ResourceInfo url : mResources){
			if(mMapUrlToPath.containsKey(url.mUrl) == false){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 根据原地址获取下载后的文件路径
	 */
	public String getPath(String url){
		return mMapUrlToPath.get(url);
	}
	
	public int getDownedCount(){
		return mMapUrlToPath.size();
	}
	
	public int getTotalCount(){
		// Requires requestDown to have been called first, since mResources starts null.
		return mResources.size();
	}
	
	protected void onUploadProgress(String progress){
		if(cancled){
			return;
		}
		if(mOnDownListener != null){
			mOnDownListener.onDownProgress(progress);
		}
	}

	protected void onDownFail(ResourceInfo path) {
		if (cancled) {
			return;
		}
		if(mOnDownListener != null){
			mOnDownListener.onDownFail(path);
		}
		
	}
	
	private HttpURLConnection createConnection(String rawUrl) throws IOException {
		// Characters in the allowed set, including "/", "?", "&" and "%", are left as is, so
		// existing escapes survive while a space becomes "%20".
		String encodedUrl = Uri.encode(rawUrl, "@#&=*+-_.,:!?()/~'%");

		HttpURLConnection conn;
		// On WAP networks the system default proxy is used when a proxy host is set; otherwise a
		// direct connection is opened.
		if(SystemUtils.isWapNet()){
			String host = Proxy.getDefaultHost();
			int port = Proxy.getPort(XApplication.getApplication());
			if(TextUtils.isEmpty(host)){
				conn = (HttpURLConnection) new URL(encodedUrl).openConnection();  
			}else{
				conn = (HttpURLConnection) new URL(encodedUrl).openConnection(new java.net.Proxy(
						java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port))); 
			}
		}else{
			conn = (HttpURLConnection) new URL(encodedUrl).openConnection();
		}
		conn.setConnectTimeout(5 * 1000);
		conn.setReadTimeout(20 * 1000);

		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConn = (HttpsURLConnection)conn;
			// The factory comes from a fresh SSLContext initialised with null key and trust
			// managers, which makes JSSE use its default ones.
			httpsConn.setSSLSocketFactory(getSSLSocketFactory());
			httpsConn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		}
		
		return conn;
	}
	
	/**
	 * Counts only resources in the current collection that are in the map, unlike getDownedCount,
	 * which counts every map key.
	 */
	protected int getUploadIndex() {
		int index = 0;
		for(ResourceInfo url : mResources){
			if(mMapUrlToPath.containsKey(url.mUrl)){
				index++;
			}
		}
		return index;
	}
	
	private SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            return sslSocketFactory;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * 是否包含url
	 */
	protected boolean containUrl(String url) {
		for(ResourceInfo resource : mResources){
			if(resource.mUrl.equals(url)){
				return true;
			}
		}
		return false;
	}
	
	public class TrustAllX509TrustManager implements X509TrustManager {

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

		}
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

		}
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	public class TrustAllHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}
}
