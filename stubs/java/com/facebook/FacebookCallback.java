package com.facebook;

/*
 * Stand-in for the Facebook SDK's FacebookCallback (com.facebook), part of the Facebook sign-in
 * stand-in: how a login answers.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
