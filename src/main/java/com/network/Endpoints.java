/*
 * Relative endpoint paths. APIRequest appends them to the base_url resource unless a request is
 * marked absolute, and the photo uploader appends PROFILE_IMAGES_ENDPOINT plus an optional image
 * id.
 */
package com.network;

public class Endpoints {
    public static final String SIGNUP_ENDPOINT = "api/v1/auth/signup";
    public static final String CHECK_ENDPOINT = "api/v1/auth/check";
    public static final String TOKEN_ENDPOINT = "api/v1/auth/token";
    public static final String ME_ENDPOINT = "api/v1/me";
    public static final String ME_PROFILE_ENDPOINT = "api/v1/me/profile";
    public static final String DEVICE_ENDPOINT = "api/v1/me/device";
    public static final String PROFILE_IMAGES_ENDPOINT = "api/v1/me/profile/images";
    public static final String PROFILE_AVATAR_ENDPOINT = "api/v1/me/profile/avatar";
    public static final String LOCATION_ENDPOINT = "api/v1/me/profile/location";
    public static final String PROFILE_RELATIONS_ENDPOINT = "api/v1/me/profile/relations";
    public static final String CHANGE_PASSWORD_ENDPOINT = "api/v1/me/password";
    public static final String LOGIN_ENDPOINT = "api/v1/auth/login";
    public static final String LOGOUT_ENDPOINT = "api/v1/auth/logout";
    /**
     * Contains a %s placeholder for the profile id, which must be substituted before the path is
     * given to APIRequest.
     */
    public static final String PUSH_ENDPOINT = "api/v1/profiles/%s/push";
    public static final String PASSWORD_RESET_ENDPOINT = "api/v1/auth/reset";

    public static final String SETTINGS_ENDPOINT = "api/v1/app/settings";
    public static final String PROFILES_ENDPOINT = "api/v1/profiles";
    public static final String LABEL_ENDPOINT = "api/v1/auth/label";

}
