/*
 * Runs a card-swiping screen: profiles from SwipegameDataManager are shown in a SwipeView, and
 * each left or right swipe is registered and sent through that manager. When fewer than five cards
 * remain, more profiles are fetched. When there are none, a "no one around" panel or an "out of
 * swipes" countdown appears. onStart registers with EventBus and calls setupSwipes, fetch results
 * come back through onSwipeProfilesFetched on the main thread, and onStop unregisters, cancels
 * both timers and flushes the pending swipes. A slide-down filter panel edits the shared age and
 * distance filter, and an add-picture overlay owned by MainMenuActivity uploads a first profile
 * photo. State is shared through the singletons SwipegameDataManager, GlobalDataManager and
 * AppUserManager and through SharedPreferences keys suffixed with the current profile id.
 */
package com.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.analytics.AnalyticsWrapper;
import com.casualhookup.android.R;
import com.chat.FirebaseHookupsUser;
import com.zenmenia.Profile;
import com.zenmenia.ProfileImage;
import com.zenmenia.SwipegameFilter;
import com.zenmenia.network.ImageData;
import com.obvara.PictureIndexEvent;
import com.obvara.SwipegameProfilesFetchedEvent;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvitra.AppUserManager;
import com.syvitra.GlobalDataManager;
import com.syvitra.MatchesManager;
import com.syvitra.SwipegameDataManager;
import com.syvitra.UploadPhotoManager;
import com.network.BaseResponse;
import com.ui.activities.MainMenuActivity;
import com.utils.DetectConnection;
import com.utils.Enums;
import com.utils.NetworkImageWrapper;
import com.utils.SharedPreferencesHelper;
import com.utils.Utils;
import com.utils.ViewPosition;
import com.utils.animation.AnimationHelper;
import com.utils.animation.AnimatorListenerWrapper;
import com.obrora.multislider.MultiSlider;
import com.obrora.swipeview.SwipeView;

import fr.arnaudguyon.tabstacker.TabStacker;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SwipegameFragment extends PictureSelectFragment implements TabStacker.TabStackInterface{

    /**
     * Added to the time left until the server countdown end, so the out-of-swipes timer runs three
     * seconds past that end before it refetches; for example, an end 10,000 ms away gives a 13,000
     * ms timer.
     */
    private static final long COUNTDOWN_BUFFER = 3000;
    /**
     * Delay before sendSwipesTimer fires; its tick interval equals the duration and onTick does
     * nothing, so only onFinish matters.
     */
    private static final long SWIPE_TIMER_DURATION = 2000;
    /**
     * Created in setupEmptyCards only when out of swipes, so it stays null until then; cancelled
     * in setupEmptyCards, onStop and onBackPressed.
     */
    CountDownTimer swipegameCountdownTimer;
    /**
     * Values of the per-user swipe counter at which checkPopups offers the add-picture overlay if
     * the profile has no images; onUploadSuccess also uses both bounds to choose its analytics
     * event.
     */
    public static final int FIRST_UPLOAD_ASK = 3;
    public static final int SECOND_UPLOAD_ASK = 15;

    TextView ageRangeView;
    MultiSlider ageRangeSlider;
    TextView distanceRangeView;
    MultiSlider distanceRangeSlider;

    ImageView loadingCircle1;
    ImageView loadingCircle2;
    ImageView loadingCircle3;
    ImageView loadingCircle4;

    Button noOneAroundButton;
    Button uploadPhotoButton;
    Button overlayLaterButton;
    ImageView overlayProfileImage;
    View overlayProfileProgress;
    TextView uploadOverlayTitle;
    public View noOneAroundLayout;
    public View outOfSwipesLayout;
    Button outOfSwipesButton;
    public SwipeView swipeView;
    View skipIndicator;
    View likeIndicator;
    View filterBackground;
    View filterLayout;
    View searchLayout;
    /**
     * Measured once after layout in setupUi; the panel is hidden at translationY -filterHeight and
     * open at 0, and onOptionsItemSelected compares against exactly these two values.
     */
    int filterHeight;
    ConstraintLayout root;

    /**
     * Each fetchDataIfNeeded call cancels and restarts this timer, so a burst of swipes less than
     * two seconds apart ends in one extra sendSwipes two seconds after the last one, on top of the
     * immediate send in skip and like.
     */
    private CountDownTimer sendSwipesTimer = new CountDownTimer(SWIPE_TIMER_DURATION, SWIPE_TIMER_DURATION) {
        @Override
        public void onTick(long millisUntilFinished) {
            //do nothing
        }

        @Override
        public void onFinish() {
            SwipegameDataManager.getInstance().sendSwipes(SwipegameFragment.this.getContext());
        }
    };

    /**
     * Shows the remaining out-of-swipes time, rewritten every second by swipegameCountdownTimer.
     */
    TextView swipegameTimer;



    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public SwipegameFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // inflate must run before setupUi and setupToolbar, because both read the view fields it
        // assigns.
        View view = inflater.inflate(R.layout.swipegame_fragment_layout, container, false);
        inflate(view);
        setupUi();

        setupToolbar(view);


        return view;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework would never call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);

    }

    /**
     * Binds every view field. The overlay widgets come from the activity's
     * addProfilePictureOverlay rather than this layout, so the hosting activity must be a
     * MainMenuActivity or the casts throw ClassCastException.
     */
    private void inflate(View view){
        searchLayout = view.findViewById(R.id.searching_layout);
        loadingCircle1 = view.findViewById(R.id.loading_circle1);
        loadingCircle2 = view.findViewById(R.id.loading_circle2);
        loadingCircle3 = view.findViewById(R.id.loading_circle3);
        loadingCircle4 = view.findViewById(R.id.loading_circle4);
        swipeView = view.findViewById(R.id.swipe_view);
        filterBackground = view.findViewById(R.id.filter);
        filterLayout = filterBackground.findViewById(R.id.filter);
        skipIndicator = view.findViewById(R.id.skip_indicator);
        likeIndicator = view.findViewById(R.id.like_indicator);
        root = view.findViewById(R.id.swipe_root_layout);
        uploadPhotoButton = ((MainMenuActivity) getActivity()).addProfilePictureOverlay.findViewById(R.id.upload_now);
        overlayLaterButton = ((MainMenuActivity) getActivity()).addProfilePictureOverlay.findViewById(R.id.later);
        overlayProfileImage = ((MainMenuActivity) getActivity()).addProfilePictureOverlay.findViewById(R.id.profile_picture);
        overlayProfileProgress = ((MainMenuActivity) getActivity()).addProfilePictureOverlay.findViewById(R.id.loading_overlay);
        uploadOverlayTitle = ((MainMenuActivity) getActivity()).addProfilePictureOverlay.findViewById(R.id.overlay_title);
        outOfSwipesButton = view.findViewById(R.id.out_of_swipes_button);
        outOfSwipesLayout = view.findViewById(R.id.out_of_swipes_layout);
        noOneAroundButton = view.findViewById(R.id.no_profiles_button);
        noOneAroundLayout = view.findViewById(R.id.no_one_around_layout);
        swipegameTimer = view.findViewById(R.id.timer_text);
    }

    /**
     * Order matters. Both empty-state panels start hidden, and the data source is set before
     * setupSwipes, because setupEmptyCards inside it reads swipeView's data set to choose what to
     * show.
     */
    private void setupUi(){
        noOneAroundLayout.setVisibility(View.GONE);
        outOfSwipesLayout.setVisibility(View.GONE);
        swipeView.setDataSource(SwipegameDataManager.getInstance());
        setupSwipes();
        swipeView.setLikeIndicator(likeIndicator);
        swipeView.setSkipIndicator(skipIndicator);
        ViewCompat.setTransitionName(swipeView, "swipe_card");
        // Retrying reruns setupSwipes, which either shows cached profiles or starts a new fetch
        // with the searching animation.
        noOneAroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupSwipes();
            }
        });
        // Leaves the swipe screen by selecting the third tab, clearing the tab stack and showing
        // the chat fragment.
        outOfSwipesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainMenuActivity)getActivity()).mainTabs.getTabAt(2).select();
                ((MainMenuActivity)getActivity()).tabStacker.clearTabStack();
                ((MainMenuActivity)getActivity()).showChatFragment();
            }
        });

        swipeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a card opens ProfileFragment only when a card exists; index 0 of the
                // data set is the top card being viewed.
                if(!swipeView.getDataSet().isEmpty()){
                    ProfileFragment profileFragment = new ProfileFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(".userProfileExtra", swipeView.getDataSet().get(0));
                    // The current picture index and the card's on-screen rectangle are passed so
                    // the profile screen can start on the same picture and animate from the card's
                    // position.
                    bundle.putInt(".pictureIndexExtra", swipeView.getPictureIndex());
                    bundle.putBoolean(".isFromDiscoveryExtra", true);
                    int[] pos = new int[2];
                    // getLocationOnScreen fills pos with the card's x at index 0 and y at index 1
                    // in screen coordinates.
                    swipeView.getFirstCard().getLocationOnScreen(pos);
                    ViewPosition viewPosition = new ViewPosition(pos[0], pos[1], swipeView.getFirstCard().getWidth(), swipeView.getFirstCard().getHeight());
                    bundle.putSerializable(".viewPositionExtra", viewPosition);
                    profileFragment.setArguments(bundle);
                    ((MainMenuActivity)getActivity()).pushFragment(profileFragment);
                }
            }
        });

        swipeView.setSwipeListener(new SwipeView.OnSwipeListener() {
            @Override
            public void onSwipedLeft() {
                // Without a connection the swipe is undone and nothing is registered, so the card
                // returns to the top of the stack.
                boolean hasInternet = DetectConnection.checkInternetConnection(getContext());
                if(!hasInternet){
                    swipeView.revertLastSwipe();
                    Utils.showNoInternetPopup(getActivity(), getString(R.string.ok), null);
                }else {
                    // The flag defaults to true, so the very first left swipe for this user id
                    // shows the tutorial dialog. The flag is cleared before the dialog appears, so
                    // it shows only once even if the user cancels. Unlike the right-swipe path,
                    // this one also requires a recorded last swipe type.
                    boolean swipedLeftConfirmed = SharedPreferencesHelper.getSavedBoolean(getContext(), ".swipedLeftConfirmed" + AppUserManager.getInstance().getProfile().getId(), true);
                    if (swipedLeftConfirmed && swipeView.getLastSwipeType() != null) {
                        SharedPreferencesHelper.saveBoolean(getContext(), ".swipedLeftConfirmed" + AppUserManager.getInstance().getProfile().getId(), false);
                        AnalyticsWrapper.sendEvent("TUTORIAL::FirstSwipeLeft::Show", "TUTORIAL::FirstSwipeLeft::Show", null);
                        Utils.showTwoOptionPopup(getActivity(),
                                String.format(getString(R.string.pass_x), swipeView.getLastSwiped().getName()),
                                String.format(getString(R.string.swipe_left_tutorial_message), swipeView.getLastSwiped().getName()),
                                getString(R.string.cancel),
                                getString(R.string.pass),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel puts the card back and does not register the
                                        // swipe; Pass falls through to the normal skip.
                                        swipeView.revertLastSwipe();
                                        dialog.dismiss();
                                        AnalyticsWrapper.sendEvent("TUTORIAL::FirstSwipeLeft::Cancel", "TUTORIAL::FirstSwipeLeft::Cancel", null);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        skip();
                                        dialog.dismiss();
                                        AnalyticsWrapper.sendEvent("TUTORIAL::FirstSwipeLeft::Pass", "TUTORIAL::FirstSwipeLeft::Pass", null);
                                    }
                                });
                    } else {
                        // Once the tutorial has been shown, a left swipe goes straight to skip.
                        skip();
                    }
                }
            }

            @Override
            public void onSwipedRight() {
                boolean hasInternet = DetectConnection.checkInternetConnection(getContext());
                if(!hasInternet){
                    swipeView.revertLastSwipe();
                    Utils.showNoInternetPopup(getActivity(), getString(R.string.ok), null);
                }else {
                    // Same one-time tutorial as the left swipe, keyed separately, so each
                    // direction shows its own dialog once per user id.
                    boolean swipedRightConfirmed = SharedPreferencesHelper.getSavedBoolean(getContext(), ".swipedRightConfirmed" + AppUserManager.getInstance().getProfile().getId(), true);
                    if (swipedRightConfirmed) {
                        SharedPreferencesHelper.saveBoolean(getContext(), ".swipedRightConfirmed" + AppUserManager.getInstance().getProfile().getId(), false);
                        AnalyticsWrapper.sendEvent("TUTORIAL::FirstSwipeRight::Show", "TUTORIAL::FirstSwipeRight::Show", null);
                        Utils.showTwoOptionPopup(getActivity(),
                                String.format(getString(R.string.like_x), swipeView.getLastSwiped().getName()),
                                String.format(getString(R.string.swipe_right_tutorial_message), swipeView.getLastSwiped().getName()),
                                getString(R.string.cancel),
                                getString(R.string.like),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel undoes the swipe; Like runs the normal like path,
                                        // including the match check.
                                        swipeView.revertLastSwipe();
                                        dialog.dismiss();
                                        AnalyticsWrapper.sendEvent("TUTORIAL::FirstSwipeRight::Cancel", "TUTORIAL::FirstSwipeRight::Cancel", null);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        like();
                                        dialog.dismiss();
                                        AnalyticsWrapper.sendEvent("TUTORIAL::FirstSwipeRight::Like", "TUTORIAL::FirstSwipeRight::Like", null);
                                    }
                                });
                    } else {
                        // Once the tutorial has been shown, a right swipe goes straight to like.
                        like();
                    }
                }
            }

            @Override
            public void onEmpty() {
                // setupEmptyCards chooses between the out-of-swipes and no-one-around panels; the
                // SwipeView is hidden afterwards whatever that method set.
                setupEmptyCards();
                swipeView.setVisibility(View.GONE);
            }
        });

        filterBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the dimmed background closes the panel, and hideFilter saves and applies
                // the slider values as it does so.
                hideFilter();
            }
        });
        // post defers the measurement until after layout, when getHeight is no longer zero;
        // shifting the panel up by its own height, for example -600 for a 600 px panel, starts it
        // fully off-screen above.
        filterLayout.post(new Runnable() {
            @Override
            public void run() {
                filterHeight = filterLayout.getHeight();
                filterLayout.setTranslationY(-filterHeight);
            }
        });

        setupOverlay();
    }

    /**
     * Left-swipe path: the profile leaves the local cache, the swipe counts toward the popups, a
     * LEFT swipe is registered and sent at once, and more profiles are fetched if the stack is
     * short.
     */
    private void skip(){
        SwipegameDataManager.getInstance().deleteCachedProfile(getContext(), swipeView.getLastSwiped().getId(), true);

        checkPopups();

        SwipegameDataManager.getInstance().registerSwipe(Enums.SwipeType.LEFT, swipeView.getLastSwiped().getId());
        SwipegameDataManager.getInstance().sendSwipes(getContext());
        fetchDataIfNeeded();
    }

    /**
     * Right-swipe path, like skip but with a RIGHT swipe; when the profile already liked this user
     * it is stored as a match and the match overlay is shown instead of checkPopups, so a match
     * does not advance the popup counter.
     */
    private void like(){
        SwipegameDataManager.getInstance().deleteCachedProfile(getContext(), swipeView.getLastSwiped().getId(), true);

        SwipegameDataManager.getInstance().registerSwipe(Enums.SwipeType.RIGHT, swipeView.getLastSwiped().getId());
        SwipegameDataManager.getInstance().sendSwipes(getContext());
        if(swipeView.getLastSwiped().likedMe()){
            MatchesManager.getInstance().getMatchedProfiles().put(swipeView.getLastSwiped().getId(), swipeView.getLastSwiped());
            ((MainMenuActivity) getActivity()).showMatchOverlay(swipeView.getLastSwiped());
        }else{
            checkPopups();
        }
        fetchDataIfNeeded();
    }

    /**
     * The counter is per user id and defaults to 1, so the first counted swipe reads 1. On the
     * third counted swipe it reads 3 and, on the fifteenth, 15; at either value the add-picture
     * overlay appears if the profile has no images. The rate-us popup appears when the counter
     * equals the configured rating swipe count. Both checks see the value before it is incremented
     * and saved, and the counter is never reset here.
     */
    private void checkPopups(){
        int swipeCount = SharedPreferencesHelper.getSavedInt(getContext(), "..addProfileSwipeCountKey" + AppUserManager.getInstance().getProfile().getId(), 1);
        if(AppUserManager.getInstance().getProfile().getImages().isEmpty() && (swipeCount == FIRST_UPLOAD_ASK || swipeCount == SECOND_UPLOAD_ASK)) {
            ((MainMenuActivity) getActivity()).showAddProfilePictureOverlay(swipeCount);
        }

        if(swipeCount == GlobalDataManager.getInstance().getRatingSwipes()){
            Utils.showRateUsPopup(getActivity());
        }
        swipeCount += 1;
        SharedPreferencesHelper.saveInt(getContext(), "..addProfileSwipeCountKey" + AppUserManager.getInstance().getProfile().getId(), swipeCount);
    }

    /**
     * Three cases. If cached profiles exist, the cards are shown. If none exist but the user is
     * out of swipes and the countdown end has not passed, the out-of-swipes panel is shown.
     * Otherwise a fetch starts under the searching animation, and its result arrives through
     * onSwipeProfilesFetched.
     */
    private void setupSwipes(){
        ArrayList<Profile> swipegameProfiles = SwipegameDataManager.getInstance().getProfileList();
        if(swipegameProfiles != null && !swipegameProfiles.isEmpty()){
            swipeView.setVisibility(View.VISIBLE);
            showSearching(false);
            setupEmptyCards();
        }else if(SwipegameDataManager.getInstance().isOutOfSwipes() && (SwipegameDataManager.getInstance().getCountdownEnd() >= System.currentTimeMillis())){
            showSearching(false);
            setupEmptyCards();
        }else{
            SwipegameDataManager.getInstance().fetchSwipegameProfiles(getContext());
            showSearching(true);
        }
    }

    private void fetchDataIfNeeded(){
        // The threshold is five cards in the SwipeView: with 4 left, a fetch starts and its event
        // resets the views; with 7 left, the card stack is shown and the delayed send timer
        // restarts instead.
        if(swipeView.getDataSet().size() < 5) {
            SwipegameDataManager.getInstance().fetchSwipegameProfiles(getContext());
        } else{
            swipeView.setVisibility(View.VISIBLE);
            sendSwipesTimer.cancel();
            sendSwipesTimer.start();
        }
    }

    /**
     * Wires the overlay's upload button to the picture chooser; option 0 picks from the gallery, 1
     * from the camera and 2 from Facebook, through methods inherited from the superclass.
     */
    private void setupOverlay(){
        uploadPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectPicturePopup(true, false, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {
                        switch (option) {
                            case 0:
                                getGalleryPhoto();
                                break;
                            case 1:
                                getCameraPhoto();
                                break;
                            case 2:
                                getFacebookPhoto();
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        //do nothing
                    }
                });
            }
        });
    }

    /**
     * Only changes the shared toolbar when the activity has one: it clears the title, sets its
     * colour and makes the action bar visible.
     */
    public void setupToolbar(View view){
        Toolbar toolbar = ((MainMenuActivity)getActivity()).getToolbar();
        if(toolbar != null) {
            toolbar.setTitle("");
            toolbar.setTitleTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey));
            toolbar.setVisibility(View.VISIBLE);
            ((MainMenuActivity)getActivity()).showActionBar();
        }
    }

    /**
     * Binds and fills the filter panel from the shared filter, first creating a default
     * SwipegameFilter if none exists. Both sliders run from 0 to 1000 in steps of 1. Stored ages
     * are converted to slider positions over the 18 to 65 range and distances over the 1 to 100
     * range with Utils.getValueFromScaled; getScaledValue converts back. The slider listeners only
     * refresh the labels, and the values are saved in hideFilter.
     */
    public void setupFilter(){
        ageRangeView = filterLayout.findViewById(R.id.age_interval);
        ageRangeSlider = filterLayout.findViewById(R.id.age_seekbar);
        distanceRangeView = filterLayout.findViewById(R.id.distance_interval);
        distanceRangeSlider = filterLayout.findViewById(R.id.distance_seekbar);
        ageRangeSlider.setMin(0);
        ageRangeSlider.setMax(1000);
        ageRangeSlider.setStep(1);
        if(GlobalDataManager.getInstance().getSwipegameFilter() == null){
            GlobalDataManager.getInstance().setSwipegameFilter(new SwipegameFilter());
        }
        // Thumb 1 carries the maximum age and thumb 0 the minimum; the distance slider has a
        // single thumb for the maximum.
        ageRangeSlider.getThumb(1).setValue(Utils.getValueFromScaled(18, 65, GlobalDataManager.getInstance().getSwipegameFilter().maxAge));
        ageRangeSlider.getThumb(0).setValue(Utils.getValueFromScaled(18, 65, GlobalDataManager.getInstance().getSwipegameFilter().minAge));
        distanceRangeSlider.setMin(0);
        distanceRangeSlider.setMax(1000);
        distanceRangeSlider.setStep(1);
        distanceRangeSlider.getThumb(0).setValue(Utils.getValueFromScaled(1, 100, GlobalDataManager.getInstance().getSwipegameFilter().maxDistance));
        int minAge = GlobalDataManager.getInstance().getSwipegameFilter().minAge;
        int maxAge = GlobalDataManager.getInstance().getSwipegameFilter().maxAge;
        String maxAgeText;
        // The top of the age range is labelled "65+", so a maximum of 65 means no upper limit to
        // the user.
        if(maxAge == 65){
            maxAgeText = String.valueOf(maxAge) + "+";
        }else{
            maxAgeText = String.valueOf(maxAge);
        }
        ageRangeView.setText(String.format(getString(R.string.between_x_x), minAge, maxAgeText));
        int maxDistance = GlobalDataManager.getInstance().getSwipegameFilter().maxDistance;
        // The plural form is chosen by maxDistance, and the lower end of the range always reads 1.
        distanceRangeView.setText(String.format(getResources().getQuantityString(R.plurals.from_x_x, maxDistance), 1, maxDistance));
        ageRangeSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                int minAge = Utils.getScaledValue(18, 65, ageRangeSlider.getThumb(0).getValue());
                int maxAge = Utils.getScaledValue(18, 65, ageRangeSlider.getThumb(1).getValue());
                String maxAgeText;
                if(maxAge == 65){
                    maxAgeText = String.valueOf(maxAge) + "+";
                }else{
                    maxAgeText = String.valueOf(maxAge);
                }
                ageRangeView.setText(String.format(SwipegameFragment.this.getString(R.string.between_x_x), minAge, maxAgeText));
            }
        });
        distanceRangeSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                int maxDistance = Utils.getScaledValue(1, 100, distanceRangeSlider.getThumb(0).getValue());
                distanceRangeView.setText(String.format(SwipegameFragment.this.getResources().getQuantityString(R.plurals.from_x_x, maxDistance), 1, maxDistance));
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu follows the panel's visibility, and showFilter and hideFilter invalidate it
        // only after their animations end, so the check action appears exactly while the panel is
        // open.
        if(filterLayout.getVisibility() == View.VISIBLE){
            inflater.inflate(R.menu.swipegame_filter_menu, menu);
        }else {
            inflater.inflate(R.menu.swipegame_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_filter:
                // Opening works only from the fully hidden position and closing only from the
                // fully open one, so taps during the 200 ms slide are ignored.
                if(filterLayout.getTranslationY() == -filterHeight){
                    showFilter();
                }
                return true;
            case R.id.action_filter_check:
                if(filterLayout.getTranslationY() == 0){
                    hideFilter();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void showFilter(){
        // The panel is made visible and filled with the current values before it slides from
        // -filterHeight down to 0.
        filterLayout.setVisibility(View.VISIBLE);
        setupFilter();
        ObjectAnimator anim = ObjectAnimator.ofFloat(filterLayout, "translationY", -filterHeight, 0);
        anim.setDuration(200);
        anim.addListener(new AnimatorListenerWrapper(){
            @Override
            public void onAnimationEnd(Animator animation) {
                SwipegameFragment.this.getActivity().invalidateOptionsMenu();
            }
        });
        anim.start();

    }

    /**
     * Slides up from the current translation to -filterHeight, then saves and applies the slider
     * values. It reads the slider fields that setupFilter assigns, so it expects showFilter to
     * have run first.
     */
    private void hideFilter(){
        ObjectAnimator anim = ObjectAnimator.ofFloat(filterLayout, "translationY", filterLayout.getTranslationY(), -filterHeight);
        anim.setDuration(200);
        anim.addListener(new AnimatorListenerWrapper(){
            @Override
            public void onAnimationEnd(Animator animation) {
                // The panel becomes INVISIBLE only after the slide ends, and onCreateOptionsMenu
                // reads this visibility when the menu is rebuilt.
                filterLayout.setVisibility(View.INVISIBLE);
                SwipegameFragment.this.getActivity().invalidateOptionsMenu();
            }
        });
        anim.start();

        int minAge = Utils.getScaledValue(18, 65, ageRangeSlider.getThumb(0).getValue());
        int maxAge = Utils.getScaledValue(18, 65, ageRangeSlider.getThumb(1).getValue());
        GlobalDataManager.getInstance().getSwipegameFilter().minAge = minAge;
        GlobalDataManager.getInstance().getSwipegameFilter().maxAge = maxAge;
        int maxDistance = Utils.getScaledValue(1, 100, distanceRangeSlider.getThumb(0).getValue());
        GlobalDataManager.getInstance().getSwipegameFilter().maxDistance = maxDistance;
        GlobalDataManager.getInstance().saveSwipegameFilter();

        SwipegameDataManager.getInstance().applyFilter(getContext());

        // While out of swipes with no profiles left, the saved filter does not trigger a fetch, so
        // the out-of-swipes countdown stays in charge.
        if(SwipegameDataManager.getInstance().isOutOfSwipes() && SwipegameDataManager.getInstance().getSwipegameProfiles().isEmpty()){
            return;
        }

        // A fetch, with the searching animation, starts only when the saved filter differs from
        // the one the last fetch used.
        if(!GlobalDataManager.getInstance().getSwipegameFilter().equals(SwipegameDataManager.getInstance().getLastUsedFilter())){
            showSearching(true);
            SwipegameDataManager.getInstance().fetchSwipegameProfiles(getContext());
        }

    }


    /**
     * Scrolls the top card's picture gallery to the given picture.
     */
    public void setPictureIndex(int index){
        swipeView.getFirstCard().getPicturesGallery().getPicturesView().scrollToPosition(index);
    }

    /**
     * The four circles rotate forever at periods from 1600 ms down to 700 ms; hiding only sets the
     * layout to GONE and does not stop their animations here.
     */
    public void showSearching(boolean isSearching){
        searchLayout.setVisibility(isSearching ? View.VISIBLE : View.GONE);
        if(isSearching) {
            AnimationHelper.startRotateAnimation(loadingCircle1, 1600, Animation.INFINITE);
            AnimationHelper.startRotateAnimation(loadingCircle2, 1300, Animation.INFINITE);
            AnimationHelper.startRotateAnimation(loadingCircle3, 1000, Animation.INFINITE);
            AnimationHelper.startRotateAnimation(loadingCircle4, 700, Animation.INFINITE);
        }
    }

    private void setupEmptyCards(){
        // With cards present, the card stack is shown and both empty-state panels are hidden.
        if(swipeView.getDataSet() != null && !swipeView.getDataSet().isEmpty()){
            swipeView.setVisibility(View.VISIBLE);
            noOneAroundLayout.setVisibility(View.GONE);
            outOfSwipesLayout.setVisibility(View.GONE);
            return;
        }
        swipeView.setVisibility(View.GONE);

        if(SwipegameDataManager.getInstance().isOutOfSwipes()){
            noOneAroundLayout.setVisibility(View.GONE);
            outOfSwipesLayout.setVisibility(View.VISIBLE);

            // A previous countdown is cancelled so only one timer updates the text and refetches.
            if(swipegameCountdownTimer != null)
                swipegameCountdownTimer.cancel();

            // Time left until the server countdown end plus the buffer. For example, an end 60,000
            // ms away gives 63,000 ms; if the end passed more than three seconds ago the value is
            // not positive, no timer starts, and the panel shows no running countdown.
            long startTime = SwipegameDataManager.getInstance().getCountdownEnd() - System.currentTimeMillis() + COUNTDOWN_BUFFER;
            if(startTime > 0) {
                swipegameCountdownTimer = new CountDownTimer(startTime, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Recomputed from countdownEnd on each tick rather than from
                        // millisUntilFinished, so the text follows any change to that end; 63,000
                        // ms gives 63 seconds by integer division, which truncates fractions of a
                        // second.
                        long secondsRemaining = (SwipegameDataManager.getInstance().getCountdownEnd() - System.currentTimeMillis() + COUNTDOWN_BUFFER) / 1000;
                        if (swipegameTimer != null) {
                            swipegameTimer.setText(Utils.getTimerString(secondsRemaining));
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (swipegameTimer != null) {
                            swipegameTimer.setText("00:00:00");
                        }
                        // When the countdown ends, the panel shows zero and a new fetch starts,
                        // whose result comes back through onSwipeProfilesFetched.
                        showSearching(true);
                        SwipegameDataManager.getInstance().fetchSwipegameProfiles(getContext());
                    }
                };
                swipegameCountdownTimer.start();
            }
        }else{
            // Not out of swipes and no cards means no profiles matched, so the retry panel is
            // shown.
            noOneAroundLayout.setVisibility(View.VISIBLE);
            outOfSwipesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPictureReady(Uri pictureUri) {
        // A null uri is ignored. Otherwise the image is added to the local profile at once, which
        // stops checkPopups from offering the overlay again, and the preview is shown before
        // upload.
        if (pictureUri != null) {
            ProfileImage profileImage = new ProfileImage();
            profileImage.setUrl(pictureUri.toString());
            AppUserManager.getInstance().getProfile().getImages().add(profileImage);
            NetworkImageWrapper.setRoundImage(getContext(), pictureUri.toString(), overlayProfileImage);
            try {
                // If decoding throws, the exception is logged and the image is taken out of the
                // local profile again. No upload starts and the overlay keeps its buttons.
                Bitmap bitmap = Utils.decodeUri(getContext(), pictureUri, 750);
                UploadPhotoManager.getInstance().uploadPhoto(getContext(), bitmap, null, new UploadPhotoManager.UploadProgressListener() {
                    @Override
                    public void onUploadStarted() {
                        overlayProfileProgress.setVisibility(View.VISIBLE);
                        uploadOverlayTitle.setText(R.string.uploading_picture);
                        uploadPhotoButton.setVisibility(View.GONE);
                        overlayLaterButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onUploadSuccess(String response) {
                        // The response is parsed with Gson into BaseResponse<ImageData>, and the
                        // user's id, name and new image url are written under users/<id> in the
                        // Firebase database.
                        final FirebaseDatabase database = FirebaseDatabase.getInstance();

                        Type type = new TypeToken<BaseResponse<ImageData>>() {}.getType();
                        BaseResponse<ImageData> imgDataResponse = new Gson().fromJson(response, type);
                        DatabaseReference myRef = database.getReference("users");

                        Profile currentUser = AppUserManager.getInstance().getProfile();
                        FirebaseHookupsUser firebaseHookupsUser = new FirebaseHookupsUser(currentUser.getId(), currentUser.getName(), imgDataResponse.data.image.getUrl());

                        myRef.child(currentUser.getId()).setValue(firebaseHookupsUser);
                        // View updates and the delayed overlay hide are posted to the activity's
                        // UI thread.
                        SwipegameFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The counter was already incremented after the overlay was
                                // offered, so an ask at 3 reads 4 here and falls in [3, 15),
                                // sending the three-swipe event; an ask at 15 reads 16 and sends
                                // the fifteen-swipe event.
                                int swipeCount = SharedPreferencesHelper.getSavedInt(getContext(), "..addProfileSwipeCountKey" + AppUserManager.getInstance().getProfile().getId(), 0);
                                if (swipeCount >= FIRST_UPLOAD_ASK && swipeCount < SECOND_UPLOAD_ASK) {
                                    AnalyticsWrapper.sendEvent("TUTORIAL::PictureUpload3Swipes::Upload", "TUTORIAL::PictureUpload3Swipes::Upload", null);
                                } else {
                                    AnalyticsWrapper.sendEvent("TUTORIAL::PictureUpload15Swipes::Upload", "TUTORIAL::PictureUpload15Swipes::Upload", null);
                                }

                                overlayProfileProgress.setVisibility(View.GONE);
                                // The overlay closes 1.5 seconds after the progress indicator
                                // disappears.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MainMenuActivity) getActivity()).hideAddProfilePictureOverlay();
                                    }
                                }, 1500);
                            }
                        });
                    }

                    @Override
                    public void onUploadFailed(String errorResponse) {
                        // On failure the progress indicator goes away and both buttons return, so
                        // the user can retry or choose later.
                        SwipegameFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                overlayProfileProgress.setVisibility(View.GONE);
                                uploadPhotoButton.setVisibility(View.VISIBLE);
                                overlayLaterButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onProgress(int progress) {
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                AppUserManager.getInstance().getProfile().getImages().remove(profileImage);
            }
        }
    }

    @Override
    public void onPictureCanceled() {
        // do nothing
    }


    @Override
    public void onResume() {
        super.onResume();
        // A sticky PictureIndexEvent is consumed once: it is removed before use so a later resume
        // does not scroll again.
        PictureIndexEvent event = EventBus.getDefault().getStickyEvent(PictureIndexEvent.class);
        if(event != null){
            EventBus.getDefault().removeStickyEvent(event);
            swipeView.getFirstCard().getPicturesGallery().getPicturesView().scrollToPosition(event.index);
        }
    }

    /**
     * Delivered on the main thread after a fetch. The views are reset to the new data, the
     * empty-state panel is chosen, and the searching animation is hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwipeProfilesFetched(SwipegameProfilesFetchedEvent event){
        swipeView.resetViews(true);
        setupEmptyCards();
        showSearching(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before setupSwipes ensures a fetch started there cannot finish before this
        // fragment subscribes to its result event.
        EventBus.getDefault().register(this);
        // The top card's picture index is read before resetViews and restored after it, so the
        // same picture stays in view.
        int index = swipeView.getPictureIndex();
        swipeView.resetViews(true);
        setPictureIndex(index);

        setupSwipes();
    }

    /**
     * Unregistering stops fetch events from reaching a stopped fragment. Both timers are
     * cancelled, and pending swipes are sent right away instead of waiting for the delayed timer.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        sendSwipesTimer.cancel();
        if(swipegameCountdownTimer != null)
            swipegameCountdownTimer.cancel();
        SwipegameDataManager.getInstance().sendSwipes(getContext());
    }

    @Override
    public boolean onBackPressed() {
        // Back with the panel open closes and applies the filter and consumes the press by
        // returning true.
        if(filterLayout.getVisibility() == View.VISIBLE){
            hideFilter();
            return true;
        }
        // Otherwise the countdown is stopped and false lets the default back handling proceed.
        if(swipegameCountdownTimer != null) {
            swipegameCountdownTimer.cancel();
        }
        return false;
    }

    @Override
    public View onSaveTabFragmentInstance(Bundle stateBundle) {
        return null;
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle stateBundle) {

    }

    @Override
    public void onTabFragmentPresented(TabStacker.PresentReason presentReason) {

    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason dismissReason) {

    }
}
