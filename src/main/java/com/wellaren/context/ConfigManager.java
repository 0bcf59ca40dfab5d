/*
 * Loads config.properties from the APK assets once, in the constructor, into the public Config
 * object. The values are never reloaded, so later edits to Config last for the life of the app.
 */
package com.wellaren.context;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the app config from the config.properties file shipped in the assets.
 */
public class ConfigManager {
    public final Config config = new Config();

    public ConfigManager(Context context) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open("config.properties")) {
            properties.load(in);
        } catch (IOException ex) {
            // Failing to open or read the file turns into an unchecked exception, so app startup
            // fails rather than running without a config.
            throw new IllegalStateException("config.properties is missing from the assets", ex);
        }
        // getProperty gives null for a key the file lacks, and the null is stored as it is.
        config.PrimaryBgColor = properties.getProperty("PrimaryBgColor");
        config.ActionBarBgColor = properties.getProperty("ActionBarBgColor");
        config.ForumUrl = properties.getProperty("ForumUrl");
    }

    public static class Config {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
        public String ForumUrl;
    }
}
