/*
 * Shows a forum account screen as two card lists, one with account actions and one with forum
 * actions, for the forum session picked by the ARG_MODULE_ID argument. onActivityCreated fetches
 * that session from the forum service, hides both card views and starts LoadAccountTask. The task
 * fills in missing site and user data in the background, then builds an AccountCardList and a
 * ForumCardList from the session's state and attaches them. Tapping a row starts the matching
 * forum activity, carrying the module id. The options menu can add a search view that opens the
 * search activity, and the sign-out row clears the local user before a SignOutTask ends the
 * session on the server.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.forum.BaseFragment;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.view.SimpleDraweeView;
import com.free.channel.promoter.qwiedfveiauivkwpa.R;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;
import it.gmariotti.cardslib.library.prototypes.a_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Session for moduleId, set in onActivityCreated and read by both card lists and both tasks;
     * signing out sets its user to null in place, so every later reader sees a signed-out session.
     */
    private ForumSession account;

    protected ApplicationContext appContext;
    /**
     * Read once from the arguments; passed to every service call and as ARG_MODULE_ID to every
     * activity this fragment starts.
     */
    protected long moduleId;
    /**
     * Stays null until onCreateOptionsMenu runs; onQueryTextSubmit collapses it after starting a
     * search.
     */
    protected MenuItem searchMenuItem = null;

    private SearchView searchView;
    private CardViewNative accountCardView;
    private CardViewNative forumCardView;
    /**
     * Latest load started by this fragment; the refresh item checks it so that two loads never
     * overlap.
     */
    private LoadAccountTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, and neither the refresh nor the
        // search item would appear.
        setHasOptionsMenu(true);
        // The application object must be an ApplicationContext, or this cast throws on creation.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // The match is exact and case-sensitive; any value other than "DARK" gets the light
        // layout.
        if (appContext.configManager.config.PrimaryBgColor.equals("DARK"))
            view = inflate.inflate(R.layout.forum_account_dark, null);
        else
            view = inflate.inflate(R.layout.forum_account_light, null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong returns 0 when the key is missing, so the session lookup then uses module
        // 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = appContext.forumService.getSession(moduleId);

        // Both card views are looked up on the hosting activity and hidden until the first load
        // finishes, so no empty cards flash on screen.
        accountCardView = (CardViewNative) getActivity().findViewById(R.id.card_account);
        accountCardView.setVisibility(View.GONE);

        forumCardView = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCardView.setVisibility(View.GONE);

        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //inflate menu
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);
            // The AND binds before the OR, so search is hidden when the session neither allows
            // guest search nor is signed in, or when the host is not MainActivity. For example, a
            // guest on a site without guest search inside MainActivity gets no search item.
            if (!this.account.canSearchAsGuest() && !this.account.isSignedIn() || !(getActivity() instanceof MainActivity)) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);

                // Any failure while setting up the search view is logged, and the item stays
                // visible with whatever setup it reached.
                searchView = (SearchView) searchMenuItem.getActionView();
                try {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));
                    // Searchable info comes from the hosting activity's component; without a
                    // SearchManager the view still works through the listeners set below.
                    SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                        searchView.setSearchableInfo(info);
                    }

                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                // Icons are tinted only in this branch. A contrast result of white gives white
                // icons and any other result gives black. A malformed colour string makes
                // parseColor throw, which the outer catch logs.
                if (ColorUtils.getContrastColor(Color.parseColor(appContext.configManager.config.ActionBarBgColor)) == Color.WHITE) {
                    refreshMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchMenuItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshMenuItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchMenuItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only refresh is handled here, and every item is still passed to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A tap while a load is still running is ignored, so the progress bar and cards
                // are never rebuilt by two tasks at once.
                if (loadTask == null || loadTask.status == BackgroundTask.Status.FINISHED) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 triggers a reload; the superclass still sees every result.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    /**
     * Card list for forum-wide actions (people and statistics), rebuilt from scratch by each
     * LoadAccountTask.
     */
    public final class ForumCardList extends a_2 {
        public class ForumHeaderCard extends i {
            public String avatarUrl;

            public ForumHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * Binds the header view. The avatar is hidden when avatarUrl is empty, and this list's
             * a() never sets it, so the forum header shows text only.
             */
            @Override
            public void a(View v) {
                if (v != null) {
                    SimpleDraweeView avatarView = (SimpleDraweeView) v.findViewById(R.id.card_header_ico);
                    if (avatarView != null) {
                        if (TextUtils.isEmpty(avatarUrl)) {
                            avatarView.setVisibility(View.GONE);
                        } else {
                            try {
                                // The controller is built from the parsed URL together with the
                                // view's current controller; any exception, such as from a bad
                                // URL, is logged and leaves the view unchanged.
                                avatarView.setController(com.facebook.drawee.a.a.a_2.a.b()
                                        .a(com.facebook.imagepipeline.l.b_2.a(Uri.parse(avatarUrl)).a())
                                        .a(false)
                                        .a(avatarView.getController())
                                        .c());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView mTitle = (TextView) v.findViewById(R.id.card_header_title);
                    if (mTitle != null) {

                        // A holds the text the list's a() assigned when the header was created.
                        mTitle.setText(this.A);
                        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                            mTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            mTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        private List<a_2.c_2> cards;

        public ForumCardList(Context context) {
            super(context);
        }

        /**
         * Creates the header and titles it with the forum string, using the context held in v.
         */
        @Override
        protected i a() {
            ForumHeaderCard header = new ForumHeaderCard(v);
            header.A = getString(R.string.forum);
            return header;
        }

        public class ForumItemCard extends a_2.a_3 {
            public String title;
            public String value;
            public int iconRes;
            public String action;

            public ForumItemCard(b_2 parentCard) {
                super(parentCard);

                // The listener receives the tapped card and casts it back to ForumItemCard; any
                // action other than the two below does nothing.
                a(new a_2.d_2() {
                    @Override
                    public void a(a_2.c_2 card) {
                        ForumItemCard forumItemCard = (ForumItemCard) card;

                        if (forumItemCard.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (forumItemCard.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        }
                    }
                });
            }
        }

        @Override
        protected void b() {
            this.a(false);
        }

        /**
         * Builds a new list on each call. For example, a signed-out user on a site with
         * guestCanViewPeople "1" and people enabled gets People then Statistics, while a null
         * siteConfig leaves only Statistics.
         */
        @Override
        protected List<a_2.c_2> c() {
            cards = new ArrayList<a_2.c_2>();

            // guests see people only when the site allows it
            boolean canViewPeople = !(account.siteConfig == null || account.isPeopleDisabled()
                    || (account.siteConfig.guestCanViewPeople == null || !account.siteConfig.guestCanViewPeople.equals("1"))
                    && !account.isSignedIn());
            if (canViewPeople) {
                ForumItemCard card2 = new ForumItemCard(this);
                card2.title = getString(R.string.people);
                card2.action = "PEOPLE";
                card2.iconRes = R.drawable.ic_group_grey600_48dp;
                cards.add(card2);
            }

            // Statistics has no condition, so this list always has at least one row.
            ForumItemCard card3 = new ForumItemCard(this);
            card3.title = getString(R.string.statistics);
            card3.action = "STATISTICS";
            card3.iconRes = R.drawable.ic_view_list_grey600_18dp;
            cards.add(card3);

            return cards;
        }

        /**
         * No forum card sets value, so setText(null) leaves the value column empty.
         */
        @Override
        public View a(a_2.c_2 card, View convertView) {
            TextView titleView = (TextView) convertView.findViewById(R.id.row_label);
            TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);

            ForumItemCard itemCard = (ForumItemCard) card;
            titleView.setText(itemCard.title);
            valueView.setText(itemCard.value);
            iconView.setImageResource(itemCard.iconRes);
            // Alpha 200 of 255 makes the tint slightly transparent over the icon.
            iconView.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        /**
         * Row layout follows the same exact "DARK" check as the fragment layout.
         */
        @Override
        public int d() {
            if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }
    }

    /**
     * Card list for the user's own account actions, which depend on whether the session is signed
     * in.
     */
    public final class AccountCardList extends a_2 {
        public class AccountHeaderCard extends i {
            public String avatarUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void a(View v) {
                if (v != null) {
                    SimpleDraweeView avatarView = (SimpleDraweeView) v.findViewById(R.id.card_header_ico);
                    if (avatarView != null) {
                        try {
                            // With no avatar URL, a theme-matched default avatar is loaded;
                            // otherwise the URL is loaded. Any exception from either path is only
                            // logged.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                                    avatarView.setController(com.facebook.drawee.a.a.a_2.a.b()
                                            .a(com.facebook.imagepipeline.l.b_2.a(R.drawable.default_avatar_dark).a())
                                            .a(false)
                                            .a(avatarView.getController())
                                            .c());
                                } else {
                                    avatarView.setController(com.facebook.drawee.a.a.a_2.a.b()
                                            .a(com.facebook.imagepipeline.l.b_2.a(R.drawable.default_avatar_light).a())
                                            .a(false)
                                            .a(avatarView.getController())
                                            .c());
                                }
                            } else {
                                avatarView.setController(com.facebook.drawee.a.a.a_2.a.b()
                                        .a(com.facebook.imagepipeline.l.b_2.a(Uri.parse(avatarUrl)).a())
                                        .a(false)
                                        .a(avatarView.getController())
                                        .c());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    TextView mTitle = (TextView) v.findViewById(R.id.card_header_title);
                    if (mTitle != null) {

                        mTitle.setText(this.A);
                        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                            mTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            mTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        private List<a_2.c_2> cards;

        public AccountCardList(Context context) {
            super(context);
        }

        @Override
        protected i a() {
            // The header shows the user name and avatar only when signed in with a non-empty name.
            // Otherwise it shows the generic account title with no avatar URL, which the binder
            // turns into the default avatar.
            AccountHeaderCard accountHeaderCard = new AccountHeaderCard(v);
            if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
                accountHeaderCard.A = account.user.userName;
                accountHeaderCard.avatarUrl = account.user.avatarUrl;
            } else {
                accountHeaderCard.A = getString(R.string.account);
            }

            return accountHeaderCard;
        }

        public class AccountItemCard extends a_2.a_3 {
            public String title;
            public String value;
            public int iconRes;
            public String action;

            public AccountItemCard(b_2 parentCard) {
                super(parentCard);

                // Each row's action string selects the activity to start; each one receives the
                // module id.
                a(new a_2.d_2() {
                    @Override
                    public void a(a_2.c_2 card) {
                        AccountItemCard accountItemCard = (AccountItemCard) card;
                        if (accountItemCard.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (accountItemCard.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (accountItemCard.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (accountItemCard.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (accountItemCard.action.equals("PROFILE")) {
                            // Sign-in state is checked again at tap time, because the card list
                            // may be older than a sign-out.
                            if (account.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", account.user.userName);
                                intent.putExtra("ARG_USER_ID", account.user.userId);
                                getActivity().startActivity(intent);
                            }
                        } else if (accountItemCard.action.equals("SIGNIN")) {
                            // Sign-in and sign-up are started for a result on the activity, with
                            // request codes 3 and 7.
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        } else if (accountItemCard.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (accountItemCard.action.equals("SIGNOUT")) {
                            // Nothing happens until Yes is pressed; No only dismisses the dialog.
                            new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.sign_out_prompt)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The local user and the stored credentials are cleared on the
                                    // UI thread before the background sign-out starts. A later
                                    // sync therefore finds no user and no saved credentials to
                                    // reuse.
                                    account.user = null;
                                    appContext.forumPreferences.setUserName(account, null);
                                    appContext.forumPreferences.setPassword(account, null);

                                    SignOutTask signOutTask = new SignOutTask();
                                    signOutTask.execute();

                                    // Navigation is updated right away, without waiting for the
                                    // sign-out request; only MainActivity has navigation.
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).updateNavigation();
                                    }
                                }
                            }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        @Override
        protected void b() {
            this.a(false);
        }

        /**
         * Builds the rows from the current sign-in state. A signed-out user on a site with
         * registrationEnabled "1" gets Sign in and Sign up. A signed-in user whose session
         * supports messages but not conversations gets Messages, Profile and Sign out.
         */
        @Override
        protected List<a_2.c_2> c() {
            cards = new ArrayList<a_2.c_2>();

            if (!account.isSignedIn()) {
                AccountItemCard card1 = new AccountItemCard(this);

                card1.title = getString(R.string.sign_in);
                card1.action = "SIGNIN";
                card1.iconRes = R.drawable.ic_person_grey600_18dp;
                cards.add(card1);
            }

            // Sign-up needs a loaded siteConfig whose flag is exactly "1"; a null or any other
            // value hides it.
            if (!account.isSignedIn() && account.siteConfig != null && account.siteConfig.registrationEnabled != null
                    && account.siteConfig.registrationEnabled.equals("1")) {
                AccountItemCard card2 = new AccountItemCard(this);
                card2.title = getString(R.string.sign_up);
                card2.action = "SIGNUP";
                card2.iconRes = R.drawable.ic_person_grey600_18dp;
                cards.add(card2);
            }

            // Messages and conversations each depend on their own capability check, so either,
            // both or neither row may appear.
            if (account.isSignedIn() && account.supportsMessages()) {
                AccountItemCard card3 = new AccountItemCard(this);
                card3.title = getString(R.string.messages);
                card3.action = "MESSAGE";
                card3.iconRes = R.drawable.ic_message_grey600_18dp;
                cards.add(card3);
            }

            if (account.isSignedIn() && account.supportsConversations()) {
                AccountItemCard card4 = new AccountItemCard(this);
                card4.title = getString(R.string.conversations);
                card4.action = "CONVERSATION";
                card4.iconRes = R.drawable.ic_message_grey600_18dp;
                cards.add(card4);
            }

            if (account.isSignedIn()) {
                AccountItemCard card6 = new AccountItemCard(this);
                card6.title = getString(R.string.profile);
                card6.action = "PROFILE";
                card6.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                cards.add(card6);
            }

            if (account.isSignedIn()) {
                AccountItemCard card8 = new AccountItemCard(this);
                card8.title = getString(R.string.sign_out);
                card8.action = "SIGNOUT";
                card8.iconRes = R.drawable.ic_person_grey600_18dp;
                cards.add(card8);
            }

            return cards;
        }

        /**
         * value is never assigned for account cards either, so the value column stays empty.
         */
        @Override
        public View a(a_2.c_2 card, View convertView) {
            TextView titleView = (TextView) convertView.findViewById(R.id.row_label);
            TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);

            AccountItemCard itemCard = (AccountItemCard) card;
            titleView.setText(itemCard.title);
            valueView.setText(itemCard.value);
            iconView.setImageResource(itemCard.iconRes);
            iconView.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        @Override
        public int d() {
            if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }
    }

    /**
     * Signs out on the server in the background; local state has already been cleared by the
     * dialog handler.
     */
    private final class SignOutTask extends BackgroundTask {
        private boolean success;

        @Override
        protected void onPostExecute(Object result) {
            try {
                // Returns early when the fragment is detached; otherwise there is nothing to do
                // after sign-out.
                if (!isAdded())
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground() {
            // The session token and cookie are cleared after the call whatever signOut returns, so
            // the service keeps no session afterwards.
            success = appContext.forumService.signOut(moduleId);
            appContext.forumService.sessionToken = null;
            appContext.forumService.sessionCookie = null;

            return null;
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Fills in missing site or user data off the UI thread, then rebuilds both card lists from the
     * session.
     */
    private final class LoadAccountTask extends BackgroundTask {
        @Override
        protected void onPostExecute(Object result) {
            // The fragment may be detached by the time the background work ends; building cards
            // then would call getString and findViewById on a fragment without an activity. The
            // result of syncAccount is not read, so cards are always rebuilt from whatever the
            // session now holds.
            if (isAdded()) {
                AccountCardList accountCardList = new AccountCardList(appContext);
                accountCardList.w();

                // The first load attaches each list with setCard, and later loads pass the new
                // list to the view's a method instead.
                if (accountCardView.getCard() == null) {
                    accountCardView.setCard(accountCardList);
                } else {
                    accountCardView.a(accountCardList);
                }

                accountCardView.setVisibility(View.VISIBLE);

                ForumCardList forumCardList = new ForumCardList(appContext);
                forumCardList.w();

                if (forumCardView.getCard() == null) {
                    forumCardView.setCard(forumCardList);
                } else {
                    forumCardView.a(forumCardList);
                }

                forumCardView.setVisibility(View.VISIBLE);

                try {
                    // The progress bar fades out, and the listener sets it to GONE when the
                    // animation ends so it no longer takes up layout space.
                    if (getView() != null) {
                        ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                        animation.setAnimationListener(new ProgressBarAnimationListener(pb));
                        pb.startAnimation(animation);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }

        /**
         * Shows the progress bar before the work starts; if the view is not there yet, the
         * resulting exception is logged.
         */
        @Override
        protected void onPreExecute() {
            try {
                ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
                pb.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected Object doInBackground() {
            return this.syncAccount();
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Loads the site config only if it is missing. If there is no user, it signs in with the
         * stored credentials only when the service has no active session, then loads the user. It
         * returns true only when no step throws; any exception is logged and yields false.
         */
        private Boolean syncAccount() {
            boolean success = false;
            try {
                // ensure site & account info loaded
                if (account.siteConfig == null) {
                    appContext.forumService.loadSiteConfig(moduleId);
                }

                if (account.user == null) {
                    // sign in user
                    if (!appContext.forumService.hasActiveSession()) {
                        String username = appContext.forumPreferences.getUserName(account);
                        String password = appContext.forumPreferences.getPassword(account);

                        appContext.forumService.signIn(username, password);
                    }

                    appContext.forumService.loadUser(moduleId);
                }

                success = true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return success;
        }
    }

    /**
     * Hides the given progress bar once its fade-out animation completes.
     */
    final class ProgressBarAnimationListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressBarAnimationListener(ProgressBar pb) {
            progressBar = pb;
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Opens the search activity with the query and module id, then collapses the search item.
     * Returning true tells SearchView the query was handled, so its default searchable launch is
     * skipped.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);
        searchMenuItem.collapseActionView();

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to SearchView's default handling.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView carry out its default close behaviour.
        return false;
    }
}
