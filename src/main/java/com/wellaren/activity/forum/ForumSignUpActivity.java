package com.wellaren.activity.forum;

import android.app.Activity;

/** A forum screen that the account fragment opens; its content is not part of this app yet. */
public class ForumSignUpActivity extends Activity {
}
