/*
 * Hosts the forum account screen. On first creation it passes the launching intent's module id to
 * a new ForumAccountFragment that fills the content area. The action bar colour comes from the
 * config held by ApplicationContext, so that class must be the app's Application for the cast to
 * succeed.
 */
package com.wellaren.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/**
 * The launcher: shows the account fragment of the forum module named by its intent's ARG_MODULE_ID.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // parseColor throws on a missing or malformed ActionBarBgColor, so a bad config stops the
        // activity here.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appContext.configManager.config.ActionBarBgColor)));

        // After recreation the fragment manager restores the fragment itself, and adding another
        // would stack two.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // Without the extra, the module id falls back to 0.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            ForumAccountFragment fragment = new ForumAccountFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /** Rebuilds the options menu, so that the search item follows the sign-in state. */
    public void updateNavigation() {
        supportInvalidateOptionsMenu();
    }
}
