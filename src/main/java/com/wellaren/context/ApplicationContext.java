/*
 * Creates the app-wide objects once at startup. The config is read first because the forum service
 * needs its ForumUrl, and the stored credentials come last.
 */
package com.wellaren.context;

import android.app.Application;

import com.wellaren.data.forum.ForumPreferences;
import com.wellaren.service.ForumService;

/**
 * The application object: holds the app config, the forum service and the stored forum credentials.
 */
public class ApplicationContext extends Application {
    public ConfigManager configManager;
    public ForumService forumService;
    public ForumPreferences forumPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        configManager = new ConfigManager(this);
        // A null ForumUrl still builds the service, but its requests fail later.
        forumService = new ForumService(configManager.config.ForumUrl);
        forumPreferences = new ForumPreferences(this);
    }
}
