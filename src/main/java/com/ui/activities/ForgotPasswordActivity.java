/*
 * Handles a password reset by email: the send button checks the trimmed address against an email
 * pattern, then posts it to the reset endpoint. A valid tap calls startLoadingAnimation, which
 * shrinks the button to a square and calls resetPassword only when that transition ends. The
 * request callbacks call stopLoadingAnimation before showing a popup. Success finishes the screen,
 * a 404 gets its own message, and any other failure offers a retry. The loading flag is shared by
 * the click handler and both animation methods, so a new request can only start once the previous
 * one has settled.
 */
package com.ui.activities;

import android.content.DialogInterface;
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
import com.obvara.NoInternetEvent;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.utils.Utils;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForgotPasswordActivity extends BaseActivity {
    TextView title;
    EditText email;
    Button send;
    ProgressBar loadingProgress;
    FrameLayout buttonLayout;
    // Set while the button is in its loading state, so further taps send nothing.
    boolean loading = false;

    /**
     * inflate has to run before setupUi, because setupUi attaches the listener to the send field
     * that inflate looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        inflate();
        setupUi();
    }

    private void inflate() {
        title = findViewById(R.id.title);
        email = findViewById(R.id.email);
        send = findViewById(R.id.send_button);
        buttonLayout = findViewById(R.id.button_layout);
        loadingProgress = findViewById(R.id.loading_indicator);
    }

    private void setupUi() {
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps made after the button has turned into a spinner are ignored here, so no
                // second request is queued.
                if(loading) return;
                if(!Utils.isMatch(email.getText().toString().trim(),
                        "^(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$")) {
                    Utils.showInfoPopup(ForgotPasswordActivity.this,
                            getString(R.string.error),
                            getString(R.string.enter_valid_email),
                            getString(R.string.ok),
                            null);
                    return;
                }
                // Only a matching address reaches this call, and the request itself is sent later,
                // from the transition listener.
                startLoadingAnimation();
            }
        });
    }

    /**
     * The listener is attached and beginDelayedTransition is called before the layout params
     * change, so the width change is animated and resetPassword runs only after it finishes. The
     * loading flag is set at once rather than at the end, so taps during the animation are already
     * blocked.
     */
    private void startLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                loadingProgress.setVisibility(View.VISIBLE);
                resetPassword();
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams lp = send.getLayoutParams();
        // Copying the height value into the width makes the button square so it can sit behind the
        // progress indicator.
        lp.width = lp.height;
        send.setLayoutParams(lp);

        send.setText("");
        loading = true;
    }

    /**
     * This reverses startLoadingAnimation. The width goes back to MATCH_PARENT, the indicator
     * hides at once, the label returns only when the transition ends, and clearing loading lets
     * the button send again.
     */
    private void stopLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                send.setText(R.string.send);
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams lp = send.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        send.setLayoutParams(lp);

        loadingProgress.setVisibility(View.GONE);
        loading = false;
    }

    /**
     * The address is read from the field again at send time, trimmed, and sent as the only body
     * entry under "email".
     */
    private void resetPassword() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email.getText().toString().trim());
        APIRequest resetPasswordRequest = new APIRequest(Request.Method.POST, "api/v1/auth/reset", params, true);
        resetPasswordRequest.run(getBaseContext(), new APIRequestListener() {
            @Override
            public void onSuccess(String object) {
                // The button is restored before the popup appears, so it is already idle when the
                // popup is dismissed.
                stopLoadingAnimation();

                Utils.showInfoPopup(ForgotPasswordActivity.this,
                        getString(R.string.password_reset_title),
                        getString(R.string.password_reset_message),
                        getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // The screen closes only after the user acknowledges the success
                                // message.
                                finish();
                            }
                        });
            }

            @Override
            public void onFailed(VolleyError error) {
                stopLoadingAnimation();

                // Both error and networkResponse are checked for null before reading the status. A
                // 404 gets the no-email message, and dismissing it leaves the button idle so the
                // address can be corrected.
                if(error != null && error.networkResponse != null && error.networkResponse.statusCode == 404) {
                    Utils.showInfoPopup(ForgotPasswordActivity.this,
                            getString(R.string.error),
                            getString(R.string.no_email_message),
                            getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                }
                else
                    Utils.showGenericServerErrorPopup(ForgotPasswordActivity.this, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            startLoadingAnimation();
                        }
                    });
            }
        });
    }


    /**
     * Delivered on the main thread, so the views can be changed directly. The popup's button has
     * no listener, and the button is restored whether or not a request was running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event) {
        Utils.showNoInternetPopup(ForgotPasswordActivity.this,
                getString(R.string.ok),
                null);
        stopLoadingAnimation();
    }
}
