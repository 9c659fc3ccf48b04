/*
 * Holds a file's name, path, type, size and thumbnail, and turns the name, path and type into a
 * JSON string with the keys filename, filepath and filetype, or reads them back from one. When no
 * key has been set, the file name stands in for it.
 */
package com.calnotro.mobile.nets.webrtc.data;

import android.text.TextUtils;

import com.calnotro.mobile.common.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfoData {
    public String fileName;
    public String filePath;
    public String fileType;
    public long fileSize;
    public String thumbnail;

    private String fileKey;

    public void setFilePath(String path) {
        this.filePath = path;
        // Keeps fileName in step with the path, which is what getFileKey falls back to.
        this.fileName = StringUtils.getFilename(path);
    }

    public void setFileInfo(String value) {
        try {
            JSONObject value_json = new JSONObject(value);
            // getString throws on a missing key, so fields assigned before that key keep their new
            // values and the rest keep their old ones.
            this.fileName = value_json.getString("filename");
            this.filePath = value_json.getString("filepath");
            this.fileType = value_json.getString("filetype");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getFileKey() {
        // An empty key is replaced by the current fileName and kept, so once it is non-empty,
        // later name changes no longer alter it.
        if(TextUtils.isEmpty(this.fileKey)){
            this.fileKey = this.fileName;
        }
        return this.fileKey;
    }

    public void setFileKey(String value) {
        this.fileKey = value;
    }

    public String getFileInfo() {
        JSONObject value_json = new JSONObject();
        try {
            // The filename entry carries the key rather than fileName, so parsing this string with
            // setFileInfo yields the key as fileName.
            value_json.put("filename",getFileKey());
            value_json.put("filepath",filePath);
            value_json.put("filetype",fileType);

        } catch (JSONException e) {
        }
        return value_json.toString();
    }
}
