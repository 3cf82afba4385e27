/*
 * Finishes sign-up by collecting a username and password for a profile handed over in the intent,
 * then registering it with the server. Tapping continue validates both fields, collapses the
 * button into a spinner with a transition, and only when that transition ends posts a
 * username-availability check; a successful check chains straight into the signup request. The
 * shared loading flag blocks further taps until stopLoadingAnimation clears it, which happens
 * after signup succeeds, when either request fails, or on a no-internet event. A successful signup
 * either stores the user and opens the main menu, or opens a web view from a server-supplied URL.
 */
package com.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.analytics.AnalyticsWrapper;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.casualhookup.android.R;
import com.zenmenia.Profile;
import com.zenmenia.network.ErrorData;
import com.zenmenia.network.LabelData;
import com.obvara.NoInternetEvent;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.syvitra.AppUserManager;
import com.syvitra.GlobalDataManager;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.utils.SharedPreferencesHelper;
import com.utils.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NUPActivity extends BaseActivity {

	AppCompatEditText usernameInput;
	AppCompatEditText passwordInput;
    FrameLayout buttonLayout;

    Button continueButton;
    ProgressBar loadingProgress;

    /**
     * Set in the click handler and cleared only by stopLoadingAnimation, so a second tap during
     * the collapse animation or either request is ignored.
     */
    Boolean loading  = false;

    TextView messageView;
    TextView tosText;

    /**
     * Replaced in onCreate by the intent's profile; later steps read its email, age, name,
     * orientation and facebook token and write the chosen username into it.
     */
    Profile profile = new Profile();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// setupUi needs this profile's email to contain "@": indexOf would return -1 otherwise and
		// substring would throw.
		profile = (Profile)getIntent().getSerializableExtra(".myUserProfileExtra");

		setContentView(R.layout.activity_register_username);
	
		// Views must be looked up after setContentView and before setupUi, which uses every field
		// set here.
		inflate();
		setupUi();
	}
	
	private void inflate(){

        messageView = findViewById(R.id.message_view);

		usernameInput = findViewById(R.id.username);
		passwordInput = findViewById(R.id.password);

		continueButton = findViewById(R.id.continue_button);

        buttonLayout = findViewById(R.id.button_layout);
        loadingProgress = findViewById(R.id.loading_indicator);

        tosText = findViewById(R.id.tos_text);
	}
	
	private void setupUi(){

        // Suggests a username from the email's local part plus the age, e.g. local part "sam" and
        // age 27 give "sam27".
        usernameInput.setText(profile.getEmail().substring( 0, profile.getEmail().indexOf("@") )+profile.getAge());
		
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // checkInput already shows its own error message, so a failed check just returns.
                if (!checkInput() || loading) return;
                loading = true;
                // Stored trimmed here; both requests later send it lower-cased.
                profile.setUsername(usernameInput.getText().toString().trim());
                // The network request is started from the transition's end callback, not here.
                startLoadingAnimation();
			}
		});

        // The two-argument Html.fromHtml exists from API 24; older releases use the
        // single-argument form. The URL string is formatted into the message before parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tosText.setText(Html.fromHtml(String.format(getString(R.string.tos_message), getString(R.string.tos_url)),Html.FROM_HTML_MODE_LEGACY));
        } else {
            tosText.setText(Html.fromHtml(String.format(getString(R.string.tos_message), getString(R.string.tos_url))));
        }

        // A tap anywhere on the text opens the in-app terms screen rather than following the link
        // inside the formatted HTML.
        tosText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent  = new Intent(getBaseContext(), TOSActivity.class);
                startActivity(browserIntent );
            }
        });

	}

    /**
     * The username field's window token is used to close the soft keyboard for the whole window.
     */
    private void hideKeyboard(){
        if (usernameInput != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
        }
    }

	/**
	 * Runs only on a "native" signup: logs the event, marks the user logged in, requests global
	 * settings and opens the main menu.
	 */
	private void advance(){

        AnalyticsWrapper.sendEvent("BOARDING::UsernamePassword::SignUp", "BOARDING::UsernamePassword::SignUp", null);

        hideKeyboard();
        SharedPreferencesHelper.saveBoolean(getBaseContext(), ".isLoggedIn", true);

        Utils.getGlobalSettings(getApplicationContext(), 0);
        Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
        // CLEAR_TASK with NEW_TASK finishes every activity in the task, so back from the main menu
        // cannot return to sign-up.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
	}

    private void startWebview(String url){
        Intent newIntent = new Intent(getBaseContext(), WebViewActivity.class);
        newIntent.putExtra(".webviewUrlExtra", url);
        startActivity(newIntent);
    }

    /**
     * beginDelayedTransition records the current layout, so the width and text changes below are
     * animated; the listener starts the username check once the button has finished shrinking.
     */
    private void startLoadingAnimation(){

        AutoTransition trans = new AutoTransition();
        trans.addListener(new TransitionListenerAdapter(){
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {

                loadingProgress.setVisibility(View.VISIBLE);

                runUsernameCheckRequest();
            }
        });

        TransitionManager.beginDelayedTransition(buttonLayout, trans);

        ViewGroup.LayoutParams params = continueButton.getLayoutParams();
        // Width set to height makes the button square, e.g. a 48-pixel-high button becomes 48 by
        // 48, leaving room for the spinner.
        params.width = params.height;
        continueButton.setLayoutParams(params);

        // Text is cleared so the label does not spill out of the square button.
        continueButton.setText("");
    }

    /**
     * Reverses startLoadingAnimation: the button widens back to full width, and the label returns
     * only when that transition ends.
     */
    private void stopLoadingAnimation(){

        AutoTransition trans = new AutoTransition();
        trans.addListener(new TransitionListenerAdapter(){
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {

                continueButton.setText(R.string.signup);

            }
        });

        TransitionManager.beginDelayedTransition(buttonLayout, trans);

        ViewGroup.LayoutParams params = continueButton.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        continueButton.setLayoutParams(params);

        // The spinner hides at once instead of waiting for the button to widen.
        loadingProgress.setVisibility(View.GONE);

        // Cleared immediately so the user can retry while the button is still animating.
        loading = false;
    }

    /**
     * Posts the lower-cased username; any success response moves on to signup without reading its
     * body.
     */
    private void runUsernameCheckRequest(){
        Map<String, Object> params = new HashMap<>();
        params.put("username", profile.getUsername().toLowerCase());

        APIRequest request = new APIRequest(Request.Method.POST, "api/v1/auth/check", params, true);
        request.run(getApplicationContext(), new TypedAPIRequestListener<BaseResponse<LabelData>>(new TypeToken<BaseResponse<LabelData>>() {}) {
            @Override
            public void onSuccess(BaseResponse<LabelData> object) {
                runSignupRequest();
            }

            @Override
            public void onFailed(VolleyError error) {
                // Restores the button before building the message so the user can resubmit.
                stopLoadingAnimation();



                // Stays in place when the error has no response body, the body is not JSON, or it
                // lacks an error object.
                String errorMessage = getResources().getString(R.string.generic_server_error);
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    // Decoded with the platform default charset.
                    String json = new String(error.networkResponse.data);
                    Type responseType = new TypeToken<BaseResponse<ErrorData>>() {
                    }.getType();
                    BaseResponse<ErrorData> response = null;
                    try {
                        response = new Gson().fromJson(json, responseType);
                    } catch (JsonSyntaxException e) {
                        // Not JSON, e.g. a gateway's error page.
                    }

                    if (response == null || response.data == null || response.data.error == null) {
                        // The generic server message stays in place.
                    } else if (response.data.error.code == 409) {
                        errorMessage = getResources().getString(R.string.username_already_in_use);

                        // A 409 reply may also carry a fresh token in meta, which is saved through
                        // GlobalDataManager.
                        if (response.meta != null && response.meta.containsKey("token")) {
                            String newToken = (String) response.meta.get("token");
                            GlobalDataManager.getInstance().saveToken(newToken);
                            Log.d("NETWORK DEBUG", "New Token saved");
                        }

                    } else
                        errorMessage = response.data.error.message;
                }
                setErrorMessage(errorMessage);


                // The analytics event carries the same text the user sees.
                Map<String, String> params = new HashMap<>();
                params.put("Error", errorMessage);

                AnalyticsWrapper.sendEvent("BOARDING::UsernamePassword::SignUpFailed",
                        "BOARDING::UsernamePassword::SignUpFailed", params);
            }
        });
    }

    /**
     * Sends email and username lower-cased and the password exactly as typed, with no trim.
     */
    private void runSignupRequest() {
        Map<String, Object> params = new HashMap<>();
        params.put("email", profile.getEmail().toLowerCase());
        params.put("username", profile.getUsername().toLowerCase());
        params.put("password", passwordInput.getText().toString());
        params.put("age", profile.getAge());
        params.put("name", profile.getName());
        params.put("orientation", profile.getOrientation());

        // The facebook token is sent only when non-empty.
        if (!Utils.isNullOrEmpty(profile.getFacebookToken()))
            params.put("facebook", profile.getFacebookToken());

        // FirebaseInstanceId.getToken can return null before a token exists, in which case no
        // device entry is sent.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null)
            params.put("device", token);

        APIRequest request = new APIRequest(Request.Method.POST, "api/v1/auth/signup", params, true);
        request.run(getApplicationContext(), new TypedAPIRequestListener<BaseResponse<LabelData>>(new TypeToken<BaseResponse<LabelData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<LabelData> object) {


                // The button is restored before branching, so it is back to normal whichever
                // branch runs.
                stopLoadingAnimation();

                // The label is compared case-insensitively; "native" users have their profile and
                // user stored and cached before advance opens the main menu.
                if (object.data.getUser().getLabel().toLowerCase().equals("native")) {

                    AppUserManager.getInstance().setProfile(getBaseContext(), object.data.getProfile());
                    AppUserManager.getInstance().setUser(object.data.getUser());
                    AppUserManager.getInstance().cacheUserProfile(getBaseContext());

                    SharedPreferencesHelper.saveBoolean(getBaseContext(), ".isLoggedIn", true);

                    advance();

                } else {
                    // For other labels, the "mregister" meta value is turned back into JSON and
                    // re-read as a string map to reach its "auto" URL. Without that key or an
                    // "auto" entry, nothing further happens and the user stays on this screen.
                    if (object.data.getUser().meta.containsKey("mregister")) {

                        String res = new Gson().toJson(object.data.getUser().meta.get("mregister"));
                        Type type = new TypeToken<HashMap<String, String>>() {}.getType();
                        HashMap<String, String> map = new Gson().fromJson(res, type);

                        if (map.containsKey("auto")) {
                            startWebview(map.get("auto"));
                            // The URL is also stored under ".webviewURL" together with the
                            // logged-in flag.
                            SharedPreferencesHelper.saveBoolean(getBaseContext(), ".isLoggedIn", true);
                            SharedPreferencesHelper.saveString(getBaseContext(), ".webviewURL", map.get("auto"));
                        }
                    }
                }
            }

            @Override
            public void onFailed(VolleyError error) {

                stopLoadingAnimation();

                String errorMessage = getResources().getString(R.string.generic_server_error);
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {


                    String json = new String(error.networkResponse.data);
                    Type responseType = new TypeToken<BaseResponse<ErrorData>>() {
                    }.getType();
                    BaseResponse<ErrorData> response = null;
                    try {
                        response = new Gson().fromJson(json, responseType);
                    } catch (JsonSyntaxException e) {
                        // Not JSON, e.g. a gateway's error page.
                    }

                    // Same parsing as the username check, except that a 409 here saves no token.
                    if (response == null || response.data == null || response.data.error == null) {
                        // The generic server message stays in place.
                    } else if (response.data.error.code == 409)
                        errorMessage = getResources().getString(R.string.username_already_in_use);
                    else
                        errorMessage = response.data.error.message;
                }

                Map<String, String> params = new HashMap<>();
                params.put("Error", errorMessage);

                AnalyticsWrapper.sendEvent("BOARDING::UsernamePassword::SignUpFailed",
                        "BOARDING::UsernamePassword::SignUpFailed", params);


                setErrorMessage(errorMessage);
            }
        });
    }

	/**
	 * Checks the username first, so only one error shows at a time. The trimmed username must be 5
	 * to 20 characters from letters, digits and the listed punctuation. The password pattern needs
	 * a lowercase letter, an uppercase letter and a digit within a run of 8 to 16 allowed
	 * characters: "Abcdefg1" passes, "abcdefg1" fails for lack of an uppercase letter.
	 */
	private boolean checkInput(){
        boolean result = false;

        if (!Utils.isMatch(usernameInput.getText().toString().trim(), "^[a-zA-Z0-9-_.]{5,20}$")) {
            // The error helper gets the untrimmed text.
            String username = usernameInput.getText().toString();
            String error = Utils.getErrorMessageForUsername(getBaseContext(), username);
            setErrorMessage(error);
        } else {
            if (Utils.isMatch(passwordInput.getText().toString(), "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[A-Za-z\\d!@#$%^&*]{8,16}")) {
                result = true;
            } else {
                setErrorMessage(Utils.getErrorMessageForPassword(getBaseContext(), passwordInput.getText().toString()));
            }
        }
        return result;
    }

    /**
     * Messages on this screen are always shown in red.
     */
    private void setErrorMessage(String message){
        if (messageView != null) {
            messageView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.main_red));
            messageView.setText(message);
        }
    }

    //region Internet Connection
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event) {
        Utils.showNoInternetPopup(this, getString(R.string.ok), null);
        // Restores the button and clears the loading flag so the user can try again after the
        // popup.
        stopLoadingAnimation();
    }
    //endregion
}
