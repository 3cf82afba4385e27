/*
 * Signs the user in from a form that takes a username or an email plus a password. A tap on the
 * login button checks the input and collapses the button into a spinner with a transition. Only
 * when that transition ends are the credentials posted. The response then either stores the
 * account and opens the main menu in a fresh task, or opens a web view. The loading flag is shared
 * by the click handlers, the animations and the retry path, and only stopLoadingAnimation clears
 * it.
 */
package com.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.casualhookup.android.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.obvara.NoInternetEvent;
import com.syvitra.AppUserManager;
import com.utils.SharedPreferencesHelper;
import com.utils.Utils;
import com.zenmenia.network.LabelData;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Log in with a username or an email and a password. The answer is handled as the Facebook login
 * in LoginOptionsActivity handles it.
 */
public class LoginActivity extends BaseActivity {

    EditText usernameInput;
    EditText passwordInput;
    Button loginButton;
    FrameLayout buttonLayout;
    ProgressBar loadingProgress;
    TextView forgotPassword;

    /**
     * True from the tap that starts a login until stopLoadingAnimation runs. While it is set,
     * further login taps and the forgot-password link are ignored.
     */
    boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Views must be bound before setupUi attaches listeners to them.
        inflate();
        setupUi();
    }

    private void inflate() {
        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        loginButton = findViewById(R.id.login_button);
        buttonLayout = findViewById(R.id.button_layout);
        loadingProgress = findViewById(R.id.loading_indicator);
        forgotPassword = findViewById(R.id.forgot_password);
    }

    private void setupUi() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invalid input shows checkInput's popup and leaves loading false. The request
                // itself is started from the transition's end callback, not here.
                if (!checkInput() || loading) return;
                loading = true;
                startLoadingAnimation();
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    Intent intent = new Intent(getBaseContext(), ForgotPasswordActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Text with an '@' must be an email, other text a username; the password must not be empty.
     * Each failure shows its popup.
     */
    private boolean checkInput() {
        // doLogin trims the same way before sending. For example, "ab" has no '@' and fewer than 5
        // characters, so it fails the username pattern of 5 to 20 letters, digits, '-', '_' or
        // '.'. "a@b" takes the email branch and fails, because the domain needs a dot followed by
        // at least two letters.
        String username = usernameInput.getText().toString().trim();
        String message = null;
        if (username.contains("@")) {
            if (!Utils.isMatch(username, "^(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$")) {
                message = getString(R.string.enter_valid_email);
            }
        } else if (!Utils.isMatch(username, "^[a-zA-Z0-9-_.]{5,20}$")) {
            message = Utils.getErrorMessageForUsername(getBaseContext(), username);
        }
        // The password is checked only when the name passed, so at most one popup shows per tap.
        // It is not trimmed, so a password made of spaces passes.
        if (message == null && passwordInput.getText().toString().isEmpty()) {
            message = getString(R.string.login_enter_password);
        }
        if (message != null) {
            Utils.showInfoPopup(LoginActivity.this, getString(R.string.error), message, getString(R.string.ok), null);
            return false;
        }
        return true;
    }

    private void startLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        // The request starts only after the button has collapsed into the spinner.
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                loadingProgress.setVisibility(View.VISIBLE);
                doLogin();
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams lp = loginButton.getLayoutParams();
        // Setting the width to the current height turns the button into a square of its own
        // height, and the transition animates it down from full width. The text is cleared so it
        // does not overflow the smaller button.
        lp.width = lp.height;
        loginButton.setLayoutParams(lp);
        loginButton.setText("");
    }

    private void stopLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                loginButton.setText(R.string.login_button);
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams lp = loginButton.getLayoutParams();
        // This undoes startLoadingAnimation: the button goes back to full width and the spinner
        // hides at once, but the label returns only when the widening transition ends. Clearing
        // loading here lets the failure and no-internet paths accept a new tap right away.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        loginButton.setLayoutParams(lp);
        loadingProgress.setVisibility(View.GONE);
        loading = false;
    }

    private void startWebview(String url) {
        Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
        // WebViewActivity reads this same key back as its page address.
        intent.putExtra(".webviewUrlExtra", url);
        startActivity(intent);
    }

    private void doLogin() {
        Map<String, Object> params = new HashMap<>();
        // Usernames and emails are stored lowercased at sign-up; the password is sent as typed.
        params.put("username", usernameInput.getText().toString().trim().toLowerCase());
        params.put("password", passwordInput.getText().toString());
        // The push token may not exist yet. In that case the "device" field is left out of the
        // request.
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        if (pushToken != null) {
            params.put("device", pushToken);
        }
        APIRequest r = new APIRequest(Request.Method.POST, "api/v1/auth/login", params, true);
        r.run(getApplicationContext(), new TypedAPIRequestListener<BaseResponse<LabelData>>(new TypeToken<BaseResponse<LabelData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<LabelData> response) {
                // The spinner is stopped before the branch, so the button is restored whichever
                // screen opens next.
                stopLoadingAnimation();
                // Only "native" users are stored locally and sent to the main menu; all others
                // go to the web view, as in LoginOptionsActivity.
                if (response.data.getUser().getLabel().toLowerCase().equals("native")) {
                    // setProfile must run before the tracker step below, which reads the profile
                    // id back from AppUserManager and so gets the one just stored.
                    AppUserManager.getInstance().setProfile(getBaseContext(), response.data.getProfile());
                    AppUserManager.getInstance().setUser(response.data.getUser());
                    AppUserManager.getInstance().cacheUserProfile(getBaseContext());
                    SharedPreferencesHelper.saveBoolean(getBaseContext(), ".isLoggedIn", true);
                    // The swipe count is saved per profile id as the tracker's total plus one. For
                    // example, a total of 4 for profile id "x" stores 5 under the key ending in
                    // "x". With no tracker, any earlier value is left as it was.
                    if (response.data.getProfile().getTracker() != null)
                        SharedPreferencesHelper.saveInt(getBaseContext(), "..addProfileSwipeCountKey" + AppUserManager.getInstance().getProfile().getId(), response.data.getProfile().getTracker().total + 1);
                    Utils.getGlobalSettings(getApplicationContext(), 0);
                    Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes this screen and everything beneath
                    // it, so Back from the main menu cannot return to the login.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    if (response.data.getUser().meta.containsKey("mregister")) {
                        // The meta value has no fixed Java type. It is written out as JSON and
                        // read back as a map of strings so that its "auto" entry can be reached.
                        String json = new Gson().toJson(response.data.getUser().meta.get("mregister"));
                        Type type = new TypeToken<HashMap<String, String>>() {
                        }.getType();
                        HashMap<String, String> values = new Gson().fromJson(json, type);
                        if (values.containsKey("auto")) {
                            // The same address is saved as ".webviewURL" along with the logged-in
                            // flag. When the map has no "auto" key, nothing is opened or saved.
                            startWebview(values.get("auto"));
                            SharedPreferencesHelper.saveBoolean(getBaseContext(), ".isLoggedIn", true);
                            SharedPreferencesHelper.saveString(getBaseContext(), ".webviewURL", values.get("auto"));
                        }
                    } else {
                        startWebview("");
                    }
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                stopLoadingAnimation();
                // 401 and 403 mean the credentials were refused. Any other failure offers a retry.
                if (error != null && error.networkResponse != null
                        && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    // A null error, or one with no network response, takes the retry branch below.
                    Utils.showInfoPopup(LoginActivity.this, getString(R.string.error), getString(R.string.login_refused_message), getString(R.string.ok), null);
                } else {
                    Utils.showGenericServerErrorPopup(LoginActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Retry repeats the tap's path without calling checkInput. Setting
                            // loading and collapsing the button makes the transition call doLogin
                            // again with whatever the fields hold now.
                            loading = true;
                            startLoadingAnimation();
                        }
                    });
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event) {
        // This runs on the main thread because it changes views. Stopping the animation clears
        // loading, so the user can tap login again.
        Utils.showNoInternetPopup(this, getString(R.string.ok), null);
        stopLoadingAnimation();
    }
}
