package com.facebook;

/*
 * Stand-in for the Facebook SDK's FacebookAuthorizationException (com.facebook), part of the
 * Facebook sign-in stand-in: a login refused, which the stand-in never makes.
 */
public class FacebookAuthorizationException extends FacebookException {
}
