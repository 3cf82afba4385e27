package com.facebook;

/*
 * Stand-in for the Facebook SDK's AccessToken (com.facebook), part of the Facebook sign-in
 * stand-in; it reaches no Facebook server. LoginManager makes the token: its value is the system
 * property facebook.token (default local-facebook-token) and it holds the permissions asked for.
 * The current token lives as long as the process.
 */

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Collection<String> permissions) {
        this.token = token;
        this.permissions = new HashSet<>(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
