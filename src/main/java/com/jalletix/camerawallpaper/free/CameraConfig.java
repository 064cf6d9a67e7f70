/*
 * A JSONObject whose setters keep each Java field and a JSON key ("camera", "size", "sizestr") in
 * step, so toString gives exactly the values that were set. The string constructor parses an
 * earlier toString result and replays it through the same setters. A missing or mistyped key makes
 * getInt or getString throw JSONException, and a null string throws a RuntimeException that wraps
 * one.
 */
package com.jalletix.camerawallpaper.free;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraConfig extends JSONObject {
    int cameraId;
    int size;
    String sizeStr;

    public CameraConfig(int camera, int size) {
        setCameraId(camera);
        setSize(size);
        // An empty sizeStr still writes the "sizestr" key, which the string constructor reads with
        // getString and needs to be present.
        setSizeStr("");
    }

    public CameraConfig(String jsonObj) throws JSONException {
        super();
        if (jsonObj == null) {
            throw new RuntimeException(new JSONException("Null string"));
        } else {
            JSONObject obj = new JSONObject(jsonObj);
            setCameraId(obj.getInt("camera"));
            setSize(obj.getInt("size"));
            setSizeStr(obj.getString("sizestr"));
        }
    }

    public int getCameraId() {
        return this.cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
        try {
            put("camera", cameraId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSizeStr(String sizeStr) {
        this.sizeStr = sizeStr;
        try {
            put("sizestr", sizeStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSize(int size) {
        this.size = size;
        try {
            put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
