/*
 * Base activity that the screens below extend, sharing four pieces of behaviour. A global layout
 * listener measures the soft keyboard, posts show or hide events on the EventBus and resizes the
 * content view to end above the keyboard. A toast banner slides in, stays for a countdown, then
 * slides out and asks ToastManager for the next one. Launch-intent extras are split into deep link
 * parts for a subclass hook, and every start or finish gets a slide transition. Subclasses must
 * assign toastLayout before setupToast and call attachKeyboardListeners once content is set. The
 * activity receives bus events only between onStart and onStop.
 */
package com.ui.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.casualhookup.android.R;
import com.zenmenia.Profile;
import com.obvara.KeyboardHideEvent;
import com.obvara.KeyboardShowEvent;
import com.obvara.NewMatchEvent;
import com.obvara.ShowToastEvent;
import com.syvitra.AppUserManager;
import com.syvitra.GlobalDataManager;
import com.syvitra.MatchesManager;
import com.syvitra.SwipegameDataManager;
import com.syvitra.ToastManager;
import com.utils.SingleShotLocationProvider;
import com.utils.animation.AnimatorListenerWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {

    /**
     * Assigned by subclasses; showActionBar and hideActionBar do nothing while it is null.
     */
    public FrameLayout toolbarLayout;


    /**
     * Milliseconds a toast stays fully shown; onTick does nothing, so only the finish matters.
     */
    private static final long TOAST_DURATION = 4000;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    /**
     * Stops attachKeyboardListeners from adding the layout listener a second time.
     */
    private boolean keyboardListenersAttached = false;
    /**
     * The window's content view, found in attachKeyboardListeners; the keyboard listener reads it
     * only after it is set there.
     */
    private View rootLayout;
    /**
     * Subclasses assign this before setupToast; while it is null, showToast and hideToast do
     * nothing.
     */
    protected View toastLayout;

    private ObjectAnimator toasterShowAnimator;
    private ObjectAnimator toasterHideAnimator;
    GestureDetector toastGestureDetector;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every layout pass of the content view once attachKeyboardListeners has
        // registered it.
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Space the content view does not currently fill within the root view; compared
                // below with the keyboard gap to decide whether a resize is needed.
                int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();


                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootLayout.getRootView().getHeight();

// r.bottom is the position above soft keypad or device button.
// if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                Log.d("LAYOUT DEBUG", "HEIGHT DIFF= "+keypadHeight);

                // Gaps of 300 px or less count as no keyboard. For a 1920 px screen, r.bottom 1800
                // gives 120 and a hide event, while r.bottom 1000 gives 920 and a show event.
                if (keypadHeight<=300){
                    EventBus.getDefault().post(new KeyboardHideEvent(keypadHeight));
                } else {
                    EventBus.getDefault().post(new KeyboardShowEvent(keypadHeight));
                }


                // Without this check, each resize would request a layout that fires this listener
                // again and resizes once more.
                if (heightDiff == keypadHeight){
                    //if already the same, nothing to do
                } else {

                    ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
                    // For example, root 1920 and keypad 920 give height 1000. The next pass then
                    // sees heightDiff 920, equal to keypadHeight, and stops.
                    lp.height = rootLayout.getRootView().getHeight() - keypadHeight;
                    rootLayout.setLayoutParams(lp);

                }

            }
        };

        // Lays the window out as if full screen with stable insets, so the content extends under
        // the system bars.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(flags);


    }

    /**
     * Starts the location provider and global data with the application context, fills swipe and
     * match profiles from cache, then loads the saved token. It reads the cached user profile only
     * when none is held in memory.
     */
    protected void initialize(){
        SingleShotLocationProvider.getInstance().init(getApplicationContext());
        GlobalDataManager.getInstance().init(getApplicationContext());
        SwipegameDataManager.getInstance().loadProfilesFromCache(getApplicationContext());
        MatchesManager.getInstance().loadProfilesFromCache(getApplicationContext());
        GlobalDataManager.getInstance().getSavedToken();
        if (AppUserManager.getInstance().getProfile()==null){
            AppUserManager.getInstance().getCachedUserProfile(getBaseContext());
        }
    }


    /**
     * Returns true only when the launch extras contain a "url" key, after passing onUrlParsed the
     * "receiver" extra as id, the url, the "type" extra as target, and the first key and value
     * after the "?".
     */
    protected boolean parseDeeplink(){

        boolean should = false;
        if (getIntent().getExtras() != null && getIntent().getExtras().keySet().contains("url")) {
            String url = getIntent().getExtras().getString("url");
            int start = url.indexOf("casualhookup://") + "casualhookup://".length();
            int end = url.indexOf("?");
            String target = getIntent().getExtras().getString("type");
            // A url without a "key=value" after its "?" gives an empty key and value.
            boolean hasParam = url.indexOf("=") > end;
            String additionalKey = hasParam ? url.substring(end + 1, url.indexOf("=")) : "";
            String additionalValue = hasParam ? url.substring(url.indexOf("=") + 1) : "";
            String profileId = getIntent().getExtras().getString("receiver");
            onUrlParsed(profileId, url, target, additionalKey, additionalValue);
            should = true;
        }
        return should;
    }


    /**
     * Each shown toast restarts this timer when its show animation ends; on finish it slides the
     * toast out.
     */
    private CountDownTimer toastCountDown = new CountDownTimer(TOAST_DURATION, TOAST_DURATION) {

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            hideToast();
        }
    };


    /**
     * Every callback only logs; onFling alone returns true to mark the touch as consumed.
     */
    GestureDetector.OnGestureListener toastGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            Log.d("TOAST DEBUG", "onDown: " + motionEvent.toString());
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            Log.d("TOAST DEBUG", "onTapUp: " + motionEvent.toString());
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float distanceX, float distanceY) {
            Log.d("TOAST DEBUG", "onScroll: " + motionEvent.toString() + motionEvent1.toString()+"distanceY "+distanceY);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
            Log.d("TOAST DEBUG", "onFling: " + motionEvent.toString() + motionEvent1.toString());
            return true;
        }
    };

    /**
     * Builds the animators and the touch handling for toastLayout. If the layout is null, nothing
     * is built and the toast cannot be shown.
     */
    protected void setupToast(){

        if (toastLayout!=null) {


            // The translation the layout has when this runs becomes the start of every show
            // animation. For example, a layout at -80 slides to 0 over 300 ms.
            toasterShowAnimator = ObjectAnimator.ofFloat(toastLayout, "translationY", toastLayout.getTranslationY(), 0);
            // The hide animation moves the banner up by the toast_y_offset dimension, from 0 to a
            // negative Y.
            toasterHideAnimator = ObjectAnimator.ofFloat(toastLayout, "translationY", 0, -getResources().getDimension(R.dimen.toast_y_offset));

            toasterShowAnimator.setDuration(300);
            toasterHideAnimator.setDuration(300);

            toasterShowAnimator.addListener(new AnimatorListenerWrapper() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Cancelling first gives each toast a full TOAST_DURATION, even if a timer
                    // from an earlier toast is still running.
                    if (toastCountDown != null) {
                        toastCountDown.cancel();
                        toastCountDown.start();
                    }
                }
            });

            toasterHideAnimator.addListener(new AnimatorListenerWrapper() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The layout goes GONE only after the slide ends, then ToastManager is
                    // triggered again; onNewMatch relies on that GONE state.
                    if (toastLayout != null) {
                        toastLayout.setVisibility(View.GONE);
                        ToastManager.getInstance().triggerToast();
                    }
                }
            });

            toastGestureDetector = new GestureDetector(this,toastGestureListener);
            toastLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Every touch on the banner is passed to the gesture detector, and its return
                    // value decides whether the view consumes the event.
                    return toastGestureDetector.onTouchEvent(motionEvent);
                }
            });


        }
    }
    /**
     * Empty hook for subclasses to fill the toast view for a profile.
     */
    protected void setupToastView(Profile user){

    }

    /**
     * Empty hook; onShowToast passes it the event's data.
     */
    protected void getToastData(String user){}




    /**
     * The layout becomes visible before the slide starts. Without a show animator it simply
     * appears, no countdown starts and it never hides on its own.
     */
    protected void showToast(){

        Log.d("PUSH DEBUG", "SHOULD SHOW TOAST: ");

        if (toastLayout!=null){

            Log.d("PUSH DEBUG", "ACTUALLY SHOW TOAST: ");

            toastLayout.setVisibility(View.VISIBLE);
            if (toasterShowAnimator!=null){
                toasterShowAnimator.start();
            }
        }


    }

    /**
     * Needs both the layout and the hide animator; visibility changes only in the animator's end
     * listener.
     */
    protected void hideToast(){

        if (toastLayout!=null && toasterHideAnimator!=null){
            toasterHideAnimator.start();
        }

    }


    /**
     * Registers the keyboard listener on the content view; later calls do nothing.
     */
    protected void attachKeyboardListeners(){
        if (!keyboardListenersAttached) {
            rootLayout = findViewById(android.R.id.content);
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
            keyboardListenersAttached = true;
        }
    }


    public void showActionBar() {
        if (toolbarLayout != null) {
            toolbarLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideActionBar() {
        if (toolbarLayout != null) {
            toolbarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps the base context with Calligraphy so its font settings apply to views inflated here.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Calling the transition override right after finish() makes it apply to this exit.
     */
    @Override
    public void finish() {
        super.finish();
        onLeaveThisActivity();
    }

    /**
     * Exit slide used on finish; subclasses may override it.
     */
    protected void onLeaveThisActivity() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        onStartNewActivity();
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        onStartNewActivity();
    }

    /**
     * Forward slide applied after either startActivity overload.
     */
    protected void onStartNewActivity() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    /**
     * Empty hook; the key and value are empty strings when the url has no "=" after its "?".
     */
    protected void onUrlParsed(String id, String url, String target, String paramKey, String paramValue){

    }

    //----------------------------------------------------------------------------------------------
    // EVENTS
    //----------------------------------------------------------------------------------------------




    @Subscribe(threadMode= ThreadMode.MAIN)
    public void onNewMatch(NewMatchEvent event){
        // The toast is queued in every case. It is triggered immediately only when no banner is on
        // screen; otherwise the hide listener triggers it after the current one leaves.
        ToastManager.getInstance().addToast(event.data);
        if (toastLayout.getVisibility()==View.GONE){
            ToastManager.getInstance().triggerToast();
        }
    }


    @Subscribe(threadMode= ThreadMode.MAIN)
    public void onShowToast(ShowToastEvent event){
        // Forwards the event's data to the getToastData hook.
        getToastData(event.data);
    }


    //----------------------------------------------------------------------------------------------
    // LIFE CYCLE
    //----------------------------------------------------------------------------------------------


    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with unregistration in onStop, so each subclass receives bus
        // events only while started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

}
