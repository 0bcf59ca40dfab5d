/*
 * Keeps one ForumSession per module id and fills it from the forum server. loadSiteConfig stores
 * the site flags, signIn obtains a token and cookie, and loadUser uses them to fetch the user. The
 * token and cookie live on the service rather than on a session, so all modules share one sign-in.
 * Every request goes through send(), which attaches both when present, and read() parses the JSON
 * answers. All calls block on the network and cannot run on Android's main thread.
 */
package com.wellaren.service;

import com.wellaren.data.forum.ForumSession;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Talks to the forum server over HTTP. Sign-in gives a session token and cookie that every later
 * request carries.
 */
public class ForumService {
    /**
     * Set only by a successful signIn. Nothing in this class clears it, so sign-out callers must
     * reset it themselves.
     */
    public String sessionToken;
    public String sessionCookie;

    private final String serverUrl;
    /**
     * Sessions are created on demand and never removed.
     */
    private final Map<Long, ForumSession> sessions = new HashMap<>();

    public ForumService(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Synchronized so that two threads asking for a new id still share one instance. Every later
     * call for the same id returns that instance.
     */
    public synchronized ForumSession getSession(long moduleId) {
        ForumSession session = sessions.get(moduleId);
        if (session == null) {
            session = new ForumSession(moduleId);
            sessions.put(moduleId, session);
        }
        return session;
    }

    public boolean hasActiveSession() {
        return sessionToken != null;
    }

    /**
     * The request is the same "/site" for every module. The id only decides which session receives
     * the result.
     */
    public void loadSiteConfig(long moduleId) throws IOException, JSONException {
        // For a status of 400 or above, getInputStream throws IOException, and siteConfig keeps
        // its previous value.
        JSONObject json = read(send("GET", "/site", null));
        ForumSession.SiteConfig siteConfig = new ForumSession.SiteConfig();
        // Absent keys give null, which the ForumSession flags read as off.
        siteConfig.registrationEnabled = json.optString("registrationEnabled", null);
        siteConfig.guestCanViewPeople = json.optString("guestCanViewPeople", null);
        siteConfig.guestCanSearch = json.optString("guestCanSearch", null);
        siteConfig.peopleDisabled = json.optString("peopleDisabled", null);
        siteConfig.messagesEnabled = json.optString("messagesEnabled", null);
        siteConfig.conversationsEnabled = json.optString("conversationsEnabled", null);
        getSession(moduleId).siteConfig = siteConfig;
    }

    /** Sends nothing without both a user name and a password. */
    public boolean signIn(String username, String password) throws IOException, JSONException {
        // Empty or null credentials return false before any request is sent.
        if (username == null || username.isEmpty() || password == null || password.isEmpty())
            return false;
        // The form is URL-encoded, so "queen of hearts" is sent as "queen+of+hearts".
        HttpURLConnection connection = send("POST", "/signin", "username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
        // A rejected sign-in returns false and leaves the token and cookie from any earlier
        // sign-in untouched.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            return false;
        String cookie = connection.getHeaderField("Set-Cookie");
        // getString throws if the answer has no token. Because this happens before the cookie
        // line, neither field changes in that case.
        sessionToken = read(connection).getString("token");
        // Keeps only the part before the first ';', so "sid=abc; Path=/" becomes "sid=abc".
        sessionCookie = cookie == null ? null : cookie.split(";")[0];
        return true;
    }

    public void loadUser(long moduleId) throws IOException, JSONException {
        ForumSession session = getSession(moduleId);
        // The user is cleared first, so every early return and every failure below leaves the
        // session signed out.
        session.user = null;
        if (!hasActiveSession())
            return;
        HttpURLConnection connection = send("GET", "/user", null);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            return;
        JSONObject json = read(connection);
        ForumSession.User user = new ForumSession.User();
        // A missing userName or userId throws, and the user stays null.
        user.userName = json.getString("userName");
        user.userId = json.getLong("userId");
        user.avatarUrl = json.optString("avatarUrl", null);
        session.user = user;
    }

    /** Returns whether the server ended the session; failures are logged, not thrown. */
    public boolean signOut(long moduleId) {
        try {
            // A non-null empty form makes this a POST with an empty body. The token and cookie are
            // left as they were.
            return send("POST", "/signout", "").getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    private HttpURLConnection send(String method, String path, String form) throws IOException {
        // Nothing is sent until the body is written or the response code is read.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        connection.setRequestMethod(method);
        if (sessionToken != null)
            connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
        if (sessionCookie != null)
            connection.setRequestProperty("Cookie", sessionCookie);
        // A null form means no body, which is how GET requests are made.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        return connection;
    }

    private static JSONObject read(HttpURLConnection connection) throws IOException, JSONException {
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes Scanner return the whole stream as one token. An empty body
            // makes next() throw NoSuchElementException.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }
}
