package com.facebook;

/*
 * Stand-in for the Facebook SDK's FacebookException (com.facebook), part of the Facebook sign-in
 * stand-in. Its login never fails, so none is made; the app only names the type.
 */
public class FacebookException extends RuntimeException {
}
