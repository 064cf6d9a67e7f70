/*
 * Keeps the one application-wide CameraConfig, loaded at startup from this package's private
 * SharedPreferences and written back by saveConfig as a JSON string under the key "config".
 * getInstance returns the object stored by onCreate and is null before onCreate runs. When nothing
 * is stored, or the stored string fails to parse, a default with camera 0 and size 0 is built and
 * saved at once.
 */
package com.jalletix.camerawallpaper.free;

import android.app.Application;
import android.content.SharedPreferences;

import org.json.JSONException;

public class App extends Application {
    static App instance = null;
    CameraConfig config;
    SharedPreferences preferences;

    static App getInstance() {
        return instance;
    }

    CameraConfig getConfig() {
        return config;
    }

    void saveConfig() {
        preferences.edit().putString("config", config.toString()).apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String configStr = preferences.getString("config", null);
        if (configStr != null) {
            try {
                this.config = new CameraConfig(configStr);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // On a parse failure config is still null here, so the default replaces it and
                // overwrites the stored string that could not be read.
                if (config == null) {
                    config = new CameraConfig(0, 0);
                    preferences.edit().putString("config", config.toString()).apply();
                }
            }
        } else if (config == null) {
            config = new CameraConfig(0, 0);
            preferences.edit().putString("config", config.toString()).apply();
        }
    }
}
