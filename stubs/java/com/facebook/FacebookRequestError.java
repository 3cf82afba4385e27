package com.facebook;

/*
 * Stand-in for the Facebook SDK's FacebookRequestError (com.facebook), part of the Facebook
 * sign-in stand-in: why a graph request failed (GraphResponse.getError()).
 */
public class FacebookRequestError {

    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
