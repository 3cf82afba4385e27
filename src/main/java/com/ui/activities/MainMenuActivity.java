package com.ui.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.analytics.AnalyticsWrapper;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.casualhookup.android.R;
import com.chat.ConversationHelper;
import com.chat.FirebaseConversation;
import com.chat.FirebaseHookupsUser;
import com.zenmenia.Profile;
import com.zenmenia.network.ProfileData;
import com.obvara.ConversationUpdatedEvent;
import com.obvara.ConversationsAddedEvent;
import com.obvara.KeyboardHideEvent;
import com.obvara.KeyboardShowEvent;
import com.obvara.NoInternetEvent;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.reflect.TypeToken;
import com.syvitra.AppUserManager;
import com.syvitra.GlobalDataManager;
import com.syvitra.MatchesManager;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.ui.fragments.BaseFragment;
import com.ui.fragments.ChatFragment;
import com.ui.fragments.ConversationsFragment;
import com.ui.fragments.DiscoveryFragment;
import com.ui.fragments.HomeFragment;
import com.ui.fragments.ProfileFragment;
import com.ui.fragments.SwipegameFragment;
import com.utils.NetworkImageWrapper;
import com.utils.SingleShotLocationProvider;
import com.utils.Utils;

import fr.arnaudguyon.tabstacker.TabStacker;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen with a bottom tab bar. TabStacker keeps a separate fragment stack for each tab, and
 * navStack keeps the history of tabs visited so Back can return to earlier tabs.
 */
public class MainMenuActivity extends BaseActivity {

    //fragments
    private ProfileFragment profileFragment;
    private HomeFragment homeFragment;
    private DiscoveryFragment discoveryFragment;
    private SwipegameFragment swipegameFragment;
    private ConversationsFragment conversationsFragment;

    //TabStacker
    public TabStacker tabStacker;
    /**
     * Previously visited tab tags, most recent on top. It is not saved in savedInstanceState, so
     * after recreation it starts empty.
     */
    Stack<String> navStack;
    /**
     * Tag of the tab last selected, null before the first. Each new selection pushes it onto
     * navStack when it is set.
     */
    String currentTab;

    //views
    private ViewGroup root;
    private Toolbar toolbar;
    public TabLayout mainTabs;
    public View addProfilePictureOverlay;
    public View unreadMessagesIndicator;
    private View matchOverlay;

    public static final String HOME_TAB_TAG = ".homeTab";
    public static final int HOME_TAB_POSITION = 0;
    public static final String PROFILE_TAB_TAG = ".profileTab";
    public static final int PROFILE_TAB_POSITION = 0;
    public static final String DISCOVERY_TAB_TAG = ".discoveryTab";
    public static final int DISCOVERY_TAB_POSITION = 0;
    public static final String SWIPEGAME_TAB_TAG = ".swipegameTab";
    /**
     * Positions follow the order tabs are added in setupTabbar: profile 0, swipegame 1, chat 2.
     */
    public static final int SWIPEGAME_TAB_POSITION = 1;
    public static final String CHAT_TAB_TAG = ".chatTab";
    public static final int CHAT_TAB_POSITION = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("LIFECYCLE DEBUG", "MAIN ON CREATE");
        initialize();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow();
        }

        //init ConversationHelper
        ConversationHelper.getInstance().init(getApplicationContext(), AppUserManager.getInstance().getProfile());

        //fetch matched profile data
        MatchesManager.getInstance().fetchMatchedProfiles(getBaseContext());

        setContentView(R.layout.activity_main_menu);

        //keyboard listener
        attachKeyboardListeners();

        //the instance that handles tab navigation
        tabStacker = new TabStacker(getSupportFragmentManager(), R.id.fragment_placeholder);
        // Restores each tab's fragment stack after the activity is recreated.
        if (savedInstanceState != null) {
            tabStacker.restoreInstance(savedInstanceState);
            tabStacker.getCurrentTabName();
        }

        // Only TabStacker state is restored. Tab history starts over on every create.
        navStack = new Stack<>();

        // inflate must run after setContentView so findViewById finds the views. setupUi must run
        // before any tab is selected, because the selection listener is attached there.
        inflate();
        setupUi();

        // When no deeplink is handled, the screen opens on the swipe game tab.
        if (!parseDeeplink()) {
            //select swiper tab
            currentTab = SWIPEGAME_TAB_TAG;
            TabLayout.Tab swipegameTab = mainTabs.getTabAt(SWIPEGAME_TAB_POSITION);
            swipegameTab.select();
        }
    }

    /**
     * toolbarLayout and toastLayout are not declared in this class; they are fields inherited from
     * BaseActivity.
     */
    private void inflate() {
        toolbar = findViewById(R.id.toolbar);
        toolbarLayout = findViewById(R.id.toolbar_layout);
        root = findViewById(R.id.root);
        mainTabs = findViewById(R.id.main_tabs);
        addProfilePictureOverlay = findViewById(R.id.add_picture_overlay);
        matchOverlay = findViewById(R.id.matches_overlay);
        toastLayout = findViewById(R.id.toast);
    }

    private void setupUi() {
        setSupportActionBar(toolbar);
        setupTabbar();
        setupToast();
    }

    /**
     * Three tabs are added in a fixed order. The tag set on each is what both listener switches
     * compare against.
     */
    private void setupTabbar() {
        //profile tab
        View profileView = getLayoutInflater().inflate(R.layout.main_menu_tab_view_layout, mainTabs, false);
        ((ImageView) profileView.findViewById(R.id.tab_icon)).setImageResource(R.drawable.my_profile_selector);
        TabLayout.Tab tab = mainTabs.newTab().setCustomView(profileView).setTag(PROFILE_TAB_TAG);
        mainTabs.addTab(tab);

        //swiper tab
        View swiperView = getLayoutInflater().inflate(R.layout.main_menu_tab_view_layout, mainTabs, false);
        ((ImageView) swiperView.findViewById(R.id.tab_icon)).setImageResource(R.drawable.cards_selector);
        tab = mainTabs.newTab().setCustomView(swiperView).setTag(SWIPEGAME_TAB_TAG);
        mainTabs.addTab(tab);

        //chat tab
        View chatView = getLayoutInflater().inflate(R.layout.main_menu_tab_view_layout, mainTabs, false);
        // The chat tab's dot view is kept so showUnreadIndicator can toggle it later.
        unreadMessagesIndicator = chatView.findViewById(R.id.dot);
        ((ImageView) chatView.findViewById(R.id.tab_icon)).setImageResource(R.drawable.chat_selector);
        tab = mainTabs.newTab().setCustomView(chatView).setTag(CHAT_TAB_TAG);
        mainTabs.addTab(tab);


        mainTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab being left must be pushed before currentTab is overwritten below, or the
                // history would record the new tab instead.
                if (currentTab != null) {
                    pushToNavStack(currentTab);
                }
                switch (String.valueOf(tab.getTag())) {
                    case PROFILE_TAB_TAG:
                        onProfileTabSelected(false);
                        currentTab = PROFILE_TAB_TAG;
                        break;
                    case HOME_TAB_TAG:
                        onHomeTabSelected(false);
                        currentTab = HOME_TAB_TAG;
                        break;
                    case DISCOVERY_TAB_TAG:
                        onDiscoveryTabSelected(false);
                        currentTab = DISCOVERY_TAB_TAG;
                        break;
                    case SWIPEGAME_TAB_TAG:
                        onSwipegameTabSelected(false);
                        currentTab = SWIPEGAME_TAB_TAG;
                        break;
                    case CHAT_TAB_TAG:
                        onChatTabSelected(false);
                        currentTab = CHAT_TAB_TAG;
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Reselecting a tab passes resetStack true. The tab goes back to its root fragment, or
            // scrolls to the top if the root is already showing.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                switch (String.valueOf(tab.getTag())) {
                    case PROFILE_TAB_TAG:
                        onProfileTabSelected(true);
                        break;
                    case HOME_TAB_TAG:
                        onHomeTabSelected(true);
                        break;
                    case DISCOVERY_TAB_TAG:
                        onDiscoveryTabSelected(true);
                        break;
                    case SWIPEGAME_TAB_TAG:
                        onSwipegameTabSelected(true);
                        currentTab = SWIPEGAME_TAB_TAG;
                        break;
                    case CHAT_TAB_TAG:
                        onChatTabSelected(true);
                        break;
                }
            }
        });
    }

    /**
     * Any earlier entry for the tag is removed before pushing, so each tag appears at most once
     * and the most recent is on top. Example: [profile, chat] plus profile gives [chat, profile].
     * Iterator.remove is used so the stack can be changed while it is being walked.
     */
    private void pushToNavStack(String tabName) {
        Iterator i = navStack.iterator();
        while (i.hasNext()) {
            String s = (String) i.next();
            if (s.equals(tabName)) {
                i.remove();
            }
        }
        navStack.push(tabName);
    }

    public ViewGroup getRootLayout() {
        return root;
    }

    /**
     * resetStack true drops everything pushed on this tab and shows its root again. Otherwise
     * switchToTab restores the tab's saved stack. When it returns false there is none yet, so the
     * root fragment is created.
     */
    private void onProfileTabSelected(boolean resetStack) {
        if (resetStack) {
            tabStacker.clearTabStack();
            showProfileFragment();
        } else {
            if (!tabStacker.switchToTab(PROFILE_TAB_TAG)) {
                showProfileFragment();
            }
        }
    }

    /**
     * One instance per tab is created on first use and reused on later selections.
     */
    private void showProfileFragment() {
        if (profileFragment == null) {
            profileFragment = new ProfileFragment();
        }

        tabStacker.replaceFragment(profileFragment, null);
    }


    private void onHomeTabSelected(boolean resetStack) {
        if (resetStack) {
            if (tabStacker.getCurrentTopFragment() instanceof HomeFragment) {
                homeFragment.scrollToTop();
            } else {
                tabStacker.clearTabStack();
                showHomeFragment();
            }
        } else {
            if (!tabStacker.switchToTab(HOME_TAB_TAG)) {
                showHomeFragment();
            }
        }
    }

    private void showHomeFragment() {
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        }

        tabStacker.replaceFragment(homeFragment, null);
    }

    private void onDiscoveryTabSelected(boolean resetStack) {
        if (resetStack) {
            if (tabStacker.getCurrentTopFragment() instanceof DiscoveryFragment) {
                discoveryFragment.scrollToTop();
            } else {
                tabStacker.clearTabStack();
                showDiscoveryFragment();
            }
        } else {
            if (!tabStacker.switchToTab(DISCOVERY_TAB_TAG)) {
                showDiscoveryFragment();
            }
        }
    }

    private void showDiscoveryFragment() {
        if (discoveryFragment == null) {
            discoveryFragment = new DiscoveryFragment();
        }

        tabStacker.replaceFragment(discoveryFragment, null);
    }

    private void onSwipegameTabSelected(boolean resetStack) {
        if (resetStack) {
            tabStacker.clearTabStack();
            showSwipegameFragment();
        } else {
            if (!tabStacker.switchToTab(SWIPEGAME_TAB_TAG)) {
                showSwipegameFragment();
            }
        }
    }

    private void showSwipegameFragment() {
        if (swipegameFragment == null) {
            swipegameFragment = new SwipegameFragment();
        }

        tabStacker.replaceFragment(swipegameFragment, null);
    }

    private void onChatTabSelected(boolean resetStack) {
        if (resetStack) {
            if (tabStacker.getCurrentTopFragment() instanceof ConversationsFragment) {
                ((ConversationsFragment) tabStacker.getCurrentTopFragment()).scrollToTop();
            } else {
                tabStacker.clearTabStack();
                showChatFragment();
            }
        } else {
            if (!tabStacker.switchToTab(CHAT_TAB_TAG)) {
                showChatFragment();
            }
        }
    }

    public void showChatFragment() {
        if (conversationsFragment == null) {
            conversationsFragment = new ConversationsFragment();
        }

        tabStacker.replaceFragment(conversationsFragment, null);
    }

    /**
     * Adds the fragment on top of the current tab's stack, so Back inside that tab removes it
     * again.
     */
    public void pushFragment(Fragment f) {
        tabStacker.addFragment(f, null);
    }

    /**
     * Only swipe counts 3 and 15 send analytics; any other count shows the overlay silently. The
     * click listener is replaced on every call, so the skip event matches the latest count.
     */
    public void showAddProfilePictureOverlay(final int swipeCount) {

        if (swipeCount == 3) {
            AnalyticsWrapper.sendEvent("TUTORIAL::PictureUpload3Swipes::Show", "TUTORIAL::PictureUpload3Swipes::Show", null);
        } else if (swipeCount == 15) {
            AnalyticsWrapper.sendEvent("TUTORIAL::PictureUpload15Swipes::Show", "TUTORIAL::PictureUpload15Swipes::Show", null);
        }

        addProfilePictureOverlay.setVisibility(View.VISIBLE);
        Button laterButton = addProfilePictureOverlay.findViewById(R.id.later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAddProfilePictureOverlay();
                if (swipeCount == 3) {
                    AnalyticsWrapper.sendEvent("TUTORIAL::PictureUpload3Swipes::Skip", "TUTORIAL::PictureUpload3Swipes::Skip", null);
                } else if (swipeCount == 15) {
                    AnalyticsWrapper.sendEvent("TUTORIAL::PictureUpload15Swipes::Skip", "TUTORIAL::PictureUpload15Swipes::Skip", null);
                }
            }
        });
    }

    public void hideAddProfilePictureOverlay() {
        addProfilePictureOverlay.setVisibility(View.GONE);
    }

    public void showMatchOverlay(final Profile otheruserProfile) {
        matchOverlay.setVisibility(View.VISIBLE);
        Button chatButton = matchOverlay.findViewById(R.id.chat);
        Button keepPlayingButton = matchOverlay.findViewById(R.id.keep_playing);
        ImageView myProfile = matchOverlay.findViewById(R.id.my_profile_picture);
        ImageView otherProfile = matchOverlay.findViewById(R.id.other_profile_picture);

        // The user's own picture is set only when the profile has images. With an empty avatar URL
        // a placeholder is chosen: "male" gets the male one, any other gender the female one.
        if (!AppUserManager.getInstance().getProfile().getImages().isEmpty()) {
            String url = AppUserManager.getInstance().getProfile().getAvatar();
            if (!Utils.isNullOrEmpty(url)) {
                NetworkImageWrapper.setRoundImage(getBaseContext(), url, myProfile);
            } else {
                if (AppUserManager.getInstance().getProfile().getGender().equals("male")) {
                    NetworkImageWrapper.setRoundImage(getBaseContext(), R.drawable.placeholder_fullpic_avatar, myProfile);
                } else {
                    NetworkImageWrapper.setRoundImage(getBaseContext(), R.drawable.placeholder_fullpic_female_avatar, myProfile);
                }
            }
        }

        // Shows the first of the other user's images, if there are any.
        if (!otheruserProfile.getImages().isEmpty()) {
            NetworkImageWrapper.setRoundImage(getBaseContext(), otheruserProfile.getImages().get(0).getUrl(), otherProfile);
        }


        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final FirebaseDatabase database = FirebaseDatabase.getInstance();
                final DatabaseReference userRef = database.getReference("users");
                // Reads the whole "users" node once. Navigation happens only when the read
                // succeeds; if it is cancelled, nothing happens and the overlay stays.
                userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        //check if we already have a user object
                        FirebaseHookupsUser fbUser;
                        if (!dataSnapshot.hasChild(otheruserProfile.getId())) {
                            fbUser = new FirebaseHookupsUser(otheruserProfile.getId(), otheruserProfile.getName());
                        } else {
                            fbUser = dataSnapshot.child(otheruserProfile.getId()).getValue(FirebaseHookupsUser.class);
                        }
                        hideMatchOverlay();
                        // The chat tab is selected before the push so the ChatFragment lands on
                        // the chat tab's stack.
                        mainTabs.getTabAt(CHAT_TAB_POSITION).select();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(".userProfileExtra", otheruserProfile);
                        ChatFragment chatFragment = new ChatFragment();
                        chatFragment.setArguments(bundle);
                        pushFragment(chatFragment);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }


                });
            }
        });

        keepPlayingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMatchOverlay();
            }
        });
    }

    public void hideMatchOverlay() {
        matchOverlay.setVisibility(View.GONE);
    }


    /**
     * Returns 0 when the platform has no status_bar_height dimension.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns 0 if the theme lacks actionBarSize. The TypedArray is recycled once read.
     */
    public int getActionBarSize() {
        TypedArray actionbarSizeTypedArray = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int result = (int) actionbarSizeTypedArray.getDimension(0, 0);
        actionbarSizeTypedArray.recycle();
        return result;
    }

    public void showUnreadIndicator(boolean value) {
        if (unreadMessagesIndicator != null) {
            // INVISIBLE keeps the dot's space in the tab layout. The null check covers calls made
            // before setupTabbar.
            unreadMessagesIndicator.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Back is handled in this order: visible overlays, then the top fragment's own handler, then
     * TabStacker popping inside the current tab, then the tab history, and only when that is empty
     * the default behaviour.
     */
    @Override
    public void onBackPressed() {

        if (addProfilePictureOverlay.getVisibility() == View.VISIBLE) {
            hideAddProfilePictureOverlay();
        } else if (matchOverlay.getVisibility() == View.VISIBLE) {
            hideMatchOverlay();
        } else {
            if (tabStacker.getCurrentTopFragment() instanceof BaseFragment
                    && ((BaseFragment) tabStacker.getCurrentTopFragment()).onBackPressed()) {
                return;
            } else {
                if (tabStacker.onBackPressed()) {
                    return;
                }
            }

            if (navStack.isEmpty()) {
                super.onBackPressed();
            } else {
                // Selecting the popped tab fires onTabSelected, which pushes the tab being left
                // back onto navStack. The second pop below removes that entry. Example: with
                // navStack [swipe, chat] on the profile tab, Back pops chat, selects it and pushes
                // profile, giving [swipe, profile]. The extra pop leaves [swipe].
                switch (navStack.pop()) {
                    case HOME_TAB_TAG:
                        mainTabs.getTabAt(HOME_TAB_POSITION).select();
                        break;
                    case PROFILE_TAB_TAG:
                        mainTabs.getTabAt(PROFILE_TAB_POSITION).select();
                        break;
                    case DISCOVERY_TAB_TAG:
                        mainTabs.getTabAt(DISCOVERY_TAB_POSITION).select();
                        break;
                    case SWIPEGAME_TAB_TAG:
                        mainTabs.getTabAt(SWIPEGAME_TAB_POSITION).select();
                        break;
                    case CHAT_TAB_TAG:
                        mainTabs.getTabAt(CHAT_TAB_POSITION).select();
                        break;
                }
                //remove next (the current) tab from the stack since pushtonavstack adds the tab
                if (!navStack.isEmpty()) {
                    navStack.pop();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoInternetConnection(NoInternetEvent event) {
        Utils.showNoInternetPopup(this, getString(R.string.ok), null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardShowEvent(KeyboardShowEvent event) {

        if (mainTabs != null) {
            mainTabs.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardHideEvent(KeyboardHideEvent event) {
        // The handler is created on the main thread, so the tab bar is shown again there, 100 ms
        // after the keyboard hides.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mainTabs != null) {
                    mainTabs.setVisibility(View.VISIBLE);
                }
            }
        }, 100);
    }

    /**
     * The indicator shows if any conversation has no lastSeen entry for the current user, or a
     * timestamp later than it. Both values are treated as seconds and scaled to milliseconds, for
     * example 1500 s becomes 1,500,000 ms. An empty list hides the indicator, and the loop stops
     * at the first unread conversation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationsUpdatedEvent(ConversationUpdatedEvent event) {
        boolean show = false;
        List<FirebaseConversation> fbConvs = ConversationHelper.getInstance().getConversationsAsList();
        for (FirebaseConversation fbConv : fbConvs) {
            Date lastMessageTime;
            Date lastSeen = null;
            if (fbConv.lastSeen != null && fbConv.lastSeen.containsKey(AppUserManager.getInstance().getProfile().getId())) {
                lastSeen = new Date(fbConv.lastSeen.get(AppUserManager.getInstance().getProfile().getId()) * 1000);
            }
            lastMessageTime = new Date(fbConv.timestamp * 1000);
            if (lastSeen == null || lastMessageTime.after(lastSeen)) {
                show = true;
                break;
            }
        }
        showUnreadIndicator(show);
    }

    /**
     * Uses the same unread rule as onConversationsUpdatedEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationsAddedEvent(ConversationsAddedEvent event) {
        boolean show = false;
        List<FirebaseConversation> fbConvs = ConversationHelper.getInstance().getConversationsAsList();
        for (FirebaseConversation fbConv : fbConvs) {
            Date lastMessageTime;
            Date lastSeen = null;
            if (fbConv.lastSeen != null && fbConv.lastSeen.containsKey(AppUserManager.getInstance().getProfile().getId())) {
                lastSeen = new Date(fbConv.lastSeen.get(AppUserManager.getInstance().getProfile().getId()) * 1000);
            }
            lastMessageTime = new Date(fbConv.timestamp * 1000);
            if (lastSeen == null || lastMessageTime.after(lastSeen)) {
                show = true;
                break;
            }
        }
        showUnreadIndicator(show);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public View getBottomNavBar() {
        return mainTabs;
    }

    public SwipegameFragment getSwipegameFragment() {
        return swipegameFragment;
    }

    public ProfileFragment getMyProfileFragment() {
        return profileFragment;
    }

    public ConversationsFragment getConversationsFragment() {
        return conversationsFragment;
    }

    /**
     * For "match", the chat tab is opened. A profile fragment for the id in paramValue is pushed
     * only when paramKey is non-empty. For "message", the profile is fetched first. Any other
     * target is ignored.
     */
    @Override
    protected void onUrlParsed(String receiverId, String url, String target, String paramKey, String paramValue) {

        if ("match".equals(target)) {
            currentTab = CHAT_TAB_TAG;
            mainTabs.getTabAt(CHAT_TAB_POSITION).select();

            if (paramKey != null && !paramKey.equals("")) {

                ProfileFragment profileFragment = new ProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable(".userProfileIdExtra", paramValue);
                profileFragment.setArguments(bundle);
                pushFragment(profileFragment);

            }
        } else if ("message".equals(target)) {
            fetchProfileAndGoToChat(paramValue);
        }
    }

    /**
     * Requests the profile with its images. On success it opens the chat tab and pushes a
     * ChatFragment. A null profile or a failed request changes nothing.
     */
    private void fetchProfileAndGoToChat(String profileId) {
        Map<String, Object> params = new HashMap<>();
        String[] with = {"images"};
        params.put("with", with);

        // The action bar is hidden before the request is sent, whatever its outcome.
        hideActionBar();

        APIRequest getProfileRequest = new APIRequest(Request.Method.GET, "api/v1/profiles/" + profileId, params, true);

        getProfileRequest.run(this, new TypedAPIRequestListener<BaseResponse<ProfileData>>(new TypeToken<BaseResponse<ProfileData>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<ProfileData> response) {
                if (response.data.profile != null) {
                    if (currentTab == null) {
                        currentTab = CHAT_TAB_TAG;
                    }
                    mainTabs.getTabAt(CHAT_TAB_POSITION).select();

                    ChatFragment chatFragment = new ChatFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(".userProfileExtra", response.data.profile);
                    chatFragment.setArguments(bundle);
                    pushFragment(chatFragment);
                }
            }

            @Override
            public void onFailed(VolleyError error) {
            }
        });
    }

    /**
     * Nothing is done when toastLayout is absent.
     */
    @Override
    protected void getToastData(String url) {
        if (toastLayout != null) {
            // The id is everything after the first "profileId=", including any later parameters.
            // If the URL lacks it, indexOf returns -1 and the substring starts at index 9.
            int idIndex = url.indexOf("profileId=") + "profileId=".length();
            String profileIdText = url.substring(idIndex);

            // No toast is shown for the user's own profile or for a profile already in the matched
            // set.
            if (!AppUserManager.getInstance().getProfile().getId().equals(profileIdText)
                    && !MatchesManager.getInstance().getMatchedProfiles().containsKey(profileIdText)) {
                Map<String, Object> params = new HashMap<>();
                String[] with = {"images"};
                params.put("with", with);

                APIRequest getProfileRequest = new APIRequest(Request.Method.GET, "api/v1/profiles/" + profileIdText, params, true);

                getProfileRequest.run(this, new TypedAPIRequestListener<BaseResponse<ProfileData>>(new TypeToken<BaseResponse<ProfileData>>() {
                }) {
                    @Override
                    public void onSuccess(BaseResponse<ProfileData> response) {
                        if (response.data.profile != null) {
                            setupToastView(response.data.profile);
                        }
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        Log.d("NETWORK DEBUG", "ERROR");
                    }
                });
            }


        }
    }

    /**
     * Tapping the toast hides it, opens the chat tab and pushes that profile on top.
     */
    @Override
    protected void setupToastView(final Profile profile) {
        //setup views
        ImageView profilePicture = toastLayout.findViewById(R.id.toast_profile);
        TextView toastSubtitle = toastLayout.findViewById(R.id.toast_subtitle);

        // The picture is set only when the profile has at least one image.
        if (profile.getImages() != null && !profile.getImages().isEmpty()) {
            NetworkImageWrapper.setRoundImage(getBaseContext(), profile.getImages().get(0).getUrl(), profilePicture);
        }

        toastSubtitle.setText(String.format(getString(R.string.you_and_x_are_a_match), profile.getName()));

        toastLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideToast();
                if (currentTab == null) {
                    currentTab = CHAT_TAB_TAG;
                }
                mainTabs.getTabAt(CHAT_TAB_POSITION).select();

                ProfileFragment profileFragment = new ProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable(".userProfileExtra", profile);
                profileFragment.setArguments(bundle);
                pushFragment(profileFragment);
            }
        });

        showToast();
    }

    /**
     * Every resume sends at most one location update, and only with location permission. The
     * result is ignored either way.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("LIFECYCLE DEBUG", "MAIN ON RESUME");
        //request location and send to backend
        if (Utils.hasLocationPermissions(this)) {
            SingleShotLocationProvider.getInstance().requestSingleUpdate(getBaseContext(), new SingleShotLocationProvider.LocationCallback() {
                @Override
                public void onNewLocationAvailable(Location location) {
                    if (location != null) {
                        HashMap<String, Object> params = new HashMap<>();
                        HashMap<String, Float> loc = new HashMap<>();
                        // Coordinates are narrowed to float before sending.
                        loc.put("lat", (float) location.getLatitude());
                        loc.put("lon", (float) location.getLongitude());
                        params.put("location", loc);

                        APIRequest updateLocationRequest = new APIRequest(Request.Method.PUT, "api/v1/me/profile/location", params, true);
                        updateLocationRequest.run(getApplicationContext(), new APIRequestListener() {
                            @Override
                            public void onSuccess(String object) {

                            }

                            @Override
                            public void onFailed(VolleyError error) {

                            }

                        });
                    }
                }

                @Override
                public void onLocationUnavailable() {
                }
            });
        }

        // A missing profile or token triggers a reload from the cache. Only if the profile is
        // still missing afterwards does the app restart at the login options with a cleared task.
        // A missing token alone does not leave this screen.
        if (AppUserManager.getInstance().getProfile() == null || GlobalDataManager.getInstance().getToken() == null) {
            AppUserManager.getInstance().getCachedUserProfile(getBaseContext());
            if (AppUserManager.getInstance().getProfile() == null) {
                //clear backstack and reset to login options activity
                Intent intent = new Intent(getBaseContext(), LoginOptionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }
}
