/*
 * Holds string settings for camera, album, photo saving, watermark filtering and file choosing,
 * and turns them into boolean or structured answers. The camera and album checks read use_camera
 * or use_album first. They fall back to the deprecated fields only when the newer field is null or
 * empty. The watermark filter and the file-chooser settings are JSON strings that are parsed again
 * on every call, with defaults when parsing fails.
 */
package com.garbenor.web.data;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParametersInfo {

    public String use_album;

    /**
     * app : App相机
     * 其他 : 系统相机
     */
    public String use_camera;

    public int compress_size = 0;
    /**
     * 1：自动保存app相机拍摄的图像
     */
    public String auto_save_photo;
    /**
     * 连续拍照 0：关闭，1：打开
     */
    public String auto_serial_shooting;


    @Deprecated
    public String use_app_camera;
    @Deprecated
    public String use_app_album;

    public String water_filter;

    public String choose_file_conf;

    public int getCompressSize() {
        return compress_size;
    }

    /**
     * Only the exact string "1" turns this on; null, "0" or any other value means off, and
     * isAutoSerialShooting reads its field the same way.
     */
    public boolean isAutoSavePhoto() {
        return "1".equals(this.auto_save_photo);
    }

    public boolean isAutoSerialShooting() {
        return "1".equals(this.auto_serial_shooting);
    }

    /**
     * A non-empty use_camera decides: "app" gives true and any other value gives false. Only a
     * null or empty use_camera lets the deprecated use_app_camera ("1") decide.
     */
    public boolean isUseAppCamera() {
        if (TextUtils.isEmpty(use_camera)) {
            return "1".equals(use_app_camera);
        } else {
            return "app".equals(use_camera);
        }
    }

    public boolean isUseAppAlbum() {
        if (TextUtils.isEmpty(use_album)) {
            return "1".equals(use_app_album);
        } else {
            return "app".equals(use_album);
        }
    }
    /**
     * This is the exact negation of isUseAppCamera, so exactly one of the two is true, and "all"
     * counts as the system camera here; isUseSystemAlbum mirrors isUseAppAlbum the same way.
     */
    public boolean isUseSystemCamera() {
        if (TextUtils.isEmpty(use_camera)) {
            return !"1".equals(use_app_camera);
        } else {
            return !"app".equals(use_camera);
        }
    }

    public boolean isUseSystemAlbum() {
        if (TextUtils.isEmpty(use_album)) {
            return !"1".equals(use_app_album);
        } else {
            return !"app".equals(use_album);
        }
    }
    public ChooseFileConf getChooseFileConf(){
        ChooseFileConf conf = new ChooseFileConf();
        try {
            JSONObject object = new JSONObject(choose_file_conf);
            conf.source = object.getString("source");
            String mimetypes = object.getString("mimetypes");
            conf.mimeTypes = mimetypes.split(",");
        }catch (Exception e){
            e.printStackTrace();
            conf.source = "system";
            conf.mimeTypes = new String[]{ "*/*"};
        }

        return conf;
    }

    public boolean isUseAllAlbum() {
        return "all".equals(use_album);
    }

    public boolean isUseAllCamera() {
        return "all".equals(use_camera);
    }
    /**
     * Each key is the string that useWater compares with the entries of the filter's exclude and
     * include arrays.
     */
    public enum ImageSource {
        CAMERA_SYSTEM("camera_system"),
        CAMERA_APP("camera_app"),
        ALBUM_SYSTEM("album_system"),
        ALBUM_APP("album_app");
        private String value;
        ImageSource(String value){
            this.value = value;
        }

        public String key(){
            return value;
        }
    }

    /**
     * An empty filter watermarks every source, and exclude is checked before include, so exclude
     * wins. For example, with {"exclude":["album_app"],"include":["camera_app"]}, ALBUM_APP gives
     * false, CAMERA_APP gives true and CAMERA_SYSTEM gives false.
     */
    public boolean useWater(ImageSource source) {
        if (TextUtils.isEmpty(water_filter)){
            return true;
        }else {
            try {
                JSONArray exclude = new JSONObject(water_filter).getJSONArray("exclude");
                for (int i=0;i<exclude.length();i++){
                    if (exclude.getString(i).equals(source.key())){
                        return false;
                    }
                }
            }catch (Exception e){

            }

            // This runs when no exclude entry matched, or when "exclude" was missing or the JSON
            // was bad.
            try {
                JSONArray include = new JSONObject(water_filter).getJSONArray("include");
                // An empty include list sets no limit; a non-empty one is a whitelist, so any
                // source not listed gets false.
                if (include.length()>0){
                    for (int i=0;i<include.length();i++){
                        if (include.getString(i).equals(source.key())){
                            return true;
                        }
                    }
                    return false;
                }else {
                    return true;
                }
            }catch (Exception e){

            }
        }
        // This is also reached when "include" is missing or cannot be parsed, so watermarking
        // stays on by default.
        return true;
    }

    public static class ChooseFileConf{
        public String[] mimeTypes;
        public String source;
    }

}
