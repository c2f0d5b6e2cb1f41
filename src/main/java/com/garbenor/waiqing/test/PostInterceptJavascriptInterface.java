/*
 * Inserts the text of the asset file www/interceptheader.html into an HTML stream just after its
 * opening head tag, and passes form and ajax submissions from page JavaScript to an
 * InterceptingWebViewClient. enableIntercept loads the asset once into a static field and wraps
 * the page stream in InterceptInputStream. On its first multi-byte read, the wrapper buffers the
 * source up to the end of the head tag, serves that edited prefix, and then reads straight from
 * the source. customSubmit and customAjax wrap their arguments in a contents object and hand it to
 * the client.
 */
package com.garbenor.waiqing.test;

import android.webkit.JavascriptInterface;

import com.garbenor.core.XApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PostInterceptJavascriptInterface {
	/**
	 * Set by the first enableIntercept call with a leading newline, then reused by every later
	 * wrapper.
	 */
	private static String mInterceptHeader;
	
	private InterceptingWebViewClient mWebViewClient;
	
	public PostInterceptJavascriptInterface(InterceptingWebViewClient wvc) {
		mWebViewClient = wvc;
	}

	/**
	 * The asset is read only while the header is still null; new String(data) decodes it with the
	 * platform default charset.
	 */
	public static InputStream enableIntercept(InputStream is) throws IOException {
		if (mInterceptHeader == null) {
			//拦截head区域
			InputStream isHeader = XApplication.getApplication().getAssets()
					.open("www/interceptheader.html");
			byte[] data = readFully(isHeader);
			mInterceptHeader = "\n" + new String(data);
		}
		return new InterceptInputStream(is);
	}

	@JavascriptInterface
	public void customSubmit(String jsonDatas, String strMethod, String strEnctype) {
		mWebViewClient.nextMessageIsFormRequest(new FormRequestContents(strMethod, jsonDatas, strEnctype));
	}
	
	@JavascriptInterface
	public void customAjax(String strUrl, String strMethod){
		mWebViewClient.nextMessageIsAjaxRequest(new AjaxRequestContents(strUrl, strMethod));
	}

	/**
	 * Reads in 1024-byte chunks until read returns -1 and leaves the stream open; for example,
	 * 2500 bytes take reads of 1024, 1024 and 452.
	 */
	static byte[] readFully(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int len = 0;
		while ((len = is.read(buff)) != -1) {
			baos.write(buff, 0, len);
		}
		return baos.toByteArray();
	}

	public class FormRequestContents {
		public String method;
		public String json;
		public String enctype;

		public FormRequestContents(String m, String j, String e) {
			method = m;
			json = j;
			enctype = e;
		}
	}
	
	public class AjaxRequestContents{
		public String method;
		public String body;
		public AjaxRequestContents(String method, String body){
			this.method = method;
			this.body = body;
		}
	}

	// 拦截head区域
	private static class InterceptInputStream extends InputStream {
		private InputStream mIs;
		private byte[] mPreReadBuffer;
		private int mPreReadCount;
		private int mPreReadOffset;

		public InterceptInputStream(InputStream is) {
			mIs = is;
		}

		@Override
		public int read() throws IOException {
			return mIs.read();
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			return read(buffer, 0, buffer.length);
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			// On the first read, source chunks are buffered until "<head" and the '>' after it
			// appear or the source ends. The header goes in just after that '>'. Bytes map one
			// to one to chars (ISO-8859-1), so the page's own charset comes through unchanged.
			if (mPreReadBuffer == null) {
				StringBuilder sb = new StringBuilder();
				while (true) {
					byte[] buff = new byte[1024];
					int count = mIs.read(buff);
					// A count of zero or less ends buffering without an insertion, so a page with
					// no closed head tag is served unchanged.
					if (count <= 0) {
						mPreReadBuffer = sb.toString().getBytes("ISO-8859-1");
						mPreReadCount = mPreReadBuffer.length;
						break;
					} else {
						sb.append(new String(buff, 0, count, "ISO-8859-1"));
						int index;
						//查找head区域
						if ((index = sb.indexOf("<head")) >= 0 && sb.indexOf(">", index) >= 0) {
							index = sb.indexOf(">", index) + 1;
							sb.insert(index, mInterceptHeader);
							mPreReadBuffer = sb.toString().getBytes("ISO-8859-1");
							mPreReadCount = mPreReadBuffer.length;
							break;
						}
					}
				}
			}
			// Example: the prefix is 1500 bytes and the caller asks for 1024. That call copies
			// 1024 and leaves 476 at offset 1024. The next call copies those 476 and fills the
			// other 548 from the source, returning 476 plus what the source gave, or just 476 once
			// the source is exhausted.
			if (mPreReadCount > 0) {
				if (mPreReadCount >= length) {
					System.arraycopy(mPreReadBuffer, mPreReadOffset, buffer, offset, length);
					mPreReadCount -= length;
					mPreReadOffset += length;
					return length;
				} else {
					System.arraycopy(mPreReadBuffer, mPreReadOffset, buffer, offset, mPreReadCount);
					int count = mIs.read(buffer, offset + mPreReadCount, length - mPreReadCount);
					if (count > 0) {
						count += mPreReadCount;
					} else {
						count = mPreReadCount;
					}
					mPreReadCount = 0;
					return count;
				}
			} else {
				// Once the prefix is drained, reads pass straight through to the source.
				return mIs.read(buffer, offset, length);
			}
		}

	}
}
