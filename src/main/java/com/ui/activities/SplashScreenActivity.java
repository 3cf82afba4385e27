/*
 * Runs at launch: it initialises the location provider and data managers, loads cached swipe and
 * match profiles, and then decides where to go. Without connectivity it shows a retry popup that
 * checks again on each retry; once online it opens the login options screen. With connectivity it
 * first calls parseDeeplink, and opens login options only when that returns false. onUrlParsed
 * handles a parsed link's parts by opening the main menu when a profile is loaded, or login
 * options otherwise.
 */
package com.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.casualhookup.android.R;
import com.syvitra.AppUserManager;
import com.syvitra.GlobalDataManager;
import com.syvitra.MatchesManager;
import com.syvitra.SwipegameDataManager;
import com.utils.DetectConnection;
import com.utils.SingleShotLocationProvider;
import com.utils.Utils;

public class SplashScreenActivity extends BaseActivity {

	View nativeapp;
    View webView;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

        // The singletons are initialised before getSavedToken and before any screen they feed is
        // started.
        SingleShotLocationProvider.getInstance().init(getApplicationContext());
        GlobalDataManager.getInstance().init(getApplicationContext());
        SwipegameDataManager.getInstance().loadProfilesFromCache(getApplicationContext());
        MatchesManager.getInstance().loadProfilesFromCache(getApplicationContext());

        GlobalDataManager.getInstance().getSavedToken();

        if (!DetectConnection.checkInternetConnection(getApplicationContext()))
            showNoConnection();
        else{
            // When parseDeeplink returns true, this method starts no activity itself.
            if (!parseDeeplink()) {
                inflate();
                setup();

                Intent newIntent = new Intent(this, LoginOptionsActivity.class);
                // Clearing the task keeps the splash screen off the back stack.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(newIntent);
            }
        }
	}

	private void showNoConnection(){

        // Each failed retry shows the popup again; a successful retry goes straight to login
        // options without parsing a deep link.
        Utils.showNoInternetPopup(this, getString(R.string.try_again), new Utils.NoInternetRetryListener() {
            @Override
            public void onRetry() {
                if (!DetectConnection.checkInternetConnection(getApplicationContext()))
                    showNoConnection();
                else{
                    Intent newIntent = new Intent(SplashScreenActivity.this, LoginOptionsActivity.class);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(newIntent);
                }
            }
        });
	}
	
	private void inflate(){

	}
	
	private void setup(){

	}

    @Override
    protected void onUrlParsed(String profileId, String url, String target, String paramKey, String paramValue) {


        // A loaded profile sends the link's url and type to the main menu. Otherwise the login
        // options screen receives them with the receiver, which it checks.
        if (AppUserManager.getInstance().getProfile() != null) {

            Intent newIntent = new Intent(SplashScreenActivity.this, MainMenuActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The link's target is passed on under the "type" key.
            newIntent.putExtra("url",url);
            newIntent.putExtra("type",target);
            startActivity(newIntent);

        }else{

            Intent newIntent = new Intent(SplashScreenActivity.this, LoginOptionsActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            newIntent.putExtra("url",url);
            newIntent.putExtra("type",target);
            newIntent.putExtra("receiver",profileId);
            startActivity(newIntent);
        }
    }
}
