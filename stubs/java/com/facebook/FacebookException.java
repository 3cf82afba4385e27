package com.facebook;

/*
 * Stand-in for the Facebook SDK's FacebookException (com.facebook), part of the Facebook sign-in
 * stand-in.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
