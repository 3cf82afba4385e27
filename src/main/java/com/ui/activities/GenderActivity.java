/*
 * Onboarding step that records orientation and gender on a Profile passed in through the intent,
 * then hands the profile to LocationRequestActivity. Both spinners are filled by CustomAdapter
 * from string arrays, and the continue button maps their selected text onto the profile before
 * calling advance. startLoadingAnimation and stopLoadingAnimation form a pair: the first shrinks
 * the button, shows the indicator, waits, then calls the second and advance. The Profile instance
 * is the state shared between the click handler and advance.
 */
package com.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.analytics.AnalyticsWrapper;
import com.casualhookup.android.R;
import com.zenmenia.Profile;

public class GenderActivity extends BaseActivity {
    AppCompatSpinner orientationSpinner;
    AppCompatSpinner genderSpinner;
    Button continueButton;
    FrameLayout buttonLayout;
    ProgressBar loadingProgress;

    Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender);

        // The same ".myUserProfileExtra" key is used when forwarding in advance. A missing extra
        // gives null, and that case starts from an empty Profile.
        profile = (Profile)getIntent().getSerializableExtra(".myUserProfileExtra");

        if(profile == null)
            profile = new Profile();

        inflate();
        setupUi();
    }

    private void inflate() {
        orientationSpinner = findViewById(R.id.orientation_spinner);
        genderSpinner = findViewById(R.id.gender_spinner);
        continueButton = findViewById(R.id.continue_button);
        buttonLayout = findViewById(R.id.button_layout);
        loadingProgress = findViewById(R.id.loading_indicator);
    }

    private void setupUi() {
        CustomAdapter orientationAdapter = new CustomAdapter(getBaseContext(),
                getResources().getStringArray(R.array.orientation_options));
        orientationSpinner.setAdapter(orientationAdapter);

        CustomAdapter genderAdapter = new CustomAdapter(getBaseContext(),
                getResources().getStringArray(R.array.gender_options));
        genderSpinner.setAdapter(genderAdapter);

        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The comparison is exact and case-sensitive on the selected option's text. Any
                // entry other than "straight" is stored as "gay"; for example, "Straight" would
                // also become "gay".
                if("straight".equals(orientationSpinner.getSelectedItem().toString()))
                    profile.setOrientation("straight");
                else
                    profile.setOrientation("gay");

                // The same exact match applies here: only "male" maps to male, and every other
                // option is stored as "female".
                if("male".equals(genderSpinner.getSelectedItem().toString()))
                    profile.setGender("male");
                else
                    profile.setGender("female");

                advance();
            }
        });
    }

    /**
     * The analytics event is sent before navigating. This activity is not finished, so going back
     * returns here with the spinner choices still set.
     */
    private void advance() {
        AnalyticsWrapper.sendEvent("BOARDING::Gender::Next", "BOARDING::Gender::Next", null);

        Intent intent = new Intent(getBaseContext(), LocationRequestActivity.class);
        intent.putExtra(".myUserProfileExtra", profile);
        startActivity(intent);
    }

    /**
     * The button is shrunk under a delayed transition. When it ends, the indicator shows and a
     * Handler on the current thread's looper waits 1500 ms before restoring the button and calling
     * advance.
     */
    private void startLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                loadingProgress.setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        stopLoadingAnimation();
                        advance();
                    }
                }, 1500);
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams lp = continueButton.getLayoutParams();
        // Setting the width to the height value squares the button so the progress indicator can
        // take its place.
        lp.width = lp.height;
        continueButton.setLayoutParams(lp);

        continueButton.setText("");
    }

    /**
     * The width is restored to MATCH_PARENT and the indicator is hidden at once. The "next" label
     * is set back only after the transition ends.
     */
    private void stopLoadingAnimation() {
        AutoTransition transition = new AutoTransition();
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                continueButton.setText(R.string.next);
            }
        });
        TransitionManager.beginDelayedTransition(buttonLayout, transition);
        ViewGroup.LayoutParams lp = continueButton.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        continueButton.setLayoutParams(lp);

        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Backs both spinners with a fixed string array. getItem returns the raw string, which is why
     * getSelectedItem().toString() in the click handler yields the option text.
     */
    private class CustomAdapter extends BaseAdapter {
        Context context;
        String [] options;
        LayoutInflater inflater;

        public CustomAdapter(Context applicationContext, String [] options) {
            this.context = applicationContext;
            this.options = options;
            inflater = (LayoutInflater.from(applicationContext));
        }

        @Override
        public int getCount() {
            return options.length;
        }

        @Override
        public Object getItem(int i) {
            return options[i];
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so selection is identified by position or text, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view argument is discarded.
            view = inflater.inflate(R.layout.custom_spinner_item_layout, null);
            TextView spinnerText = view.findViewById(R.id.spinner_text);
            spinnerText.setText(options[position]);
            return view;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            // The drop-down rows reuse the same layout but hide the chevron and set a white
            // background, so only the closed spinner shows the arrow.
            view = inflater.inflate(R.layout.custom_spinner_item_layout, null);
            ImageView chevron = view.findViewById(R.id.chevron);
            chevron.setVisibility(View.GONE);
            TextView spinnerText = view.findViewById(R.id.spinner_text);
            spinnerText.setText(options[position]);

            view.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.white));

            return view;
        }
    }
}
