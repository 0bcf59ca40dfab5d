/*
 * Holds what has been loaded for one module. ForumService creates the session and sets its fields,
 * and the flag methods read them. Each flag method is false until siteConfig is loaded.
 */
package com.wellaren.data.forum;

/**
 * One forum module's state: the site config and the signed-in user, each null until loaded.
 */
public class ForumSession {
    /**
     * Also selects the stored credentials in ForumPreferences.
     */
    public final long moduleId;
    public SiteConfig siteConfig;
    public User user;

    public ForumSession(long moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Signed in means a user has been loaded, not merely that a token exists.
     */
    public boolean isSignedIn() {
        return user != null;
    }

    public boolean canSearchAsGuest() {
        // Only the exact string "1" counts as on. A null siteConfig, a null field, "0" or "yes"
        // all give false.
        return siteConfig != null && "1".equals(siteConfig.guestCanSearch);
    }

    public boolean isPeopleDisabled() {
        return siteConfig != null && "1".equals(siteConfig.peopleDisabled);
    }

    public boolean supportsMessages() {
        return siteConfig != null && "1".equals(siteConfig.messagesEnabled);
    }

    public boolean supportsConversations() {
        return siteConfig != null && "1".equals(siteConfig.conversationsEnabled);
    }

    /** The site's settings as the server sends them: "1" means yes. */
    public static class SiteConfig {
        public String registrationEnabled;
        public String guestCanViewPeople;
        public String guestCanSearch;
        public String peopleDisabled;
        public String messagesEnabled;
        public String conversationsEnabled;
    }

    public static class User {
        public String userName;
        public long userId;
        public String avatarUrl;
    }
}
