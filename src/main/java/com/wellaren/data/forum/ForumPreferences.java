/*
 * Stores a user name and password for each forum module in one private preferences file. Any
 * number of modules share the file without clashing, because every key ends in the module id.
 */
package com.wellaren.data.forum;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The forum credentials stored per module; storing null removes the value.
 */
public class ForumPreferences {
    private final SharedPreferences preferences;

    public ForumPreferences(Context context) {
        // The file is shared by all modules, and the keys tell them apart: for module 5 they are
        // "userName_5" and "password_5".
        preferences = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumSession session) {
        // Gives null when nothing is stored for this module.
        return preferences.getString("userName_" + session.moduleId, null);
    }

    public String getPassword(ForumSession session) {
        return preferences.getString("password_" + session.moduleId, null);
    }

    public void setUserName(ForumSession session, String userName) {
        // apply() changes memory at once and writes to disk in the background, so a read right
        // after sees the new value.
        preferences.edit().putString("userName_" + session.moduleId, userName).apply();
    }

    public void setPassword(ForumSession session, String password) {
        preferences.edit().putString("password_" + session.moduleId, password).apply();
    }
}
