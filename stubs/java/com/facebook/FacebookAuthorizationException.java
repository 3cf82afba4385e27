package com.facebook;

/*
 * Stand-in for the Facebook SDK's FacebookAuthorizationException (com.facebook), part of the
 * Facebook sign-in stand-in: a login refused.
 */
public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
