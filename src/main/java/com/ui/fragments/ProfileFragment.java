/*
 * Shows one user's profile full screen inside a tab stack, with a picture gallery on top and a
 * bottom panel holding name, age, distance and bio. setupUi finds the profile in this order: the
 * arguments, the swipe-game cache, the matches cache, a server request, and finally the signed-in
 * user's own profile. setupButtons then picks the button set for three cases: your own profile, a
 * matched profile, or any other profile. When opened from discovery, the gallery starts at the
 * card's screen rectangle and animates to full layout. Backing out reverses that animation and
 * then tells the swipe-game fragment to swipe right or left. Drag state in startY and
 * startBottomPosY is shared by the touch listener, the gallery drag listener and dragBottomLayout.
 */
package com.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.casualhookup.android.R;
import com.chat.ConversationHelper;
import com.zenmenia.Profile;
import com.zenmenia.network.ProfileData;
import com.obvara.BlockUserEvent;
import com.google.gson.reflect.TypeToken;
import com.syvitra.AppUserManager;
import com.syvitra.MatchesManager;
import com.syvitra.SwipegameDataManager;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.ui.activities.MainMenuActivity;
import com.utils.Utils;
import com.utils.ViewPosition;
import com.obrora.ScrollableGalleryView;

import fr.arnaudguyon.tabstacker.TabStacker;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends BaseFragment implements TabStacker.TabStackInterface {

    /**
     * Shown profile; stays null until resolved, and everything that renders checks it first.
     */
    private Profile profile;
    ScrollableGalleryView pictureGallery;
    View topMask;
    TextView descriptionView;
    Button messageButton;
    Button editProfileButton;
    View bottomLayout;
    TextView nameAgeView;
    TextView distanceView;
    TextView reportView;
    TextView blockView;
    Guideline infoGuideline;
    Guideline galleryGuideline;
    ImageButton likeButton;
    ImageButton skipButton;
    ImageView topRightButton;
    ConstraintLayout constraintLayout;
    /**
     * Id of the profile to show, read from the arguments; null means the caller either passed a
     * full profile or wants the user's own.
     */
    String profileId;
    /**
     * Screen rectangle of the card this profile was opened from; the entrance starts the gallery
     * there and the exit returns it there.
     */
    ViewPosition initialViewPosition;
    /**
     * True when opened from discovery; switches on the card-to-full-screen animation in both
     * directions and makes back navigation animate out.
     */
    boolean animateTransition;
    /**
     * Options panel with the report and block entries; shown together with fakeMenuOverlay, which
     * catches taps outside it to close both.
     */
    View fakeMenu;
    View fakeMenuOverlay;
    /**
     * Set by onTabFragmentPresented and read in setupUi, so the tab stack must present this
     * fragment before its view is built when animateTransition is true.
     */
    TabStacker.PresentReason presentReason;
    /**
     * While true, the like and skip buttons do nothing; set while a report or block popup is open
     * and cleared on cancel or on re-presentation.
     */
    public boolean blockLikePass = false;
    View currentView;

    /**
     * Pending swipe requests, read by the delayed runnable in animateTransitionOut once the exit
     * animation is under way, then reset so each swipe runs once.
     */
    public boolean shouldLike, shouldSkip;
    /**
     * Passed to swipeLeft for the next skip only; set when the skip comes from a block event and
     * reset after use.
     */
    public boolean ignoreSkipTutorial;

    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment_layout, container, false);

        inflate(rootView);
        setupUi();

        currentView = rootView;

        // Only the fragment on top of the tab stack goes fullscreen here; a fragment created
        // beneath it gets fullscreen later from onTabFragmentPresented.
        if(((MainMenuActivity)getActivity()).tabStacker.getCurrentTopFragment() == this) {
            toggleFullscreen(true);
        }

        return rootView;
    }

    /**
     * Binds every view field; it must run before setupUi, which configures these views.
     */
    private void inflate(View rootView) {
        constraintLayout = rootView.findViewById(R.id.profile_layout);
        pictureGallery = rootView.findViewById(R.id.picture_gallery);
        topMask = rootView.findViewById(R.id.top_mask);
        editProfileButton = rootView.findViewById(R.id.edit_profile_button);
        messageButton = rootView.findViewById(R.id.message_button);
        likeButton = rootView.findViewById(R.id.like_button);
        skipButton = rootView.findViewById(R.id.skip_button);
        topRightButton = rootView.findViewById(R.id.top_right_icon);
        bottomLayout = rootView.findViewById(R.id.profile_info_layout);
        galleryGuideline = rootView.findViewById(R.id.profile_image_guideline);
        infoGuideline = rootView.findViewById(R.id.profile_info_guideline);

        nameAgeView = rootView.findViewById(R.id.user_info);
        distanceView = rootView.findViewById(R.id.user_distance);
        descriptionView = rootView.findViewById(R.id.description);

        fakeMenuOverlay = rootView.findViewById(R.id.fake_menu_overlay);
        fakeMenu = rootView.findViewById(R.id.fake_options_menu);
        reportView = rootView.findViewById(R.id.profile_report);
        blockView = rootView.findViewById(R.id.profile_block);
    }

    private void setupUi() {
        if (getArguments() != null) {
            // The profile id, the full profile, the discovery flag and the card position all come
            // from arguments; the position is read only when the discovery flag is set.
            profileId = getArguments().getString(".userProfileIdExtra");
            profile = (Profile) getArguments().getSerializable(".userProfileExtra");
            animateTransition = getArguments().getBoolean(".isFromDiscoveryExtra", false);
            if (animateTransition) {
                initialViewPosition = (ViewPosition) getArguments().getSerializable(".viewPositionExtra");
            }
        }

        // Lookup order for a missing profile: the swipe-game cache, then matched profiles, then
        // the network. With no id at all, the user's own profile is shown.
        if(profile == null) {
            if (profileId != null) {
                if (SwipegameDataManager.getInstance().getSwipegameProfiles().containsKey(profileId)) {
                    profile = SwipegameDataManager.getInstance().getSwipegameProfiles().get(profileId);
                } else if(MatchesManager.getInstance().getMatchedProfiles().containsKey(profileId)) {
                    profile = MatchesManager.getInstance().getMatchedProfiles().get(profileId);
                    // A profile taken from the matched cache gets relation 5 before it is
                    // displayed.
                    profile.setRelation(5);
                } else {
                    // The request is asynchronous, so profile stays null for now and setupProfile
                    // below is skipped; the success callback calls setupProfile once the data
                    // arrives.
                    fetchProfileFromServer(profileId);
                }
            } else {
                profile = AppUserManager.getInstance().getProfile();
            }
        }

        if (profile != null) {
            setupProfile();
        }

        ((MainMenuActivity) getActivity()).hideActionBar();

        // When the stack is being restored, the entrance is not replayed, and the layout jumps
        // straight to its collapsed state in the else branch.
        if (animateTransition && !presentReason.equals(TabStacker.PresentReason.RESTORING_STACK)) {
            ConstraintLayout.LayoutParams pictureLayoutParams = (ConstraintLayout.LayoutParams) pictureGallery.getLayoutParams();
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Margins pin the gallery to the card's rectangle. For example, screen width 1080,
            // card x 40 and width 500 give rightMargin 1080 - 40 - 500 = 540. Screen height 1920,
            // card y 300, height 700 and nav bar 150 give bottomMargin 770.
            pictureLayoutParams.leftMargin = initialViewPosition.x;
            pictureLayoutParams.rightMargin = metrics.widthPixels - initialViewPosition.x - initialViewPosition.width;
            pictureLayoutParams.bottomMargin = metrics.heightPixels - initialViewPosition.y - initialViewPosition.height - ((MainMenuActivity) getActivity()).getBottomNavBar().getHeight();
            pictureLayoutParams.topMargin = initialViewPosition.y;
            pictureGallery.setLayoutParams(pictureLayoutParams);
            // The 200 ms delay lets the gallery first lay out at the card position, so the
            // transition has that as its starting state.
            pictureGallery.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateTransitionIn(false);
                }
            }, 200);
        } else {
            // The non-animated path applies the collapsed guideline positions at once and shows
            // the top mask, which the animated path shows only when its transition ends.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.setGuidelineEnd(R.id.profile_info_guideline, (int) getResources().getDimension(R.dimen.min_profile_info_layout_height));
            constraintSet.setGuidelineEnd(R.id.profile_image_guideline, (int) getResources().getDimension(R.dimen.min_profile_gallery_bottom_offset));
            constraintSet.applyTo(constraintLayout);
            topMask.setVisibility(View.VISIBLE);
        }

        // When scrolling stops, the first fully visible picture index is handed to the swipe-game
        // fragment so the two galleries stay in step. The index can be -1 when no item is fully
        // visible.
        pictureGallery.getPicturesView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        int pictureIndex = ((LinearLayoutManager)pictureGallery.getPicturesView().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                        if (((MainMenuActivity)getActivity()).getSwipegameFragment() != null) {
                            ((MainMenuActivity)getActivity()).getSwipegameFragment().setPictureIndex(pictureIndex);
                        }
                        break;
                }
            }
        });

        // The gallery forwards vertical drags, so dragging the pictures also resizes the bottom
        // panel. onDraggingStarted records the starting guideline, which the later onDragging
        // calls measure from.
        pictureGallery.setDragListener(new ScrollableGalleryView.DragListener() {
            @Override
            public void onDragging(float startY, float yPos) {
                dragBottomLayout(startY, yPos);
            }

            @Override
            public void onDraggingStarted() {
                ConstraintLayout.LayoutParams infoLayoutParams = (ConstraintLayout.LayoutParams) infoGuideline.getLayoutParams();
                startBottomPosY = infoLayoutParams.guideEnd;
            }

            @Override
            public void onDraggingStopped() {
                settleBottomLayout();
            }
        });

        // The bottom panel gets its own drag handling, so a drag can start on either the gallery
        // or the panel.
        bottomLayout.setOnTouchListener(new MyOnTouchListener());
    }

    /**
     * Sets up the buttons and fills the views. If arguments exist without a picture index, getInt
     * gives 0; with no arguments at all, -1 is passed to the gallery.
     */
    private void setupProfile() {
        if (profile != null) {
            setupButtons();

            int pictureIndex = -1;
            if (getArguments() != null) {
                pictureIndex = getArguments().getInt(".pictureIndexExtra");
            }
            pictureGallery.setup(profile, pictureIndex);
            descriptionView.setText(profile.getBio());
            nameAgeView.setText(String.format(getString(R.string.name_age), profile.getName(), profile.getAge()));

            // Distance is filled in only for other users; on your own profile the view keeps its
            // layout text.
            if(!profile.getId().equals(AppUserManager.getInstance().getProfile().getId())) {
                distanceView.setText(String.format(getResources().getQuantityString(R.plurals.x_miles, profile.getDistance()), profile.getDistance()));
            }
        }
    }

    /**
     * Refreshes only the displayed data, for a profile whose contents changed. It leaves the
     * buttons alone and does not pass a picture index to the gallery.
     */
    public void updateProfileDetails() {
        if (profile != null) {
            pictureGallery.setup(profile);
            descriptionView.setText(profile.getBio());
            nameAgeView.setText(String.format(getString(R.string.name_age), profile.getName(), profile.getAge()));

            if(!profile.getId().equals(AppUserManager.getInstance().getProfile().getId())) {
                distanceView.setText(String.format(getResources().getQuantityString(R.plurals.x_miles, profile.getDistance()), profile.getDistance()));
            }
        }
    }

    /**
     * Wires every click handler, then shows the button set for one of three cases. INVISIBLE is
     * used instead of GONE so hidden buttons keep their place in the layout.
     */
    private void setupButtons() {
        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainMenuActivity) getActivity()).pushFragment(new EditProfileFragment());
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Held before the tab is cleared: clearing it removes this fragment.
                MainMenuActivity activity = (MainMenuActivity) getActivity();
                // Switches to tab 2 and empties its stack before pushing the chat. The chat gets
                // the existing conversation if there is one, otherwise the profile so a new
                // conversation can start.
                activity.mainTabs.getTabAt(2).select();
                activity.tabStacker.clearTabStack();
                activity.showChatFragment();

                ChatFragment chatFragment = new ChatFragment();
                Bundle bundle = new Bundle();
                if (ConversationHelper.getInstance().getConversationWithUserId(profile.getId()) != null) {
                    bundle.putSerializable(".conversationExtra", ConversationHelper.getInstance().getConversationWithUserId(profile.getId()));
                } else {
                    bundle.putSerializable(".userProfileExtra", profile);
                }
                chatFragment.setArguments(bundle);
                activity.pushFragment(chatFragment);

                activity.hideActionBar();
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a report or block popup is open, so the card can't be swiped away
                // behind the dialog.
                if(!blockLikePass)
                    like();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!blockLikePass)
                    skip();

            }
        });

        topRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same corner button opens settings on your own profile and the report/block
                // menu on anyone else's.
                if (isMyProfile()) {
                    SettingsFragment fragment = new SettingsFragment();
                    ((MainMenuActivity) getActivity()).pushFragment(fragment);
                } else {
                    showFakeMenu();
                }
            }
        });

        fakeMenuOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFakeMenu();
            }
        });

        reportView.setText(String.format(getString(R.string.report_x), profile.getName()));
        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only cancelling the popup clears the guard here; onTabFragmentPresented also
                // clears it when this fragment is shown again.
                blockLikePass = true;
                Utils.showReportPopup(getActivity(), profile, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        blockLikePass = false;
                    }
                });
            }
        });

        blockView.setText(String.format(getString(R.string.block_x), profile.getName()));
        blockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blockLikePass = true;
                Utils.showBlockPopup(getActivity(), profile, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        blockLikePass = false;
                    }
                });
            }
        });

        // Own profile shows only edit, a matched profile shows only message, and any other profile
        // shows like and skip.
        if (isMyProfile()) {
            editProfileButton.setVisibility(View.VISIBLE);
            messageButton.setVisibility(View.INVISIBLE);
            likeButton.setVisibility(View.INVISIBLE);
            skipButton.setVisibility(View.INVISIBLE);
            topRightButton.setImageResource(R.drawable.settings);
        } else if(profile.isMatched()){
            editProfileButton.setVisibility(View.INVISIBLE);
            messageButton.setVisibility(View.VISIBLE);
            likeButton.setVisibility(View.INVISIBLE);
            skipButton.setVisibility(View.INVISIBLE);
            topRightButton.setImageResource(R.drawable.dots_white);
        } else {
            editProfileButton.setVisibility(View.INVISIBLE);
            messageButton.setVisibility(View.INVISIBLE);
            likeButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.VISIBLE);
            topRightButton.setImageResource(R.drawable.dots_white);

        }
    }

    /**
     * Inside the swipe-game tab, the like is deferred: shouldLike is set and onBackPressed starts
     * the exit animation, whose delayed runnable swipes the card right. In other tabs the fragment
     * is simply popped.
     */
    private void like() {

        if (getActivity() != null && ((MainMenuActivity)getActivity()).tabStacker.getCurrentTabName().equals(".swipegameTab")) {
            if (((MainMenuActivity)getActivity()).getSwipegameFragment() != null) {
                shouldLike = true;
                onBackPressed();
            }
        } else {
            if (getActivity() != null) {
                ((MainMenuActivity)getActivity()).tabStacker.onBackPressed();
            }
        }
    }

    /**
     * Mirrors like(): in the swipe-game tab it sets shouldSkip so the exit swipes the card left,
     * and otherwise it pops the fragment.
     */
    private void skip() {
        if (getActivity() != null && ((MainMenuActivity)getActivity()).tabStacker.getCurrentTabName().equals(".swipegameTab")) {
            if (((MainMenuActivity)getActivity()).getSwipegameFragment() != null) {
                shouldSkip = true;
                onBackPressed();
            }
        } else {
            if (getActivity() != null) {
                ((MainMenuActivity)getActivity()).tabStacker.onBackPressed();
            }
        }
    }

    private void fetchProfileFromServer(String profileId) {

        Map<String, Object> params = new HashMap<>();
        // The "with" parameter asks the server to include the images and distance in the profile
        // response.
        String[] associated = {"images", "distance"};
        params.put("with", associated);
        APIRequest getProfileRequest = new APIRequest(Request.Method.GET, "api/v1/profiles/" + profileId, params, true);
        getProfileRequest.run(getContext(), new TypedAPIRequestListener<BaseResponse<ProfileData>>(new TypeToken<BaseResponse<ProfileData>>(){}) {
            @Override
            public void onSuccess(BaseResponse<ProfileData> response) {

                // A response without a profile leaves the screen unfilled and shows no error.
                if(response.data.profile != null) {
                    profile = response.data.profile;
                    setupProfile();
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                // Without the profile the screen is blank, so the error is shown and its button
                // asks again.
                if (isAdded()) {
                    Utils.showGenericServerErrorPopup(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            fetchProfileFromServer(profileId);
                        }
                    });
                }
            }
        });
    }

    /**
     * A null profile counts as not yours, so the button setup falls to the other cases.
     */
    private boolean isMyProfile() {
        return profile == null ? false : profile.getId().equals(AppUserManager.getInstance().getProfile().getId());
    }

    private void showFakeMenu() {
        fakeMenu.setVisibility(View.VISIBLE);
        fakeMenuOverlay.setVisibility(View.VISIBLE);
    }

    private void hideFakeMenu() {
        fakeMenu.setVisibility(View.GONE);
        fakeMenuOverlay.setVisibility(View.GONE);
    }

    /**
     * Snaps the panel to whichever end is nearer, using the midpoint between the two heights. For
     * example, min 200 and max 600 give a threshold of 400, so a guideEnd of 350 collapses and 450
     * expands. The delayed transition animates the snap.
     */
    private void settleBottomLayout() {
        TransitionManager.beginDelayedTransition(constraintLayout);

        ConstraintLayout.LayoutParams infoLayoutParams = (ConstraintLayout.LayoutParams) infoGuideline.getLayoutParams();

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);

        if(infoLayoutParams.guideEnd < getResources().getDimension(R.dimen.min_profile_info_layout_height) + (getResources().getDimension(R.dimen.max_profile_info_layout_height) - getResources().getDimension(R.dimen.min_profile_info_layout_height)) / 2) {
            constraintSet.setGuidelineEnd(R.id.profile_info_guideline, (int) getResources().getDimension(R.dimen.min_profile_info_layout_height));
            constraintSet.setGuidelineEnd(R.id.profile_image_guideline, (int) getResources().getDimension(R.dimen.min_profile_gallery_bottom_offset));
        } else {
            constraintSet.setGuidelineEnd(R.id.profile_info_guideline, (int) getResources().getDimension(R.dimen.max_profile_info_layout_height));
            constraintSet.setGuidelineEnd(R.id.profile_image_guideline, (int) getResources().getDimension(R.dimen.max_profile_gallery_bottom_offset));
        }

        constraintSet.applyTo(constraintLayout);

        // Zeroing the margins clears any leftover card-position margins so the gallery fills its
        // constraints.
        ConstraintLayout.LayoutParams pictureLayoutParams = (ConstraintLayout.LayoutParams) pictureGallery.getLayoutParams();
        pictureLayoutParams.leftMargin = 0;
        pictureLayoutParams.rightMargin = 0;
        pictureLayoutParams.bottomMargin = 0;
        pictureLayoutParams.topMargin = 0;
        pictureGallery.setLayoutParams(pictureLayoutParams);
    }

    /**
     * Animates the gallery from the card rectangle to the full layout over 200 ms on the
     * activity's root layout, with the panel collapsed or expanded per showFullDetails. The only
     * call passes false.
     */
    private void animateTransitionIn(boolean showFullDetails) {

        if (getActivity() != null) {

            AutoTransition autoTransition = new AutoTransition();
            autoTransition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(@NonNull Transition transition) {

                }

                @Override
                public void onTransitionEnd(@NonNull Transition transition) {
                    // The top mask appears only after the gallery has grown, so it never shows
                    // over the small card rectangle.
                    if (topMask != null) {
                        topMask.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onTransitionCancel(@NonNull Transition transition) {

                }

                @Override
                public void onTransitionPause(@NonNull Transition transition) {

                }

                @Override
                public void onTransitionResume(@NonNull Transition transition) {

                }
            });
            autoTransition.setDuration(200);
            TransitionManager.beginDelayedTransition(((MainMenuActivity) getActivity()).getRootLayout(), autoTransition);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.setGuidelineEnd(R.id.profile_info_guideline, showFullDetails ? (int) getResources().getDimension(R.dimen.max_profile_info_layout_height) : (int) getResources().getDimension(R.dimen.min_profile_info_layout_height));
            constraintSet.setGuidelineEnd(R.id.profile_image_guideline, showFullDetails ? (int) getResources().getDimension(R.dimen.max_profile_gallery_bottom_offset) : (int) getResources().getDimension(R.dimen.min_profile_gallery_bottom_offset));

            constraintSet.applyTo(constraintLayout);

            ConstraintLayout.LayoutParams pictureLayoutParams = (ConstraintLayout.LayoutParams) pictureGallery.getLayoutParams();
            pictureLayoutParams.leftMargin = 0;
            pictureLayoutParams.rightMargin = 0;
            pictureLayoutParams.bottomMargin = 0;
            pictureLayoutParams.topMargin = 0;
            pictureGallery.setLayoutParams(pictureLayoutParams);
        }
    }

    /**
     * Reverses the entrance: the guidelines go to 0 and the gallery margins return to the card
     * rectangle. When the transition ends, the view is hidden and the tab stack is popped to its
     * top.
     */
    private void animateTransitionOut() {
        toggleFullscreen(false);
        AutoTransition autoTransition = new AutoTransition();
        autoTransition.setDuration(200);
        autoTransition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                if (getView() != null) {
                    getView().setVisibility(View.GONE);
                }
                if (getActivity() != null) {
                    ((MainMenuActivity)getActivity()).tabStacker.popToTop(true);
                }
            }
        });
        // The transition must begin before the constraint and margin changes below so that those
        // changes are animated.
        TransitionManager.beginDelayedTransition(((MainMenuActivity) getActivity()).getRootLayout(), autoTransition);

        ((MainMenuActivity) getActivity()).showActionBar();

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.setGuidelineEnd(R.id.profile_info_guideline, 0);
        constraintSet.setGuidelineEnd(R.id.profile_image_guideline, 0);

        constraintSet.applyTo(constraintLayout);

        ConstraintLayout.LayoutParams pictureLayoutParams = (ConstraintLayout.LayoutParams) pictureGallery.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        pictureLayoutParams.leftMargin = initialViewPosition.x;
        pictureLayoutParams.rightMargin = metrics.widthPixels - initialViewPosition.x - initialViewPosition.width;
        pictureLayoutParams.bottomMargin = metrics.heightPixels - initialViewPosition.y - initialViewPosition.height - ((MainMenuActivity) getActivity()).getBottomNavBar().getHeight();
        // Unlike the entrance, the top margin also subtracts the status bar height and the action
        // bar size; the action bar was just shown again above.
        pictureLayoutParams.topMargin = initialViewPosition.y - ((MainMenuActivity) getActivity()).getStatusBarHeight() - ((MainMenuActivity) getActivity()).getActionBarSize();

        pictureGallery.setLayoutParams(pictureLayoutParams);

        // At 150 ms, before the 200 ms transition ends, the view is hidden and any pending like or
        // skip is sent to the swipe-game card. Each flag is cleared after use.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    getView().setVisibility(View.GONE);
                }
                if (getActivity() != null && (((MainMenuActivity)getActivity()).getSwipegameFragment() != null)) {
                    if (shouldLike) {
                        ((MainMenuActivity)getActivity()).getSwipegameFragment().swipeView.swipeRight();
                        shouldLike = false;
                    }

                    if (shouldSkip) {
                        ((MainMenuActivity)getActivity()).getSwipegameFragment().swipeView.swipeLeft(ignoreSkipTutorial);
                        ignoreSkipTutorial = false;
                        shouldSkip = false;
                    }
                }
            }
        }, 150);
    }

    /**
     * Drags the bottom panel by touch. Y positions are converted to the parent's frame by adding
     * the view's top, so the measurement stays steady while the panel itself moves.
     */
    private class MyOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // The panel still receives its own touch events, so its normal touch handling keeps
            // working alongside the drag.
            bottomLayout.onTouchEvent(event);

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    startY = event.getY() + v.getTop();

                    ConstraintLayout.LayoutParams infoLayoutParams = (ConstraintLayout.LayoutParams) infoGuideline.getLayoutParams();
                    startBottomPosY = infoLayoutParams.guideEnd;

                    // Only the down event is passed to the gallery, so it learns a gesture began
                    // without receiving the moves.
                    pictureGallery.onTouchEvent(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    float yPos = event.getY() + v.getTop();
                    dragBottomLayout(startY, yPos);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    settleBottomLayout();
                    break;
            }
            // Consuming every event keeps the move and up events coming to this listener.
            return true;
        }
    }

    /**
     * Finger Y at the start of a drag, in parent coordinates; set on ACTION_DOWN and read by
     * dragBottomLayout.
     */
    private float startY;
    /**
     * Info guideline's guideEnd when the drag began; set by both drag start paths.
     */
    private int startBottomPosY;

    /**
     * Moves both guidelines by the finger's travel, where moving up raises them. For example,
     * start 200, startY 900 and yPos 800 give a gallery guide of 300. With a min info height of
     * 200 and a min gallery offset of 150, the info guide is 300 + 200 - 150 = 350.
     */
    private void dragBottomLayout(float startBottomY, float yPos) {
        ConstraintLayout.LayoutParams galleryLayoutParams = (ConstraintLayout.LayoutParams) galleryGuideline.getLayoutParams();
        ConstraintLayout.LayoutParams infoLayoutParams = (ConstraintLayout.LayoutParams) infoGuideline.getLayoutParams();
        galleryLayoutParams.guideEnd = (int) (startBottomPosY + startBottomY - yPos);
        infoLayoutParams.guideEnd = (int) (startBottomPosY + startBottomY - yPos + getResources().getDimension(R.dimen.min_profile_info_layout_height) - getResources().getDimension(R.dimen.min_profile_gallery_bottom_offset));

        // The info guideline is clamped to the range from min to max height; past either end, both
        // guidelines snap to that end's pair of values.
        if(infoLayoutParams.guideEnd < getResources().getDimension(R.dimen.min_profile_info_layout_height)) {
            infoLayoutParams.guideEnd = (int) getResources().getDimension(R.dimen.min_profile_info_layout_height);
            galleryLayoutParams.guideEnd = (int) getResources().getDimension(R.dimen.min_profile_gallery_bottom_offset);
        }

        if(infoLayoutParams.guideEnd > getResources().getDimension(R.dimen.max_profile_info_layout_height)) {
            infoLayoutParams.guideEnd = (int) getResources().getDimension(R.dimen.max_profile_info_layout_height);
            galleryLayoutParams.guideEnd = (int) getResources().getDimension(R.dimen.max_profile_gallery_bottom_offset);
        }

        galleryGuideline.setLayoutParams(galleryLayoutParams);
        infoGuideline.setLayoutParams(infoLayoutParams);
    }

    /**
     * Only takes effect if called before the view is created, because setupUi keeps an existing
     * profile. Afterwards, updateProfileDetails is needed to redraw.
     */
    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * When the shown user is blocked, the menu overlay is closed and the card is skipped with the
     * skip tutorial suppressed. Delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlocked(BlockUserEvent event) {
        if (profile != null && event.profileId != null && profile.getId().equals(event.profileId)) {
            fakeMenuOverlay.setVisibility(View.GONE);
            ignoreSkipTutorial = true;
            skip();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with unregistering in onStop, so block events arrive only while
        // the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns true when handled: an open menu is closed first, and otherwise an animated fragment
     * runs its exit, which pops itself. False leaves the normal pop to the tab stacker.
     */
    @Override
    public boolean onBackPressed() {

        if (fakeMenuOverlay.getVisibility() == View.VISIBLE) {
            hideFakeMenu();
        } else if (animateTransition) {
            animateTransitionOut();
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void onTabFragmentPresented(TabStacker.PresentReason presentReason) {
        Log.d("NAVIGATION DEBUG", "FRAGMENT PRESENT REASON: " + presentReason.name());
        // The stored reason is what setupUi checks to skip the entrance when the stack is being
        // restored.
        this.presentReason = presentReason;
        blockLikePass = false;
        if (getActivity() != null) {
            ((MainMenuActivity) getActivity()).hideActionBar();

            toggleFullscreen(true);

            // For your own profile, the reference is replaced with the user manager's current
            // profile; the views are not redrawn here.
            if(profile != null && profile.getId().equals(AppUserManager.getInstance().getProfile().getId()))
                profile = AppUserManager.getInstance().getProfile();

        }
    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason dismissReason) {
        toggleFullscreen(false);

        Log.d("NAVIGATION DEBUG", "FRAGMENT DISMISS REASON: " + dismissReason.name());

        if(getActivity() != null && !dismissReason.equals(TabStacker.DismissReason.CLEARING_STACK)) {
        }

        // Going back without animation shows the action bar here; the animated path shows it
        // inside animateTransitionOut. Clearing the stack also plays the exit animation when
        // animateTransition is set.
        if (getActivity() != null && !animateTransition && dismissReason.equals(TabStacker.DismissReason.BACK)) {
            ((MainMenuActivity)getActivity()).showActionBar();
        } else if (getActivity() != null && dismissReason.equals(TabStacker.DismissReason.CLEARING_STACK)) {
            if (animateTransition) {
                animateTransitionOut();
            } else {
                ((MainMenuActivity)getActivity()).showActionBar();
            }
        }
    }

    /**
     * No state is saved for the tab stack; the fragment rebuilds from its arguments.
     */
    @Override
    public View onSaveTabFragmentInstance(Bundle outState) {
        return null;
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle savedInstanceState) {

    }
}
