/*
 * Onboarding step after gender that tries to get one location fix, reports it to a label endpoint
 * and then moves to EALActivity with the profile. A tap first checks whether location is enabled,
 * then whether permission is held. Disabled location goes straight to advance; a missing
 * permission is requested and resolved in onRequestPermissionsResult; otherwise
 * startLoadingAnimation runs. When the button transition ends, getLocation stores the fix in
 * GlobalDataManager and runLabelCall reads it back from there. Every path except a failed label
 * request ends in advance, which also resets the button and the loading flag.
 */
package com.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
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

import com.analytics.AnalyticsWrapper;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.casualhookup.android.R;
import com.zenmenia.Profile;
import com.zenmenia.network.LabelData;
import com.obvara.NoInternetEvent;
import com.google.gson.reflect.TypeToken;
import com.syvitra.GlobalDataManager;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.utils.SingleShotLocationProvider;
import com.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocationRequestActivity extends BaseActivity {

    Button nextButton;
    FrameLayout buttonLayout;
    ProgressBar loadingProgress;
    Profile profile;

    /**
     * Blocks repeat taps while a permission prompt, location lookup or request is pending. Only
     * stopLoadingAnimation and an interrupted permission prompt set it back to false.
     */
    boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        // The profile arrives under the same key that advance uses to pass it on. When the extra
        // is missing, an empty Profile is used, and its gender is what runLabelCall sends.
        profile = (Profile)getIntent().getSerializableExtra(".myUserProfileExtra");

        if(profile == null)
            profile = new Profile();

        inflate();
        setupUi();
    }

    private void inflate() {
        nextButton = findViewById(R.id.continue_button);
        buttonLayout = findViewById(R.id.button_layout);
        loadingProgress = findViewById(R.id.loading_indicator);
    }

    private void setupUi() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!loading) {
                    // The flag is set before any branch, so taps are ignored while the permission
                    // dialog is showing, too.
                    loading = true;
                    // With location services off, the permission prompt and the label call are
                    // both skipped and the flow moves on directly.
                    if (!SingleShotLocationProvider.isLocationEnabled(getBaseContext()))
                        advance();
                    else if (!Utils.hasLocationPermissions(LocationRequestActivity.this)) {
                        Utils.requestLocationPermissions(LocationRequestActivity.this);
                    } else
                        startLoadingAnimation();
                }
            }
        });
    }

    private void advance() {
        // The Accept or Deny event reflects the permission held at this moment, so it is also sent
        // on the location-disabled path.
        AnalyticsWrapper.sendEvent("BOARDING::LocationPermissions::Next", "BOARDING::LocationPermissions::Next", null);
        if(Utils.hasLocationPermissions(this))
            AnalyticsWrapper.sendEvent("BOARDING::LocationPermissions::Accept", "BOARDING::LocationPermissions::Accept", null);
        else
            AnalyticsWrapper.sendEvent("BOARDING::LocationPermissions::Deny", "BOARDING::LocationPermissions::Deny", null);

        Intent intent = new Intent(getBaseContext(), EALActivity.class);
        intent.putExtra(".myUserProfileExtra", profile);
        startActivity(intent);

        // This runs after the next activity is started and even if no animation ran. It puts the
        // button back to full width and clears loading, so the screen is usable if the user
        // navigates back.
        stopLoadingAnimation();
    }

    private void getLocation() {
        // The fix is stored globally rather than passed along, because runLabelCall reads the
        // coordinates from GlobalDataManager. It must therefore run only after setLocation.
        SingleShotLocationProvider.getInstance().requestSingleUpdate(getBaseContext(), new SingleShotLocationProvider.LocationCallback() {
            @Override
            public void onNewLocationAvailable(Location location) {
                GlobalDataManager.getInstance().setLocation(location);
                Log.d("LOCATION DEBUG", "LOCATION FOUND: "
                        + location.getLatitude() + " , " + location.getLongitude());

                runLabelCall();
            }

            @Override
            public void onLocationUnavailable() {
                // Not getting a fix does not block onboarding; it continues without the label
                // call.
                advance();
            }
        }, true);
    }

    private void startLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                loadingProgress.setVisibility(View.VISIBLE);
                getLocation();
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams lp = nextButton.getLayoutParams();
        lp.width = lp.height;
        nextButton.setLayoutParams(lp);

        nextButton.setText("");
    }

    private void stopLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                nextButton.setText(R.string.next);
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams lp = nextButton.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        nextButton.setLayoutParams(lp);

        loadingProgress.setVisibility(View.GONE);

        loading = false;
    }

    /**
     * Sends the stored coordinates, the gender chosen on the previous screen, and the fixed os
     * value "droid". The response body is parsed into BaseResponse<LabelData>, but success only
     * calls advance.
     */
    public void runLabelCall() {
        Map<String, Object> params = new HashMap<>();
        params.put("lat", GlobalDataManager.getInstance().getLocation().getLatitude());
        params.put("lon", GlobalDataManager.getInstance().getLocation().getLongitude());
        params.put("gender", profile.getGender());
        params.put("os", "droid");

        APIRequest labelRequest = new APIRequest(
                Request.Method.POST,
                "api/v1/auth/label",
                params,
                true
        );

        labelRequest.run(getApplicationContext(),
                new TypedAPIRequestListener<BaseResponse<LabelData>>(new TypeToken<BaseResponse<LabelData>>() {}) {

                    @Override
                    public void onSuccess(BaseResponse<LabelData> object) {
                        advance();
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        // stopLoadingAnimation clears loading here, so the button can be tapped
                        // again even while the error popup is open.
                        stopLoadingAnimation();

                        Utils.showGenericServerErrorPopup(LocationRequestActivity.this, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // loading is set again because stopLoadingAnimation cleared it.
                                // startLoadingAnimation then repeats the whole fix-and-request
                                // sequence, not just the request.
                                loading = true;
                                startLoadingAnimation();
                            }
                        });
                    }
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Android delivers empty arrays when the permission request is interrupted; the button is
        // then only made usable again.
        if (permissions.length == 0) {
            loading = false;
            return;
        }

        switch (requestCode) {
            // location permission request
            case 1000: {
                // Every requested permission must be granted. For example, grantResults of
                // [GRANTED, DENIED] leaves success false, and the flow goes to advance without a
                // location.
                boolean success = true;
                for (int i = 0; i < permissions.length; i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        success = false;
                    }
                }

                if(success) {
                    startLoadingAnimation();
                }
                else
                    advance();

                break;
            }
        }
    }

    /**
     * This only delegates to the superclass and adds no behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Delivered on the main thread. Stopping the animation clears loading, so a pending flow can
     * be restarted with a new tap once the connection returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event) {
        Utils.showNoInternetPopup(LocationRequestActivity.this,
                getString(R.string.ok),
                null);
        stopLoadingAnimation();
    }
}
