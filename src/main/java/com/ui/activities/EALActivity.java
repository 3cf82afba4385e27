/*
 * Collects a name, email and age for the next onboarding step, validates them, and has the server
 * check the email before moving on. A Profile arrives in the intent extra, the fields are filled
 * from it, and a valid Continue tap copies the fields back into it. Control then runs from
 * startCheck to advanceFromCheck, which makes sure location services, permission and a stored fix
 * exist; when no fix is stored it fetches one and calls the label endpoint. Finally advance hands
 * the profile to NUPActivity. The loading flag and the button's shrink-and-spinner state are
 * shared by every step, and the failure paths reset them through stopLoadingAnimation.
 */
package com.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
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
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.syvitra.GlobalDataManager;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.utils.SingleShotLocationProvider;
import com.utils.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EALActivity extends BaseActivity{

    private EditText nameInput,emailInput;
    TextView ageInput;
    FrameLayout buttonLayout;
    Button continueButton;
    ProgressBar loadingProgress;

    /**
     * Overwritten in onCreate by the Profile carried in the intent; every later read and write
     * uses that object.
     */
    private Profile profile = new Profile();
    private String lastValid = "";

    /**
     * Set on a valid submit and by startLoadingAnimation, and cleared only by stopLoadingAnimation.
     * While it is set, Continue ignores taps during a check, a location lookup or the label call.
     */
    private boolean loading = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The launching intent has to carry a Profile under this key, since setupUi reads it
        // straight away.
        profile = (Profile)getIntent().getSerializableExtra(".myUserProfileExtra");
        setContentView(R.layout.activity_register_email);

        inflate();
        setupUi();
    }
    private void inflate()
    {
        nameInput = findViewById(R.id.name);
        emailInput = findViewById(R.id.email);
        ageInput = findViewById(R.id.age);
        continueButton = findViewById(R.id.continue_button);
        buttonLayout = findViewById(R.id.button_layout);
        loadingProgress = findViewById(R.id.loading_indicator);


    }

    private void setupUi()
    {
        // Name and email are prefilled only when present, and age only when positive, so an unset
        // age leaves the field empty.
        if(profile.getName()!=null)
        nameInput.setText(profile.getName().trim());
        if(profile.getEmail()!=null)
        emailInput.setText(profile.getEmail());

        if(profile.getAge()>0)
        ageInput.setText(String.valueOf(profile.getAge()));
        ageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgePicker();

            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkInput runs before the loading test, so an invalid form still shows its
                // popup while a request is running. On success the flag is set at once, so a
                // second tap is blocked even on paths that never call startLoadingAnimation.
                if (checkInput()&&!loading) {
                    loading = true;
                    profile.setName(nameInput.getText().toString().trim());
                    profile.setEmail(emailInput.getText().toString().trim());
                    profile.setAge(ageInput.getText().toString());

                    startCheck();
                }
            }
        });

    }

    /**
     * Logs the step's analytics event, then opens NUPActivity with the filled profile; this
     * activity is not finished, so going back returns here with the fields intact.
     */
    private void advance()
    {
        AnalyticsWrapper.sendEvent("BOARDING::NameEmailAge::Next","BOARDING::NameEmailAge::Next",null);
        Intent intent = new Intent(getBaseContext(), NUPActivity.class);

        intent.putExtra(".myUserProfileExtra",profile);
        startActivity(intent);
    }

    /**
     * The age picker is limited to 18–99 and does not wrap. It opens on the current field value,
     * or on 18 while the field is still empty.
     */
    public void showAgePicker()
    {
        final AppCompatDialog d = new AppCompatDialog(EALActivity.this,R.style.MyAlertDialogStyle);
        d.setTitle(R.string.select_age);
        d.setContentView(R.layout.age_picker_dialog_layout);


        TextView done = d.findViewById(R.id.done);
        final NumberPicker np = d.findViewById(R.id.age_picker);
        // With wrapping off, NumberPicker clamps setValue to this range, so a prefilled age of 17
        // opens on 18 and 120 opens on 99.
        np.setMaxValue(99);
        np.setMinValue(18);
        np.setWrapSelectorWheel(false);
        // Keeps the picker's inner text field from taking focus, so the age is changed by
        // scrolling and cannot be typed.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        if(!Utils.isNullOrEmpty(ageInput.getText().toString()))
        np.setValue(Integer.valueOf(ageInput.getText().toString()));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picked value is written only on Done; closing the dialog any other way
                // leaves the field as it was.
                ageInput.setText(String.valueOf(np.getValue()));
                d.dismiss();
            }
        });

        d.show();
    }

    /**
     * Animates the Continue button into its loading shape inside buttonLayout. The width takes the
     * layout height value, so a height of 48 pixels gives a 48 by 48 button, and the label is
     * cleared. The spinner is made visible only when the transition ends, so it appears after the
     * button has shrunk.
     */
    private void startLoadingAnimation()
    {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                loadingProgress.setVisibility(View.VISIBLE);
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams lp = continueButton.getLayoutParams();
        lp.width = lp.height;
        continueButton.setLayoutParams(lp);
        continueButton.setText("");
        loading = true;
    }

    /**
     * Reverses startLoadingAnimation. The width returns to MATCH_PARENT and the spinner is hidden
     * at once, while the label comes back only when the transition ends; the null checks cover
     * that later callback. Clearing loading here is what lets Continue respond again.
     */
    private void stopLoadingAnimation()
    {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                if(continueButton!=null)
                continueButton.setText(R.string.next);

                if(loadingProgress!=null)
                loadingProgress.setVisibility(View.GONE);
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams lp = continueButton.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        continueButton.setLayoutParams(lp);

        loadingProgress.setVisibility(View.GONE);
        loading = false;
    }

    /**
     * When the trimmed email equals lastValid, the server is skipped. Otherwise the button enters
     * its loading state and the email is posted to the check endpoint. Success records the email
     * in lastValid and continues in advanceFromCheck, which decides for itself when to reset the
     * button.
     */
    private void startCheck()
    {
        if(lastValid.equals(emailInput.getText().toString().trim())) {
            advanceFromCheck();
        }else{
            startLoadingAnimation();
            Map<String,Object> params = new HashMap<>();
            // Only the email is sent, lowercased, while lastValid keeps the case as typed.
            params.put("email",profile.getEmail().toLowerCase());
            APIRequest checkRequest = new APIRequest(Request.Method.POST,  "api/v1/auth/check",params,true);
            checkRequest.run(getApplicationContext(), new TypedAPIRequestListener<BaseResponse<LabelData>>(new TypeToken<BaseResponse<LabelData>>(){}) {
                @Override
                public void onSuccess(BaseResponse<LabelData> object)
                {

                    lastValid = profile.getEmail();
                    advanceFromCheck();
                }

                @Override
                public void onFailed(VolleyError error)
                {

                    stopLoadingAnimation();
                    // An error body is parsed as BaseResponse<ErrorData>. Code 409 inside the body
                    // means the email is taken and is shown without a retry. Any other code, or a
                    // missing or other body, offers a retry that reruns the whole check.
                    if(error!=null&&error.networkResponse!=null&&error.networkResponse.data!=null) {
                        // The body bytes are decoded with the platform default charset before
                        // being handed to Gson.
                        String s = new String(error.networkResponse.data);


                        Type objectType = new TypeToken<BaseResponse<ErrorData>>(){}.getType();
                        BaseResponse<ErrorData> errorResponse = null;
                        try {
                            // A body that is valid JSON but has another shape can still parse with
                            // data or error left null, and then falls through to the retry popup.
                            errorResponse = new Gson().fromJson(s, objectType);
                        } catch (JsonSyntaxException e) {
                            // Not JSON, e.g. a gateway's error page.
                        }
                        if(errorResponse!=null&&errorResponse.data!=null&&errorResponse.data.error!=null&&errorResponse.data.error.code==409) {
                            Utils.showInfoPopup(EALActivity.this,getString(R.string.error),getResources().getString(R.string.email_already_in_use),getString(R.string.ok),null);
                        }else{
                            Utils.showGenericServerErrorPopup(EALActivity.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // Retry starts over from startCheck; lastValid did not change
                                    // on failure, so the request is sent again.
                                    startLoadingAnimation();
                                    startCheck();
                                }
                            });
                        }
                    }else{
                        Utils.showGenericServerErrorPopup(EALActivity.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                startLoadingAnimation();
                                startCheck();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Runs once the email is accepted and takes one of four routes. With location services off,
     * the button is reset and a popup offers the location settings screen. Without permission,
     * permission is requested and Continue stays blocked until onRequestPermissionsResult. With
     * permission but no stored fix, one fix is fetched and the label call follows. Only when a fix
     * is already stored does it reset the button and advance at once, skipping the label call.
     */
    private void advanceFromCheck()
    {
        if(!SingleShotLocationProvider.isLocationEnabled(getApplicationContext()))
        {
            stopLoadingAnimation();
            Utils.showTwoOptionPopup(EALActivity.this, "", getString(R.string.location_not_available), getString(R.string.cancel), getString(R.string.open_settings),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });
        }
        else if (!Utils.hasLocationPermissions(EALActivity.this)||GlobalDataManager.getInstance().getLocation() == null) {
            if(!Utils.hasLocationPermissions(EALActivity.this)) {
                Utils.requestLocationPermissions(EALActivity.this);
            }else{
                startLoadingAnimation();
                getLocation();
            }
        } else
        {  stopLoadingAnimation();
            advance();

        }
    }

    /**
     * Asks SingleShotLocationProvider for a single update. A fix is stored in GlobalDataManager,
     * where runLabelCall reads it; with no fix the button is reset and the location settings are
     * offered.
     */
    private void getLocation()
    {
        SingleShotLocationProvider.getInstance().requestSingleUpdate(getBaseContext(), new SingleShotLocationProvider.LocationCallback() {
            @Override
            public void onNewLocationAvailable(Location location) {
                GlobalDataManager.getInstance().setLocation(location);
                Log.d("LOCATION DEBUG","LOCATION FOUND: "+location.getLatitude()+" , "+location.getLongitude());
                // The button stays in its loading state until the label call answers.
                runLabelCall();
            }

            @Override
            public void onLocationUnavailable() {
                stopLoadingAnimation();
                Utils.showTwoOptionPopup(EALActivity.this, "", getString(R.string.location_not_available), getString(R.string.cancel), getString(R.string.open_settings),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                });
            }
        });
    }


    /**
     * Posts the stored coordinates, the profile's gender and a fixed os value to the label
     * endpoint. It reads the location from GlobalDataManager, and in this class it runs only after
     * a fix has been stored there. Success resets the button and advances, while failure offers a
     * retry that reruns only this call, not the location lookup or the email check.
     */
    public void runLabelCall() {

        Map<String,Object> params = new HashMap<>();
        params.put("lat",GlobalDataManager.getInstance().getLocation().getLatitude());
        params.put("lon",GlobalDataManager.getInstance().getLocation().getLongitude());
        params.put("gender",profile.getGender());
        params.put("os","droid");
        APIRequest registrationRequest = new APIRequest(Request.Method.POST,"api/v1/auth/label",params,true);
        registrationRequest.run(getApplicationContext(),new TypedAPIRequestListener<BaseResponse<LabelData>>(new TypeToken<BaseResponse<LabelData>>(){}) {
            @Override
            public void onSuccess(BaseResponse<LabelData> object)
            {
                stopLoadingAnimation();
                advance();
            }

            @Override
            public void onFailed(VolleyError error)
            {
                stopLoadingAnimation();
                Utils.showGenericServerErrorPopup(EALActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        startLoadingAnimation();
                        runLabelCall();
                    }
                });
            }
        });

    }
    /**
     * Checks the fields in the order name, email, age and shows a popup for the first that fails,
     * so one tap reports at most one problem; returns true only when all three pass.
     */
    private boolean checkInput()
    {
        boolean status = false;
        // The trimmed name must be 2 to 27 ASCII letters, spaces or hyphens: "Al" and "Jean-Luc"
        // pass, while "A" and "O'Brien" fail. The popup text comes from
        // Utils.getErrorMessageForName.
        if(!Utils.isMatch(nameInput.getText().toString().trim(),"^[a-zA-Z -]{2,27}$")) {
            Utils.showInfoPopup(EALActivity.this,getString(R.string.error),Utils.getErrorMessageForName(getBaseContext(),nameInput.getText().toString().trim()),getString(R.string.ok),null);
        }
        else if(!Utils.isMatch(emailInput.getText().toString().trim(),"^(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$")) {
            Utils.showInfoPopup(EALActivity.this,getString(R.string.error),getString(R.string.enter_valid_email),getString(R.string.ok),null);
        }else {
            // Age is checked only for presence, because the picker already keeps it within 18–99.
            if (Utils.isNullOrEmpty(ageInput.getText().toString()))
                Utils.showInfoPopup(EALActivity.this, getString(R.string.error), getString(R.string.enter_age_message), getString(R.string.ok), null);

            else
                status = true;
        }

        return status;
    }


    /**
     * An empty permissions array means the request ended without an answer, so the button is reset
     * and app settings are offered. For request code 1000, every listed permission has to be
     * granted before a fix is fetched; any denial only resets the button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        if(permissions.length==0)
        {
            stopLoadingAnimation();
            Utils.showTwoOptionPopup(EALActivity.this, "", getString(R.string.location_not_available), getString(R.string.cancel), getString(R.string.open_settings),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent myIntent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                    startActivity(myIntent);
                }
            });

        }else
        if(requestCode==1000)
        {
            // grantResults is read by the same index as permissions, so two permissions with one
            // denied give false.
            boolean permissionLocationGranted = true;
            for(int i = 0; i< permissions.length;i++)
            {
                if(grantResults[i]!= PackageManager.PERMISSION_GRANTED)
                    permissionLocationGranted = false;
            }
            if(permissionLocationGranted)
            {
                startLoadingAnimation();
                getLocation();
            }else
            {
                stopLoadingAnimation();
            }
        }
    }

    /**
     * EventBus delivers this on the main thread; the button is reset so that Continue can be
     * tapped again after the popup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event)
    {
        Utils.showNoInternetPopup(EALActivity.this,getString(R.string.ok),null);
        stopLoadingAnimation();
    }

    }
