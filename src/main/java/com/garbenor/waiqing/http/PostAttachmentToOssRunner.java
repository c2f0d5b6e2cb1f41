/*
 * Uploads a local file to the attachment OSS bucket and returns a signed download link that is
 * valid for 30 minutes. onEventRun first reads the file's size, name and MIME type, then asks the
 * server for an object name through allocateUploadSpace. It uploads the file to that name with
 * UploadObjectTask, then builds the link with generateSignedUrl. Any failure throws, so
 * setSuccess(true) is reached only after every step has worked.
 */
package com.garbenor.waiqing.http;

import com.aliyun.android.util.Helper;
import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.web.utils.FileMimeUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.aliyun.UploadObjectTask;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 附件专用上传接口：将本地文件上传到 OSS 附件 Bucket，返回签名下载链接
 */
public class PostAttachmentToOssRunner extends XHttpRunner {

    @Override
    public void onEventRun(Event event) throws Exception {
        // Parameter index 1 must hold the local path as a String, or the cast throws.
        String scanFilePath = (String) event.getParamAtIndex(1);

        File scanFile = new File(scanFilePath);
        // Checked before allocation, so no server space is requested for a missing file.
        if (!scanFile.exists()) {
            throw new Exception("File not found: " + scanFilePath);
        }

        long fileSize = scanFile.length();
        String fileName = scanFile.getName();
        String contentType = FileMimeUtils.getFileMime(scanFilePath);
        // The same fallback type is sent to both the allocation request and the upload.
        if (contentType == null || contentType.isEmpty()) {
            contentType = "application/octet-stream";
        }

        // 申请上传空间，targetObjectName 为上传使用的对象名
        JSONObject allocateData = allocateUploadSpace(event, fileName, fileSize, contentType);
        // getString throws JSONException if the key is absent, which stops the run before any
        // upload.
        String targetObjectName = allocateData.getString("targetObjectName");

        FileLogger.getInstance("info").log("PostAttachmentToOss start: " + scanFilePath + " -> " + targetObjectName);

        // 自定义 endpoint：https://bucket.host
        String endPoint = "https://" + WQApplication.ATT_OSS_BUCKET_NAME + "." + WQApplication.ATT_OSS_HOST;
        // This is the endpoint without its scheme, so both values point at the same host-style
        // bucket address.
        String bucketNameOrCname = WQApplication.ATT_OSS_BUCKET_NAME + "." + WQApplication.ATT_OSS_HOST;
        UploadObjectTask task = new UploadObjectTask(
                WQApplication.ATT_OSS_BUCKET_NAME,
                targetObjectName,
                contentType,
                scanFilePath,
                event);
        task.setCustomEndPoint(endPoint, bucketNameOrCname);
        // Keys must be set before getResult, which performs the upload and returns the ETag.
        task.initKey(WQApplication.ATT_OSS_ACCESSID, WQApplication.ATT_OSS_ACCESSKEY);
        String eTag = task.getResult();
        FileLogger.getInstance("info").log("PostAttachmentToOss success: etag=" + eTag);

        // 生成可用的签名下载链接
        String downloadUrl = generateSignedUrl(targetObjectName);
        // The three return values are added in this order: URL, an empty string, then the
        // object-name provider.
        event.addReturnParam(downloadUrl);
        event.addReturnParam("");
        event.addReturnParam(new PostFileRunner.FileInfoProvider() {
            @Override
            public String objetName() {
                // The anonymous class captures targetObjectName, which is effectively final.
                return targetObjectName;
            }
        });

        FileLogger.getInstance("info").log("PostAttachmentToOss result: " + downloadUrl);

        event.setSuccess(true);
    }

    private String generateSignedUrl(String objectKey) throws Exception {
        String bucketName = WQApplication.ATT_OSS_BUCKET_NAME;
        String host = WQApplication.ATT_OSS_HOST;
        String accessKeyId = WQApplication.ATT_OSS_ACCESSID;
        String accessKeySecret = WQApplication.ATT_OSS_ACCESSKEY;

        long expireSeconds = 1800; // 30 分钟
        // The fixed system time is in milliseconds, so it is converted to seconds. For example,
        // 1,700,000,000,000 ms gives 1,700,000,000 s, plus 1800 gives Expires = 1,700,001,800.
        long expires = XApplication.getFixSystemTime() / 1000L + expireSeconds;

        // OSS URL 签名：按行拼接 VERB、CONTENT-MD5、CONTENT-TYPE、EXPIRES、RESOURCE
        String verb = "GET";
        // A GET has no body, so MD5 and type are empty, but their lines must still be present in
        // the string to sign.
        String contentMd5 = "";
        String contentTypeForSign = "";
        // The resource uses the raw key, while the URL below uses the path-encoded key.
        String resource = "/" + bucketName + "/" + objectKey;

        String canonicalString = verb + "\n"
                + contentMd5 + "\n"
                + contentTypeForSign + "\n"
                + expires + "\n"
                + resource;

        // 用 AccessKey Secret 做 HmacSHA1 签名
        String signature = Helper.getHmacSha1Signature(canonicalString, accessKeySecret);

        // 形如：https://bucket.host/object?OSSAccessKeyId=...&Expires=...&Signature=...
        StringBuilder sb = new StringBuilder();
        // The HMAC signature may contain characters such as '+', '/' or '=', so it is URL-encoded
        // as a query value.
        sb.append("https://").append(bucketName).append(".").append(host).append("/")
                .append(SystemUtils.encodeUrlPath(objectKey))
                .append("?OSSAccessKeyId=").append(URLEncoder.encode(accessKeyId, "UTF-8"))
                .append("&Expires=").append(expires)
                .append("&Signature=").append(URLEncoder.encode(signature, "UTF-8"));
        return sb.toString();
    }

    private JSONObject allocateUploadSpace(Event event, String fileName, long fileSize, String contentType) throws Exception {
        RequestParams params = new RequestParams();
        params.put("fileName", fileName);
        params.put("fileSize", fileSize);
        params.put("contentType", contentType);
        // Sends the parameters as a JSON body rather than form fields.
        params.setUseJsonStreamer(true);

        // 获取上传信息
        JSONObject response = doPost(event, "/api/fileSpace/allocateUploadSpace", params);
        // getJSONObject throws if the response has no "data" object.
        return response.getJSONObject("data");
    }
}
