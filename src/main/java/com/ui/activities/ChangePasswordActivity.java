/*
 * Lets the user change their password. The Set button first checks the new password against a
 * pattern and against the retype field. It then shrinks into a round loading button and, only
 * after that transition ends, sends a PUT with the new and previous passwords. The loading flag,
 * set in startLoadingAnimation and cleared in stopLoadingAnimation, ignores further taps while a
 * request is in flight. On success a popup closes the screen; a 403 reports a wrong old password;
 * any other failure offers a retry that repeats the animation and the request. A no-internet bus
 * event also returns the button to its idle state.
 */
package com.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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
import com.obvara.NoInternetEvent;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.utils.Utils;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChangePasswordActivity extends BaseActivity {

    TextView title;
    EditText oldPassword;
    EditText password;
    EditText retypePassword;
    Button set;
    FrameLayout buttonLayout;
    ProgressBar loadingProgress;
    Toolbar toolbar;

    // Set while the button is in its loading state, so further taps send nothing.
    boolean loading = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        inflate();
        setupUi();

    }


    /**
     * Must run after setContentView, because the ids are looked up in the inflated layout.
     */
    private void inflate(){
        title = findViewById(R.id.title);
        oldPassword = findViewById(R.id.old_password);
        password = findViewById(R.id.password);
        retypePassword = findViewById(R.id.retype_password);
        set = findViewById(R.id.set_button);
        buttonLayout = findViewById(R.id.button_layout);
        loadingProgress = findViewById(R.id.loading_indicator);
        toolbar = findViewById(R.id.toolbar);
    }

    /**
     * Makes the toolbar the action bar with a left-arrow up button; taps on it reach
     * onOptionsItemSelected as android.R.id.home.
     */
    private void setupUi(){
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.left_arrow);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made while the button shrinks or the request runs are dropped.
                if(loading) return;
                // The pattern needs a lowercase letter, an uppercase letter and a digit, and from
                // the start 8 to 16 characters of letters, digits or !@#$%^&*. For example,
                // "Passw0rd" passes, while "password1" fails for lacking an uppercase letter.
                if(!Utils.isMatch(password.getText().toString(),"^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[A-Za-z\\d!@#$%^&*]{8,16}")){
                    // Utils builds the error text from the typed password.
                    Utils.showInfoPopup(ChangePasswordActivity.this, getString(R.string.error), Utils.getErrorMessageForPassword(getBaseContext(),password.getText().toString()), getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }else{
                    // Only the retype field is compared here; the old password is checked solely
                    // through the server's 403 reply.
                    if(password.getText().toString().equals(retypePassword.getText().toString())) {
                            // The request is not sent here; startLoadingAnimation's transition
                            // listener sends it once the button has finished shrinking.
                            startLoadingAnimation();
                    }else{
                        Utils.showInfoPopup(ChangePasswordActivity.this, getString(R.string.error), getString(R.string.passwords_not_matching_message), getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }
        });

    }




    /**
     * Sets loading at once, so taps during the animation are ignored. The progress bar and
     * changePassword follow only when the AutoTransition ends.
     */
    private void startLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                loadingProgress.setVisibility(View.VISIBLE);
                changePassword();
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams params = set.getLayoutParams();
        // Makes the button square at its own height; for example, a height of 144 px gives a width
        // of 144 px.
        params.width = params.height;
        set.setLayoutParams(params);
        set.setText("");
        loading = true;
    }

    /**
     * Undoes startLoadingAnimation: width returns to MATCH_PARENT and the progress bar hides at
     * once, while the label comes back only when the transition ends. Clearing loading lets the
     * button accept taps again.
     */
    private void stopLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                set.setText(R.string.set);
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams params = set.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        set.setLayoutParams(params);
        loadingProgress.setVisibility(View.GONE);
        loading = false;
    }

    /**
     * Reads both fields when the request is built, so a retry sends whatever text they hold at
     * that moment.
     */
    private void changePassword(){
        HashMap<String, Object> params = new HashMap<>();
        params.put("password",password.getText().toString());
        params.put("previous",oldPassword.getText().toString());
        // PUT to the user's password path, with the new password under "password" and the old one
        // under "previous".
        APIRequest apiRequest = new APIRequest(Request.Method.PUT,"api/v1/me/password",params,true);
        apiRequest.run(getBaseContext(), new APIRequestListener() {
            @Override
            public void onSuccess(String response) {
                // The button is restored before the popup, so it is idle again whatever the user
                // does next.
                stopLoadingAnimation();
                Utils.showInfoPopup(ChangePasswordActivity.this, getString(R.string.password_changed_title),getString(R.string.password_changed_message), getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The screen closes only after the success popup is dismissed.
                        finish();
                    }
                });
            }

            @Override
            public void onFailed(VolleyError volleyError) {

                stopLoadingAnimation();
                // Errors without a network response, such as no reply at all, fall through to the
                // generic server error.
                if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 403) {
                    Utils.showInfoPopup(ChangePasswordActivity.this, getString(R.string.error),getString(R.string.old_password_incorrect), getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    Utils.showGenericServerErrorPopup(ChangePasswordActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Retrying repeats the animation and resends with the current field
                            // text, without running the checks in the click listener again.
                            startLoadingAnimation();
                        }
                    });
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // EVENTS
    //----------------------------------------------------------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event) {
        // Arrives only while the activity is started, since BaseActivity registers in onStart. If
        // no request is running, stopLoadingAnimation just reapplies the idle state.
        Utils.showNoInternetPopup(ChangePasswordActivity.this, getString(R.string.ok), null);
        stopLoadingAnimation();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back; any other item is left unhandled by returning
        // false.
        boolean isReturn = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                isReturn = true;
                break;
            default:
                isReturn = false;
                break;
        }
        return isReturn;
    }

}
