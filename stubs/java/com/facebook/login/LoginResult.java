package com.facebook.login;

/*
 * Stand-in for the Facebook SDK's LoginResult (com.facebook.login), part of the Facebook sign-in
 * stand-in: the access token a login gave.
 */

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
