/*
 * Drives MainActivity under Robolectric against a local ForumServer, which serves data from
 * stubs/server/forum.properties on the port of the app's ForumUrl. Each test starts the activity,
 * with or without alice's stored password, and compares the two cards flattened to text by
 * screen(). Some tests then change site flags on the session and force a refresh through the
 * options menu, expecting the screen to follow. await() stands in for waiting: it sleeps real time
 * for the network threads and advances the main looper so their posted results run.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.channel.promoter.qwiedfveiauivkwpa.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumSession;

import forumserver.ForumServer;
import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the app as it starts, MainActivity with the account fragment, against the forum server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    /**
     * Any id works as long as the intent and every session lookup use the same one.
     */
    private static final long MODULE = 5;
    private static final String GUEST = "Account: Sign in, Sign up | Forum: Statistics";
    private static final String ALICE = "alice: Messages, Conversations, Profile, Sign out | Forum: People, Statistics";

    private ApplicationContext app;
    private ForumSession session;
    private ForumServer server;
    private AppCompatActivity activity;

    @Before
    public void startServer() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // getSession returns this same instance for MODULE on every later call, so flags set on it
        // reach any code that looks the session up.
        session = app.forumService.getSession(MODULE);
        // Listening on the ForumUrl port lets the real ForumService reach this server without any
        // other setting.
        server = new ForumServer(Paths.get("stubs/server/forum.properties"), Uri.parse(app.configManager.config.ForumUrl).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startLoadsFromTheServerAndShowsBothCards() throws Exception {
        String screen = start(null);
        System.out.println("MainActivity shows: " + screen);
        assertEquals(GUEST, screen);
        await(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        // await() returns quietly on timeout, so this assertion is what reports a load that never
        // ends.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void signedOutAccountCardOffersSignUpOnlyWhenRegistrationIsOn() throws Exception {
        assertEquals(GUEST, start(null));
        // Signed out, the account header shows the light default avatar resource.
        assertEquals(R.drawable.default_avatar_light, shadowOf(headerIcon(R.id.card_account).getDrawable()).getCreatedFromResId());

        // Sign up is expected only for the value the server sends. Both "yes" here and a site
        // config that never loaded (see the unreachable-server test) hide it.
        session.siteConfig.registrationEnabled = "yes";
        assertEquals("Account: Sign in | Forum: Statistics", reload());
    }

    @Test
    public void signedInAccountCardShowsTheUserAndWhatTheSiteSupports() throws Exception {
        assertEquals(ALICE, start("wonderland"));
        ImageView avatar = headerIcon(R.id.card_account);
        // The avatar URL loads on a background thread, so the drawable arrives late. A -1 resource
        // id then shows it came from a bitmap, not a resource.
        await(() -> avatar.getDrawable() != null);
        assertEquals(-1, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        // The flags count only "1", so "0" removes both Messages and Conversations.
        session.siteConfig.messagesEnabled = "0";
        session.siteConfig.conversationsEnabled = "0";
        assertEquals("alice: Profile, Sign out | Forum: People, Statistics", reload());
    }

    @Test
    public void forumCardShowsPeopleOnlyWhenTheSiteAllowsIt() throws Exception {
        start(null);
        assertEquals(View.GONE, headerIcon(R.id.card_forum).getVisibility());

        session.siteConfig.guestCanViewPeople = "1";
        assertEquals("Account: Sign in, Sign up | Forum: People, Statistics", reload());
        // peopleDisabled overrides guestCanViewPeople, and the next check shows it also overrides
        // being signed in.
        session.siteConfig.peopleDisabled = "1";
        assertEquals(GUEST, reload());
        storeCredentials("wonderland");
        assertEquals("alice: Messages, Conversations, Profile, Sign out | Forum: Statistics", reload());
    }

    @Test
    public void entriesOpenTheirScreensForTheModule() throws Exception {
        start(null);
        startsNeedAnActivity();
        assertOpens("Sign in", "ForumSignInActivity");
        // Sign in and Sign up start for a result, with request codes 3 and 7.
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertOpens("Sign up", "ForumSignUpActivity");
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        session.siteConfig.guestCanViewPeople = "1";
        storeCredentials("wonderland");
        assertEquals(ALICE, reload());
        assertOpens("Messages", "ForumMessageActivity");
        assertOpens("Conversations", "ForumConversationActivity");
        // The name and id come from the user that was loaded from the server's /user answer.
        Intent profile = assertOpens("Profile", "ForumProfileActivity");
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals(7, profile.getLongExtra("ARG_USER_ID", 0));
        assertOpens("People", "ForumPeopleActivity");
        assertOpens("Statistics", "ForumStatisticsActivity");
    }

    @Test
    public void signOutForgetsTheUserAndEndsTheServerSession() throws Exception {
        start("wonderland");
        // The token and cookie are kept so the old session can be replayed after sign-out.
        String token = app.forumService.sessionToken;
        String cookie = app.forumService.sessionCookie;
        assertTrue(updatedMenu().findItem(R.id.menu_search).isVisible());

        signOut();
        assertNull(session.user);
        assertNull(app.forumPreferences.getUserName(session));
        assertNull(app.forumPreferences.getPassword(session));
        assertNull(app.forumService.sessionToken);
        // The plain menu() is used, so sign-out itself must have rebuilt the menu.
        assertFalse(menu().findItem(R.id.menu_search).isVisible());
        assertEquals(GUEST, reload());

        // Replaying the old token and cookie still reaches the server. A null user then shows the
        // server no longer accepts them.
        app.forumService.sessionToken = token;
        app.forumService.sessionCookie = cookie;
        app.forumService.loadUser(MODULE);
        assertNull("the server ended the session", session.user);

        // Any other host signs out too, only without MainActivity's navigation to update.
        app.forumService.sessionToken = null;
        // Signing in again needs the credentials that the first sign-out removed.
        storeCredentials("wonderland");
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", MODULE);
        ForumAccountFragment fragment = new ForumAccountFragment();
        fragment.setArguments(args);
        // The host is a bare AppCompatActivity rather than MainActivity, so sign-out cannot rely
        // on MainActivity's callback.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // commit() only schedules the transaction, so the card may not exist yet. The null check
        // keeps the first polls from throwing.
        await(() -> activity.findViewById(R.id.card_forum) != null && activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        signOut();
        assertNull(session.user);
        assertNull(app.forumPreferences.getPassword(session));
    }

    @Test
    public void refreshReloadsButNeverRunsTwoLoadsAtOnce() throws Exception {
        start(null);
        View progress = activity.findViewById(R.id.progress);
        Object card = ((CardViewNative) activity.findViewById(R.id.card_account)).getCard();
        MenuItem refresh = menu().findItem(R.id.menu_refresh);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Hiding the progress view by hand lets the second tap prove nothing new started while the
        // first load runs.
        progress.setVisibility(View.GONE);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertEquals(View.GONE, progress.getVisibility());

        // A new card object means the first load has finished.
        await(() -> ((CardViewNative) activity.findViewById(R.id.card_account)).getCard() != card);
        assertNotEquals(card, ((CardViewNative) activity.findViewById(R.id.card_account)).getCard());
    }

    @Test
    public void onlyResultCode111Reloads() throws Exception {
        start(null);
        View progress = activity.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
        ForumAccountFragment fragment = (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // onActivityResult with request code 3 and result 0 leaves progress hidden, so no reload
        // starts. Request code 111 starts one.
        fragment.onActivityResult(3, 0, null);
        assertEquals(View.GONE, progress.getVisibility());
        fragment.onActivityResult(111, 0, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
    }

    @Test
    public void searchIsOfferedWhenSignedInOrAllowedToGuests() throws Exception {
        start(null);
        assertFalse(updatedMenu().findItem(R.id.menu_search).isVisible());
        session.siteConfig.guestCanSearch = "1";
        // No reload is needed: rebuilding the menu is enough to pick up the changed flag.
        assertTrue(updatedMenu().findItem(R.id.menu_search).isVisible());

        session.siteConfig.guestCanSearch = "0";
        storeCredentials("wonderland");
        reload();
        MenuItem search = updatedMenu().findItem(R.id.menu_search);
        assertTrue(search.isVisible());
        // The action view is expanded as a tap would do it. After the query is submitted it must
        // be collapsed again.
        search.expandActionView();
        startsNeedAnActivity();
        ((SearchView) search.getActionView()).setQuery("dragons", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.wellaren.activity.forum.ForumSearchActivity", intent.getComponent().getClassName());
        assertEquals(MODULE, intent.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals("dragons", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertFalse(search.isActionViewExpanded());
    }

    @Test
    public void themeAndIconColoursComeFromTheAppConfig() throws Exception {
        start("wonderland");
        // The default config gives the light set: a grey background, the light title colour and
        // white menu icons.
        assertTheme(0xFFE0E0E0, R.color.theme_light_title, R.drawable.ic_search_white_24dp, R.drawable.ic_refresh_white_24dp);

        // A second MainActivity started after these edits is expected to show the dark set with
        // black icons.
        app.configManager.config.PrimaryBgColor = "DARK";
        app.configManager.config.ActionBarBgColor = "#FFEB3B";
        start(null);
        assertTheme(0xFF303030, R.color.theme_dark_title, R.drawable.ic_search_black_24dp, R.drawable.ic_refresh_black_24dp);
    }

    @Test
    public void wrongPasswordLeavesTheAccountSignedOut() throws Exception {
        assertEquals(GUEST, start("queen of hearts"));
    }

    @Test
    public void unreachableServerStillShowsTheSignedOutCards() throws Exception {
        server.stop();
        // With no server, the site config never loads and every flag reads false. The stored
        // password cannot sign in either.
        assertEquals("Account: Sign in | Forum: Statistics", start("wonderland"));
    }

    /** Starts MainActivity for the module, with alice's stored password if one is given, and waits for the first load. */
    private String start(String password) throws Exception {
        // Credentials are stored before the activity starts, so the first load can use them.
        if (password != null)
            storeCredentials(password);
        Intent intent = new Intent(app, MainActivity.class).putExtra("ARG_MODULE_ID", MODULE);
        // setup() takes the activity through create, start, resume and visible, which adds the
        // fragment and begins its first load.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The test takes the forum card becoming visible as the end of the first load.
        await(() -> activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        return screen();
    }

    /** As Android before 7, and from 9 on for targets outside 24 to 27: no start from the app context without a new task. */
    private void startsNeedAnActivity() {
        app.getApplicationInfo().targetSdkVersion = 28;
    }

    /** Taps Sign out, confirms, and waits for the sign-out request to end. */
    private void signOut() throws InterruptedException {
        row("Sign out").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test treats the cookie turning null as the end of sign-out.
        await(() -> app.forumService.sessionCookie == null);
    }

    private void storeCredentials(String password) {
        app.forumPreferences.setUserName(session, "alice");
        app.forumPreferences.setPassword(session, password);
    }

    private String reload() throws Exception {
        // The fragment builds a new card object for each load, so a changed instance shows the
        // reload is done.
        Object card = ((CardViewNative) activity.findViewById(R.id.card_account)).getCard();
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.menu_refresh));
        await(() -> ((CardViewNative) activity.findViewById(R.id.card_account)).getCard() != card);
        return screen();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s in total. The real sleep lets background threads
        // progress, and idleFor runs main-looper work due in that span.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // A last idle runs anything posted during the final round, such as a task's onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each card as its title, then its rows' labels. */
    private String screen() {
        return card(R.id.card_account) + " | " + card(R.id.card_forum);
    }

    private String card(int id) {
        ViewGroup card = (ViewGroup) activity.findViewById(id);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < card.getChildCount(); i++) {
            // Child 0 is the header. Every later child is a row, so "Account", then ": Sign in",
            // then ", Sign up" build "Account: Sign in, Sign up".
            TextView label = card.getChildAt(i).findViewById(i == 0 ? R.id.card_header_title : R.id.row_label);
            text.append(i == 0 ? "" : i == 1 ? ": " : ", ").append(label.getText());
        }
        return text.toString();
    }

    private ImageView headerIcon(int card) {
        return activity.findViewById(card).findViewById(R.id.card_header_ico);
    }

    private View row(String label) {
        // The account card is searched first, so a label on both cards matches the account row.
        for (int card : new int[] {R.id.card_account, R.id.card_forum}) {
            ViewGroup view = (ViewGroup) activity.findViewById(card);
            // The loop starts at 1 to skip the header.
            for (int i = 1; i < view.getChildCount(); i++)
                if (label.contentEquals(((TextView) view.getChildAt(i).findViewById(R.id.row_label)).getText()))
                    return view.getChildAt(i);
        }
        throw new AssertionError("no row " + label + " in " + screen());
    }

    private Intent assertOpens(String label, String screen) {
        row(label).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.wellaren.activity.forum." + screen, intent.getComponent().getClassName());
        assertEquals(MODULE, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    private Menu menu() {
        return shadowOf(activity).getOptionsMenu();
    }

    /** The options menu once MainActivity has rebuilt it for the loaded session. */
    private Menu updatedMenu() {
        ((MainActivity) activity).updateNavigation();
        // Rebuilding the menu is posted to the main thread, so the looper must run before the menu
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return menu();
    }

    private void assertTheme(int background, int titleColour, int searchIcon, int refreshIcon) {
        Menu menu = updatedMenu();
        assertEquals(background, ((ColorDrawable) ((View) activity.findViewById(R.id.progress).getParent()).getBackground()).getColor());
        TextView title = activity.findViewById(R.id.card_forum).findViewById(R.id.card_header_title);
        assertEquals(app.getResources().getColor(titleColour), title.getCurrentTextColor());
        // Icons are compared by constant state, which drawables from the same resource share,
        // rather than by instance.
        for (int[] icon : new int[][] {{R.id.menu_search, searchIcon}, {R.id.menu_refresh, refreshIcon}})
            assertEquals(ContextCompat.getDrawable(activity, icon[1]).getConstantState(), menu.findItem(icon[0]).getIcon().getConstantState());
    }
}
