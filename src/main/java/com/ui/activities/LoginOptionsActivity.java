/*
 * Runs a login options screen. onCreate asks parseDeeplink first and shows the layout only when
 * that fails or no profile is stored; it then either resumes a saved session (push token plus
 * getMyProfile) or fetches an auth token through showLoginOptions before the buttons are wired.
 * The Facebook path is a chain of callbacks: button click, shrink animation, Facebook login, Graph
 * "me" request, then doFacebookLogin against the backend, which routes to the main menu, a web
 * view or GenderActivity. The facebookLoading flag and the shared profile field carry state across
 * those asynchronous steps.
 */
package com.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.casualhookup.android.R;
import com.crashlytics.android.Crashlytics;
import com.zenmenia.Profile;
import com.zenmenia.ProfileImage;
import com.zenmenia.network.LabelData;
import com.zenmenia.network.MeData;
import com.obvara.NoInternetEvent;
import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookHelper;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvitra.AppUserManager;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.utils.DetectConnection;
import com.utils.SharedPreferencesHelper;
import com.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginOptionsActivity extends BaseActivity {

    /**
     * Filled piecemeal from the Facebook Graph response and handed to GenderActivity when the
     * backend answers 403, so it must live as an instance field shared between the callbacks.
     */
    Profile profile = new Profile();
    Button facebookLogin, signup;
    View loginLayout;
    FrameLayout buttonLayout;
    ProgressBar loadingProgress;
    /**
     * True from the Facebook button click until that flow ends; while set, further Facebook clicks
     * are ignored and the sign-up and login buttons do nothing. Each Facebook or backend outcome
     * clears it together with stopLoadingAnimation.
     */
    boolean facebookLoading = false;
    View login;

    @Override
    protected void onLeaveThisActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is registered with Fabric before any other setup in this method.
        Fabric.with(this, new Crashlytics());
        initialize();

        // parse deeplink
        boolean needLogin = !parseDeeplink();

        // show the login screen unless the deeplink was handled for a known profile
        if (needLogin || AppUserManager.getInstance().getProfile() == null) {
            // The layout is set only in this branch; when the deep link was handled and a profile
            // is stored, no layout is set and nothing else happens here.
            setContentView(R.layout.activity_login_options);
            // The ".isLoggedIn" flag is saved by doFacebookLogin on an earlier login, so the token
            // call and buttons are skipped; getMyProfile decides where to go, and the return skips
            // the connection check.
            if (SharedPreferencesHelper.getSavedBoolean(getBaseContext(), ".isLoggedIn", false)) {
                sendPushToken();
                getMyProfile();
                return;
            }

            // Offline devices get a retry popup that keeps reappearing until a connection exists,
            // then the options flow runs.
            if (DetectConnection.checkInternetConnection(getBaseContext())) {
                showLoginOptions();
            } else {
                showNoConnection();
            }
        }
    }

    /**
     * Shows login options. Executes a token call first and shows the options once it succeeds.
     */
    private void showLoginOptions() {
        // The token request sends the API secret and the device's ANDROID_ID as "hash"; inflate
        // and setupUi run only after it succeeds, so the buttons stay unwired until then. A
        // failure shows a popup whose click calls this method again, with no retry limit.
        Map<String, Object> params = new HashMap<>();
        params.put("secret", getString(R.string.api_secret));
        params.put("hash", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        APIRequest apiRequest = new APIRequest(Request.Method.POST, "api/v1/auth/token", params, false);
        apiRequest.run(getBaseContext(), new APIRequestListener() {
            @Override
            public void onSuccess(String o) {
                inflate();
                setupUi();
            }

            @Override
            public void onFailed(VolleyError error) {
                Utils.showGenericServerErrorPopup(LoginOptionsActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showLoginOptions();
                    }
                });
            }
        });
    }

    /**
     * Shows a retry popup while there is no internet connection
     */
    private void showNoConnection() {
        Utils.showNoInternetPopup(this, getString(R.string.try_again), new Utils.NoInternetRetryListener() {
            @Override
            public void onRetry() {
                // The connection is checked again on each retry; a still-offline device gets
                // another popup, so this repeats until online.
                if (!DetectConnection.checkInternetConnection(getApplicationContext())) {
                    showNoConnection();
                } else
                    showLoginOptions();
            }
        });
    }

    /**
     * Set up push token for cloud messaging
     */
    private void sendPushToken() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Fire-and-forget: the token is sent as returned and both listener callbacks are empty, so
        // a failed upload goes unnoticed here.
        Log.d("PUSH TOKEN DEBUG", "Refreshed token: " + refreshedToken);
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("token", refreshedToken);
        APIRequest r = new APIRequest(Request.Method.PUT, "api/v1/me/device", p, true);
        r.run(getBaseContext(), new APIRequestListener() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onFailed(VolleyError error) {

            }
        });
    }

    /**
     * Let's pull your profile!
     */
    private void getMyProfile() {
        Map<String, Object> params = new HashMap<>();
        // Asks the backend to include the related user, avatar, images and zone with the profile;
        // the label check below reads the included user.
        String[] with = {"user", "avatar", "images", "zone"};
        params.put("with", with);
        APIRequest r = new APIRequest(Request.Method.GET, "api/v1/me/profile", params, true);
        r.run(getBaseContext(), new TypedAPIRequestListener<BaseResponse<MeData>>(new TypeToken<BaseResponse<MeData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<MeData> response) {
                // ok now go to the main screen
                if (response.data.profile != null) {
                    // Only users labelled "native", in any letter case, get a local profile and
                    // the main menu; any other label opens the web view with the URL
                    // doFacebookLogin saved, or "" if none was saved.
                    if (response.data.profile.getUser().getLabel().toLowerCase().equals("native")) {
                        Profile myProfile = new Profile(response.data.profile);
                        for (ProfileImage image : myProfile.getImages()) {
                            // Strips every backslash from each image URL, so an escaped slash
                            // written as \/ becomes a plain /.
                            image.setUrl(image.getUrl().replace("\\", ""));
                        }
                        // Profile, user and cache are stored before the deep link is parsed again,
                        // so a link handled now sees the stored profile.
                        AppUserManager.getInstance().setProfile(getBaseContext(), myProfile);
                        AppUserManager.getInstance().setUser(response.data.profile.getUser());
                        AppUserManager.getInstance().cacheUserProfile(getBaseContext());
                        // A deep link that parses here replaces the plain main menu launch; the
                        // flags clear the task so back does not return to this screen.
                        if (!parseDeeplink()) {
                            Intent i = new Intent(getBaseContext(), MainMenuActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        }

                    } else {
                        String webViewUrl = SharedPreferencesHelper.getSavedString(getBaseContext(), ".webviewURL", "");
                        startWebview(webViewUrl);
                    }
                    // Runs for both label outcomes but not when the profile is missing.
                    Utils.getGlobalSettings(getApplicationContext(), 0);
                } else {
                    // A null profile falls back to the options flow, which requests a fresh token.
                    showLoginOptions();
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                // 401 and 404 are treated as an expired session: the user is told and sent to the
                // options flow. Any other failure, including one with no network response, offers
                // a retry of this profile request.
                if (error != null && error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 404)) {
                    Utils.showInfoPopup(LoginOptionsActivity.this, getString(R.string.session_timed_out), getString(R.string.login_again), getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    showLoginOptions();
                                }
                            });
                } else {
                    Utils.showGenericServerErrorPopup(LoginOptionsActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getMyProfile();
                        }
                    });
                }
            }
        });
    }

    /**
     * Must run after setContentView in onCreate and before setupUi and the animation methods,
     * which dereference these fields.
     */
    private void inflate() {
        loginLayout = findViewById(R.id.login_options_layout);
        facebookLogin = findViewById(R.id.facebook_login);
        buttonLayout = findViewById(R.id.button_layout);
        loadingProgress = findViewById(R.id.loading_indicator);
        signup = findViewById(R.id.signup);
        login = findViewById(R.id.login);
    }

    private void setupUi() {
        // The options layout becomes visible only here, after the token call succeeded.
        loginLayout.setVisibility(View.VISIBLE);
        facebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first click starts the flow; the flag stays true until a Facebook or
                // backend outcome clears it.
                if (!facebookLoading) {
                    facebookLoading = true;
                    startLoadingAnimation();
                }
            }
        });

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up and the other login screen are blocked while a Facebook login is in
                // progress.
                if (!facebookLoading) {
                    Intent intent = new Intent(getBaseContext(), GenderActivity.class);
                    startActivity(intent);
                }
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!facebookLoading) {
                    Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * WebViewActivity receives the URL under ".webviewUrlExtra"; callers pass an empty string when
     * no URL is known.
     */
    private void startWebview(final String url) {
        Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
        intent.putExtra(".webviewUrlExtra", url);
        startActivity(intent);
    }

    /**
     * Runs a Graph "me" request with the access token from the Facebook login, copies the answer
     * into the shared profile and then starts the backend login.
     */
    public void requestFacebookProfile(final LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // On a Graph error the button is restored and the flag cleared, and no
                        // backend login is attempted.
                        if (response.getError() != null) {
                            // handle error
                            Log.d("FACEBOOK LOGIN", "FB LOGIN ERROR: " + response.getError().getErrorMessage());
                            stopLoadingAnimation();
                            facebookLoading = false;
                        } else {
                            // get values
                            try {
                                // Email, gender and birthday are copied only when present;
                                // first_name and id use get, which throws JSONException when
                                // missing and ends the copying early.
                                if (response.getJSONObject().has("email"))
                                    profile.setEmail(response.getJSONObject().get("email").toString());
                                profile.setName(response.getJSONObject().get("first_name").toString());
                                if (response.getJSONObject().has("gender"))
                                    profile.setGender(response.getJSONObject().get("gender").toString());
                                String userId = response.getJSONObject().get("id").toString();

                                String facebookToken = loginResult.getAccessToken().getToken();
                                profile.setFacebookToken(facebookToken);
                                if (response.getJSONObject().has("birthday")) {
                                    String birthDay = response.getJSONObject().get("birthday").toString();
                                    // The profile stores an age string computed from the birthday,
                                    // or "" when it does not parse.
                                    String age = getAgeFromBirthday(birthDay);
                                    profile.setAge(age);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // do login
                            String facebookID = object.optString("id");
                            // The backend login uses the Facebook token stored on the shared
                            // profile above.
                            doFacebookLogin(profile.getFacebookToken());
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Selects which user fields the Graph API returns for this request.
        parameters.putString("fields", "id, first_name, last_name, email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Request profile details from Facebook and log in
     */
    private void startFacebookConnect() {
        // Requests the public_profile and email permissions; the result comes back through
        // onActivityResult, which forwards it to FacebookHelper's callback manager.
        FacebookHelper.getInstance().login(LoginOptionsActivity.this, Arrays.asList("public_profile", "email"), new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                requestFacebookProfile(loginResult);
            }

            @Override
            public void onCancel() {
                stopLoadingAnimation();
                facebookLoading = false;
            }

            @Override
            public void onError(FacebookException error) {
                // An authorization error while an access token is current logs out of the Facebook
                // SDK, so the next attempt starts without that token.
                if (error instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                }
                stopLoadingAnimation();
                facebookLoading = false;
            }
        });
    }

    /**
     * Exchanges the Facebook token at the backend login endpoint, attaching the push token as
     * "device" only when one exists.
     */
    private void doFacebookLogin(String facebookToken) {
        Map<String, Object> params = new HashMap<>();
        params.put("facebook", facebookToken);
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        if (pushToken != null) {
            params.put("device", pushToken);
        }
        APIRequest r = new APIRequest(Request.Method.POST, "api/v1/auth/login", params, true);
        r.run(getApplicationContext(), new TypedAPIRequestListener<BaseResponse<LabelData>>(new TypeToken<BaseResponse<LabelData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<LabelData> response) {
                // "native" users, in any letter case, are stored locally, marked logged in and
                // sent to the main menu with a cleared task.
                if (response.data.getUser().getLabel().toLowerCase().equals("native")) {
                    AppUserManager.getInstance().setProfile(getBaseContext(), response.data.getProfile());
                    AppUserManager.getInstance().setUser(response.data.getUser());
                    AppUserManager.getInstance().cacheUserProfile(getBaseContext());
                    SharedPreferencesHelper.saveBoolean(getBaseContext(), ".isLoggedIn", true);
                    // The swipe counter key ends with the just stored profile's id and gets one
                    // more than the tracker total, so a total of 4 saves 5.
                    if (response.data.getProfile().getTracker() != null)
                        SharedPreferencesHelper.saveInt(getBaseContext(), "..addProfileSwipeCountKey" + AppUserManager.getInstance().getProfile().getId(), response.data.getProfile().getTracker().total + 1);
                    Utils.getGlobalSettings(getApplicationContext(), 0);
                    SharedPreferencesHelper.saveBoolean(getBaseContext(), ".isLoggedIn", true);
                    Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    // Non-native users: the "mregister" meta entry is round-tripped through Gson
                    // into a string map; an "auto" URL opens the web view and is saved with the
                    // logged-in flag, so a later launch's getMyProfile reopens it. Without
                    // "mregister" the web view opens with an empty URL; with "mregister" but no
                    // "auto" nothing is launched.
                    if (response.data.getUser().meta.containsKey("mregister")) {
                        String json = new Gson().toJson(response.data.getUser().meta.get("mregister"));
                        Type type = new TypeToken<HashMap<String, String>>() {
                        }.getType();
                        HashMap<String, String> values = new Gson().fromJson(json, type);
                        if (values.containsKey("auto")) {
                            startWebview(values.get("auto"));
                            SharedPreferencesHelper.saveBoolean(getBaseContext(), ".isLoggedIn", true);
                            SharedPreferencesHelper.saveString(getBaseContext(), ".webviewURL", values.get("auto"));
                        }
                    } else {
                        startWebview("");
                    }
                }
                // Reached for every label, so the button is restored and the flag cleared even
                // after navigating away.
                stopLoadingAnimation();
                facebookLoading = false;
            }

            @Override
            public void onFailed(VolleyError error) {
                // 403 is read as no account for this Facebook user, so sign-up starts at
                // GenderActivity with the Facebook details gathered so far; other failures only
                // reset the button.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 403) { // account not created
                    Intent intent = new Intent(getBaseContext(), GenderActivity.class);
                    intent.putExtra(".myUserProfileExtra", profile);
                    startActivity(intent);
                }
                stopLoadingAnimation();
                facebookLoading = false;
            }
        });
    }

    // Returns age from a birthday in the form of : "12/31/2014"
    private String getAgeFromBirthday(String birthDateString) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");

        try {
            Date date = format.parse(birthDateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            Calendar today = Calendar.getInstance();
            today.setTime(new Date());

            // Year difference, minus one when the birthday has not come yet this year, compared by
            // month then day. Born in November of year Y and checked in June of Y+30: 30, November
            // is after June, so 29. Born on the 20th of the current month and checked on the 15th:
            // same month, later day, so also minus one.
            int diff = today.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
            if (cal.get(Calendar.MONTH) > today.get(Calendar.MONTH) ||
                    (cal.get(Calendar.MONTH) == today.get(Calendar.MONTH) && cal.get(Calendar.DATE) > today.get(Calendar.DATE))) {
                diff--;
            }
            return String.valueOf(diff);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparsable birthday yields "" instead of an age.
            return "";
        }
    }

    /**
     * Reverses startLoadingAnimation: the button animates back to full width, the spinner hides at
     * once, and the Facebook label returns only after the transition ends.
     */
    private void stopLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                facebookLogin.setText(R.string.facebook);
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams lp = facebookLogin.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        facebookLogin.setLayoutParams(lp);
        loadingProgress.setVisibility(View.GONE);

    }

    /**
     * Inside a delayed transition the button's width takes its height value and its label is
     * cleared; only when the transition ends does the spinner appear and the Facebook login start,
     * so the login waits for the animation to finish.
     */
    private void startLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                loadingProgress.setVisibility(View.VISIBLE);
                startFacebookConnect();
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams lp = facebookLogin.getLayoutParams();
        lp.width = lp.height;
        facebookLogin.setLayoutParams(lp);
        facebookLogin.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Feeds activity results to FacebookHelper's callback manager so the login started in
        // startFacebookConnect can reach its callback.
        FacebookHelper.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * EventBus delivers NoInternetEvent on the main thread; this popup has only an OK button and
     * no retry action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event) {
        Utils.showNoInternetPopup(this, getString(R.string.ok), null);
    }

    @Override
    protected void onUrlParsed(String receiverId, String url, String type, String paramKey, String paramValue) {
        // With a stored profile the link goes to the main menu on a cleared task; url and type are
        // added only when receiverId equals the stored profile's id, otherwise the menu opens
        // without them. Without a stored profile nothing happens here.
        if (AppUserManager.getInstance().getProfile() != null) {
            // if we are logged in, this activity shouldnt be shown, so we just go to the main menu:
            Intent intent = new Intent(this, MainMenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (AppUserManager.getInstance().getProfile().getId().equals(receiverId)) {
                intent.putExtra("url", url);
                intent.putExtra("type", type);
            }
            startActivity(intent);
        }
    }
}
