/*
 * Edits the signed-in user's name, bio and up to six profile photos, all kept in the cached
 * Profile from AppUserManager. Text edits restart a two-second CountDownTimer, and when it
 * finishes, or when the fragment stops, saveProfileToServer sends the changed fields. Photo slots
 * 0 to 5 are mapped to image views, loading overlays and rejected badges by three index switches.
 * Tapping a slot stores it in targetIndex and opens a dialog, whose OnPictureDialogOnClickListener
 * starts a pick, set-as-avatar or delete. After each server change the local image list is edited,
 * re-cached and redrawn by setupPictures, and the completion, failure and cancel callbacks set
 * targetIndex back to -1.
 */
package com.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.casualhookup.android.R;
import com.chat.FirebaseHookupsUser;
import com.zenmenia.Profile;
import com.zenmenia.ProfileImage;
import com.zenmenia.network.ImageData;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvitra.AppUserManager;
import com.syvitra.UploadPhotoManager;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.BaseResponse;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.ui.activities.MainMenuActivity;
import com.utils.LimitedEditText;
import com.utils.NetworkImageWrapper;
import com.utils.Utils;

import fr.arnaudguyon.tabstacker.TabStacker;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;

public class EditProfileFragment extends PictureSelectFragment implements TabStacker.TabStackInterface {

    /**
     * Delay in milliseconds between the last text change and the save. It is also passed as the
     * tick interval, and onTick does nothing.
     */
    private static final long SAVE_PROFILE_DURATION = 2000;
    /**
     * Debounce for saving: both TextWatchers cancel and restart it on every change, so the save
     * runs two seconds after the last keystroke. Changes typed at 0 s, 1.5 s and 3 s give a single
     * save at about 5 s.
     */
    private CountDownTimer saveProfileTimer = new CountDownTimer(SAVE_PROFILE_DURATION, SAVE_PROFILE_DURATION) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            saveProfileToServer();
        }
    };

    /**
     * Closing the picture dialog without a choice clears targetIndex, so the slots accept taps
     * again. Without this, every later tap would be ignored.
     */
    private DialogInterface.OnCancelListener pictureDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            targetIndex = -1;
        }
    };

    /**
     * Slot 0 is the large main picture and slots 1 to 5 are the small ones. Each view's tag holds
     * the Picasso Target that setupUi installs and setupPictures reads back.
     */
    ImageView picture1;
    ImageView picture2;
    ImageView picture3;
    ImageView picture4;
    ImageView picture5;
    ImageView picture6;

    View pictureLayout1;
    View pictureLayout2;
    View pictureLayout3;
    View pictureLayout4;
    View pictureLayout5;
    View pictureLayout6;

    /**
     * Slot the current photo action is working on, or -1 when none is running. Click handlers act
     * only while it is negative, so a second tap during a pick, upload or request does nothing.
     */
    int targetIndex = -1;
    View pictureProgress1;
    View pictureProgress2;
    View pictureProgress3;
    View pictureProgress4;
    View pictureProgress5;
    View pictureProgress6;

    View rejected1;
    View rejected2;
    View rejected3;
    View rejected4;
    View rejected5;
    View rejected6;

    /**
     * Its guidePercent is 1.0 in single-picture mode and 0.66 in multi-picture mode.
     */
    Guideline rightGuideline;

    View backButton;
    View fakeToolbar;
    LimitedEditText nameView;
    LimitedEditText bioView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu, which clears the menu, and onOptionsItemSelected,
        // which handles home, are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.edit_profile_fragment_layout, container, false);
        // Order matters: inflate binds every field before setupUi and setup use them. setupUi also
        // stores the Targets in the view tags before its posted setupPictures reads them.
        inflate(view);
        setupUi();
        setup();

        return view;
    }

    private void inflate(View view) {

        fakeToolbar = view.findViewById(R.id.fake_toolbar);
        backButton = view.findViewById(R.id.fake_back_button);
        rightGuideline = view.findViewById(R.id.guideline);

        picture1 = view.findViewById(R.id.profile_picture1);
        picture2 = view.findViewById(R.id.profile_picture2);
        picture3 = view.findViewById(R.id.profile_picture3);
        picture4 = view.findViewById(R.id.profile_picture4);
        picture5 = view.findViewById(R.id.profile_picture5);
        picture6 = view.findViewById(R.id.profile_picture6);

        pictureLayout1 = view.findViewById(R.id.profile_picture_layout1);
        pictureLayout2 = view.findViewById(R.id.profile_picture_layout2);
        pictureLayout3 = view.findViewById(R.id.profile_picture_layout3);
        pictureLayout4 = view.findViewById(R.id.profile_picture_layout4);
        pictureLayout5 = view.findViewById(R.id.profile_picture_layout5);
        pictureLayout6 = view.findViewById(R.id.profile_picture_layout6);

        pictureProgress1 = view.findViewById(R.id.loading_overlay1);
        pictureProgress2 = view.findViewById(R.id.loading_overlay2);
        pictureProgress3 = view.findViewById(R.id.loading_overlay3);
        pictureProgress4 = view.findViewById(R.id.loading_overlay4);
        pictureProgress5 = view.findViewById(R.id.loading_overlay5);
        pictureProgress6 = view.findViewById(R.id.loading_overlay6);

        rejected1 = view.findViewById(R.id.profile_picture_rejected1);
        rejected2 = view.findViewById(R.id.profile_picture_rejected2);
        rejected3 = view.findViewById(R.id.profile_picture_rejected3);
        rejected4 = view.findViewById(R.id.profile_picture_rejected4);
        rejected5 = view.findViewById(R.id.profile_picture_rejected5);
        rejected6 = view.findViewById(R.id.profile_picture_rejected6);

        nameView = view.findViewById(R.id.name_input);
        bioView = view.findViewById(R.id.about_input);

    }

    private void setup() {

        Log.d("LIFECYCLE DEBUG", "EDIT PROFILE SETUP");
        // The profile is dereferenced here without a null check, unlike setupPictureMode and
        // setupPictures, which test for null.
        Profile myProfile = AppUserManager.getInstance().getProfile();

        // The fields are filled before the TextWatchers are added below, so loading the saved name
        // and bio does not start the save timer.
        if (myProfile.getName() != null) {

            nameView.setText(myProfile.getName());

        }
        if (myProfile.getBio() != null) {
            bioView.setText(myProfile.getBio());
        }

        bioView.setMaxLines(3);

        // When the name loses focus, the trimmed text must match 2 to 27 ASCII letters, spaces or
        // hyphens. "Al" passes, while "A" and "Jo3" fail and show the error popup.
        nameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (!hasFocus) {

                    if (!Utils.isMatch(nameView.getText().toString().trim(), "^[a-zA-Z -]{2,27}$")) {

                        Utils.showInfoPopup(getActivity(), getString(R.string.error),
                                Utils.getErrorMessageForName(getContext(), nameView.getText().toString().trim()),
                                getString(R.string.ok), null);

                        // Posted so the focus request runs after the current focus change has
                        // finished. Clearing the bio's focus leaves the cursor in the name field.
                        nameView.post(new Runnable() {
                            @Override
                            public void run() {

                                nameView.requestFocus();

                                if (bioView != null) {
                                    bioView.clearFocus();
                                }
                            }
                        });


                    }

                }

            }
        });

        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Invalid text is scanned one character at a time, and every character that is not
                // a letter, space or hyphen is stripped. "Ann3!" becomes "Ann" with
                // invalidCharacters "3!". Text that fails only on length, such as "A", has nothing
                // to strip, so no popup appears. Character.isLetter also accepts non-ASCII
                // letters, so "Zoë" stays as typed and is rejected only on focus loss, back or
                // save.
                if (!Utils.isMatch(charSequence.toString(), "^[a-zA-Z -]{2,27}$")) {

                    String correctedString = charSequence.toString();
                    String invalidCharacters = "";

                    for (int c = 0; c < charSequence.toString().length(); c++) {

                        char character = charSequence.toString().charAt(c);

                        if (!Character.isLetter(character) && character != ' ' && character != '-') {

                            // replace removes every copy of the character at once, but the loop
                            // keeps walking the original text. "a11" therefore yields "a" with
                            // invalidCharacters "11".
                            correctedString = correctedString.replace("" + character, "");
                            invalidCharacters = invalidCharacters + character;
                        }

                    }

                    if (invalidCharacters.length() > 0) {

                        Utils.showInfoPopup(getActivity(), getString(R.string.error),
                                String.format(getString(R.string.name_invalid), invalidCharacters),
                                getString(R.string.ok), null);

                        // setText runs this watcher again with the corrected text. That text has
                        // no invalid characters, so no popup appears the second time. setSelection
                        // puts the cursor at the end.
                        nameView.setText(correctedString);
                        nameView.setSelection(correctedString.length());

                    }

                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Each edit restarts the full two-second wait, so the save happens only after
                // typing pauses.
                saveProfileTimer.cancel();
                saveProfileTimer.start();

            }
        });

        bioView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                saveProfileTimer.cancel();
                saveProfileTimer.start();

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                getActivity().onBackPressed();

            }
        });

        ((MainMenuActivity) getActivity()).hideActionBar();
        // The activity's action bar is hidden and this fragment's own toolbar is shown.
        // onTabFragmentPresented repeats this and onTabFragmentDismissed reverses it.
        fakeToolbar.setVisibility(View.VISIBLE);

    }

    /**
     * Sends only fields that differ from the cached profile. The name is compared and sent
     * trimmed, and only if it matches the name pattern. The bio is compared and sent untrimmed. If
     * neither qualifies, no request is made. The cached profile takes what was sent right after
     * dispatch, without waiting for the response, and goes back to its old values if the request
     * fails.
     */
    private void saveProfileToServer() {

        // The outer test compares the untrimmed name, but the inner test compares it trimmed. With
        // a cached "Ann", a field holding "Ann " and an unchanged bio, the outer test passes, the
        // map stays empty and no request is made.
        if (!nameView.getText().toString().equals(AppUserManager.getInstance().getProfile().getName()) ||
                !bioView.getText().toString().equals(AppUserManager.getInstance().getProfile().getBio())) {

            HashMap<String, Object> params = new HashMap<>();

            HashMap<String, String> profile = new HashMap<>();

            // An invalid name is left out of the request without any message here, while a changed
            // bio is still sent.
            if(!nameView.getText().toString().trim().equals(AppUserManager.getInstance().getProfile().getName()) &&
                    Utils.isMatch(nameView.getText().toString().trim(), "^[a-zA-Z -]{2,27}$")) {

                profile.put("name", nameView.getText().toString().trim());

            }

            if(!bioView.getText().toString().equals(AppUserManager.getInstance().getProfile().getBio())) {

                profile.put("bio", bioView.getText().toString());

            }

            if(!profile.isEmpty()) {

                new Gson().toJson(profile);

                // The changed fields are nested under the key "profile" in the request parameters.
                params.put("profile", profile);

                // The old values are read before the cache update below, because the request is
                // asynchronous and the cache already holds the new values when onFailed runs.
                final String cachedName = AppUserManager.getInstance().getProfile().getName();
                final String cachedBio = AppUserManager.getInstance().getProfile().getBio();
                // The listener uses the context taken at dispatch rather than calling getContext()
                // when the response arrives.
                final Context context = getContext();
                APIRequest saveProfileRequest = new APIRequest(Request.Method.PUT, "api/v1/me", params, true);
                saveProfileRequest.run(context, new APIRequestListener() {
                    @Override
                    public void onSuccess(String response) {


                    }

                    @Override
                    public void onFailed(VolleyError error) {

                        // Not saved: the cached profile goes back to what the server holds, so a
                        // later save sends the edits again.
                        AppUserManager.getInstance().getProfile().setName(cachedName);
                        AppUserManager.getInstance().getProfile().setBio(cachedBio);
                        AppUserManager.getInstance().cacheUserProfile(context);
                        updateMyProfile();

                    }
                });

                // The name goes into the cache only when it was sent. The bio is always written
                // back, which leaves it unchanged when it was not sent.
                if(profile.containsKey("name")) {
                    AppUserManager.getInstance().getProfile().setName(nameView.getText().toString().trim());
                }
                AppUserManager.getInstance().getProfile().setBio(bioView.getText().toString());
                AppUserManager.getInstance().cacheUserProfile(getContext());
                // The activity's profile fragment is refreshed from the cache right away, before
                // the server answers.
                updateMyProfile();

            }

        }

    }


    /**
     * Sends the chosen image's id with a PATCH. The local list changes only after success: the
     * image moves to the front, because slot 0 is shown as the main picture. From [A, B, C] with
     * index 2 the list becomes [C, A, B].
     */
    private void setAsProfile(final int index) {

        final ProfileImage newAvatar = AppUserManager.getInstance().getProfile().getImages().get(index);

        HashMap<String, Object> params = new HashMap<>();
        params.put("avatar", newAvatar.getId());

        APIRequest setAvatarRequest = new APIRequest(Request.Method.PATCH, "api/v1/me/profile/avatar", params, true);
        setAvatarRequest.run(getContext(), new APIRequestListener() {
            @Override
            public void onSuccess(String response) {

                // remove(Object) finds the same ProfileImage object that was read from this list
                // at the start.
                AppUserManager.getInstance().getProfile().getImages().remove(newAvatar);
                AppUserManager.getInstance().getProfile().getImages().add(0, newAvatar);
                AppUserManager.getInstance().cacheUserProfile(getContext());
                setupPictures();
                targetIndex = -1;

            }

            @Override
            public void onFailed(VolleyError error) {

                targetIndex = -1;

            }
        });

    }

    private void deletePicture(int index) {

        deletePicture(index, null);

    }

    /**
     * Sends the DELETE, then removes the local entry and redraws right after dispatch rather than
     * in the callbacks. onFailed only clears targetIndex and does not put the image back. When a
     * listener is passed, clearing targetIndex on success is left to that listener.
     */
    private void deletePicture(int index, final DeletePhotoListener listener) {

        final ProfileImage deleted = AppUserManager.getInstance().getProfile().getImages().get(index);

        APIRequest deleteRequest = new APIRequest(Request.Method.DELETE, "api/v1/me/profile/images/" + deleted.getId(), true, false);
        deleteRequest.run(getContext(), new APIRequestListener() {
            @Override
            public void onSuccess(String response) {

                if(listener != null) {

                    listener.onSuccess();

                }else {

                    targetIndex = -1;

                }

            }

            @Override
            public void onFailed(VolleyError error) {

                targetIndex = -1;

            }
        });

        if(AppUserManager.getInstance().getProfile().getImages().size() >= index) {

            AppUserManager.getInstance().getProfile().getImages().remove(index);
            AppUserManager.getInstance().cacheUserProfile(getContext());

        }

        // The redraw uses the shortened list, so every later image moves one slot to the left.
        setupPictures();


    }

    /**
     * An image with a negative status can always be deleted. Any other image can be deleted only
     * if another image has a non-negative status, so one such image always remains. With statuses
     * [1, -1], index 0 is refused and index 1 is allowed.
     */
    private boolean canDelete(int index) {

        boolean canDelete = false;

        if(AppUserManager.getInstance().getProfile().getImages().get(index).getStatus() < 0) {

            //This item is not approved, so it's safe to delete
            canDelete = true;

        } else {

            for(int i=0; i<AppUserManager.getInstance().getProfile().getImages().size(); i++) {

                if(i != index) {

                    ProfileImage img = AppUserManager.getInstance().getProfile().getImages().get(i);
                    if(img.getStatus() >= 0) {

                        //We found an approved photo so the picture can be deleted
                        canDelete = true;
                        break;

                    }

                }

            }

        }

        return canDelete;

    }

    private void setupUi() {

        // Picasso keeps only a weak reference to a Target, so each one is stored in its view's tag
        // to stay alive while loading. Only slot 0's Target switches to FIT_CENTER before showing
        // the bitmap.
        picture1.setTag(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                getProfileImageView(0).setScaleType(ImageView.ScaleType.FIT_CENTER);
                getProfileImageView(0).setImageBitmap(bitmap);
                getLoadingOverlay(0).setVisibility(View.GONE);

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

                getLoadingOverlay(0).setVisibility(View.GONE);

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });

        // Slots 1 to 5 get the same Target without the scale change. The loop index is copied into
        // a final local so the anonymous class can capture it.
        for(int i=1; i<6; i++) {

            final int index = i;

            getProfileImageView(i).setTag(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    getProfileImageView(index).setImageBitmap(bitmap);
                    getLoadingOverlay(index).setVisibility(View.GONE);

                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                    getLoadingOverlay(index).setVisibility(View.GONE);

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });

        }

        // Deferred until after onCreateView returns and the view is in the layout, then the images
        // are loaded.
        picture1.post(new Runnable() {
            @Override
            public void run() {

                setupPictures();

            }
        });

        // Sets the layout mode right away from the cached image count. setupPictures sets it again
        // on every redraw.
        setupPictureMode();

        // Slot 0 with no image opens the add dialog. With exactly one image it also opens the add
        // dialog, and onPictureReady then uploads in replace mode. With two or more images it
        // opens a dialog offering only delete and cancel.
        picture1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(targetIndex < 0) {

                    targetIndex = 0;

                    boolean photoExists = false;
                    if(AppUserManager.getInstance().getProfile().getImages().size() > targetIndex) {

                        photoExists = true;

                    }

                    if(!photoExists) {

                        showSelectPicturePopup(true, false, false,
                                new OnPictureDialogOnClickListener(0, true, false, false),
                                pictureDialogCancelListener);

                    }else {

                        if (AppUserManager.getInstance().getProfile().getImages().size() == 1) {

                            showSelectPicturePopup(true, false, false,
                                    new OnPictureDialogOnClickListener(0, true, false, false),
                                    pictureDialogCancelListener);

                        } else {


                            showSelectPicturePopup(false, true, false,
                                    new OnPictureDialogOnClickListener(0, false, true, false),
                                    pictureDialogCancelListener);

                        }

                    }

                }

            }
        });

        for(int i=1; i<6; i++) {

            final int index = i;

            getProfileImageView(i).setOnClickListener(new OnPictureClickListener(i) {
                @Override
                public void onClick(View view) {

                    boolean add = true;

                    if(targetIndex < 0) {

                        // Clamping sends a new picture to the first free position. With two
                        // images, tapping slot 4 gives targetIndex 2, so hasPhoto is false and the
                        // add dialog opens.
                        targetIndex = Math.min(index, AppUserManager.getInstance().getProfile().getImages().size()); //min, to always put the new image at the last position

                        boolean hasPhoto = false;
                        if(AppUserManager.getInstance().getProfile().getImages().size() > targetIndex) {

                            hasPhoto = true;

                        }

                        boolean showSetAsProfile = hasPhoto;
                        if(showSetAsProfile) {

                            // hasPhoto is true only when targetIndex was not clamped and equals
                            // index, so get(index) reads an existing image.
                            if(AppUserManager.getInstance().getProfile().getImages().get(index).getStatus() < 0) {

                                //Do not show the "set as profile" picture option for rejected pictures
                                showSetAsProfile = false;

                            }

                        }

                        // A slot with a photo gets delete, plus set-as-profile unless its status
                        // is negative. An empty slot gets the add options, because the listener's
                        // add flag reduces to !hasPhoto.
                        showSelectPicturePopup(!hasPhoto, hasPhoto, showSetAsProfile,
                                new OnPictureDialogOnClickListener(index, hasPhoto ? false : add, hasPhoto, showSetAsProfile), pictureDialogCancelListener);

                    }

                }
            });

        }

    }

    /**
     * With no images, slots 4 to 6 are hidden and the guideline moves to 1.0. Otherwise the wider
     * six-slot layout is used.
     */
    private void setupPictureMode() {

        Profile myProfile = AppUserManager.getInstance().getProfile();

        if (myProfile != null) {

            if (myProfile.getImages().size() < 1) {

                setSinglePictureMode();

            } else {

                setMultiPictureMode();

            }

        }

    }

    /**
     * Redraws every slot from the cached list. All overlays and badges are hidden and all slots
     * reset to add placeholders, then the existing images load over them. The getActivity check
     * matters because network callbacks call this after the fragment may have detached.
     */
    private void setupPictures() {

        if(getActivity() != null) {

            for(int i=0; i<6; i++) {

                getRejectedIndicator(i).setVisibility(View.GONE);
                getLoadingOverlay(i).setVisibility(View.GONE);

            }

            Profile myProfile = AppUserManager.getInstance().getProfile();

            if (myProfile != null) {

                setupPictureMode();

                picture1.setImageResource(R.drawable.add_picture_button_large);
                picture2.setImageResource(R.drawable.add_picture_button_small);
                picture3.setImageResource(R.drawable.add_picture_button_small);
                picture4.setImageResource(R.drawable.add_picture_button_small);
                picture5.setImageResource(R.drawable.add_picture_button_small);
                picture6.setImageResource(R.drawable.add_picture_button_small);


                if (myProfile.getImages() == null || myProfile.getImages().isEmpty()) {

                    //Nothing to do here because there's already an Add Picture on Picture 1

                } else {

                    getLoadingOverlay(0).setVisibility(View.VISIBLE);
                    // Slot 0 loads as a round image at 350 by 350. The overlay shown above is
                    // hidden by the Target when loading ends.
                    NetworkImageWrapper.setRoundImage(getContext(), myProfile.getImages().get(0).getUrl(), 350, 350,
                            (Target) picture1.getTag());

                    if(myProfile.getImages().get(0).getStatus() < 0) {

                        rejected1.setVisibility(View.VISIBLE);

                    }else {

                        rejected1.setVisibility(View.GONE);

                    }

                }

                for (int i = 1; i < 6; i++) {

                    // Slots beyond the list size keep the add placeholder set above.
                    if(myProfile.getImages().size() > i) {

                        getLoadingOverlay(i).setVisibility(View.VISIBLE);

                        final int index = i;
                        NetworkImageWrapper.setRoundedCornersImage(getContext(), myProfile.getImages().get(i).getUrl(), (Target) getProfileImageView(index).getTag(),
                                getResources().getDimension(R.dimen.card_corner_radius),
                                getResources().getDimension(R.dimen.card_corner_radius));

                        if(myProfile.getImages().get(i).getStatus() < 0) {

                            getRejectedIndicator(i).setVisibility(View.VISIBLE);

                        }else {

                            getRejectedIndicator(i).setVisibility(View.GONE);

                        }

                    }

                }

            }

        }

    }

    private void setMultiPictureMode() {

        ((ConstraintLayout.LayoutParams) rightGuideline.getLayoutParams()).guidePercent = 0.66f;
        picture4.setVisibility(View.VISIBLE);
        picture5.setVisibility(View.VISIBLE);
        picture6.setVisibility(View.VISIBLE);

    }

    private void setSinglePictureMode() {

        ((ConstraintLayout.LayoutParams) rightGuideline.getLayoutParams()).guidePercent = 1.0f;
        picture4.setVisibility(View.GONE);
        picture5.setVisibility(View.GONE);
        picture6.setVisibility(View.GONE);

    }

    /**
     * Maps indexes 0 to 5 onto the six overlays. Any other index, including -1, falls back to slot
     * 0's overlay.
     */
    private View getLoadingOverlay(int index) {

        View view;

        switch (index) {

            case 0:
                view = pictureProgress1;
                break;

            case 1:
                view = pictureProgress2;
                break;


            case 2:
                view = pictureProgress3;
                break;


            case 3:
                view = pictureProgress4;
                break;


            case 4:
                view = pictureProgress5;
                break;


            case 5:
                view = pictureProgress6;
                break;


            default:
                view = pictureProgress1;
                break;


        }

        return view;

    }

    /**
     * Same mapping for the rejected badges, with slot 0's badge as the fallback.
     */
    private View getRejectedIndicator(int index) {

        View view;

        switch (index) {

            case 0:
                view = rejected1;
                break;

            case 1:
                view = rejected2;
                break;


            case 2:
                view = rejected3;
                break;


            case 3:
                view = rejected4;
                break;


            case 4:
                view = rejected5;
                break;


            case 5:
                view = rejected6;
                break;


            default:
                view = rejected1;
                break;

        }

        return view;

    }

    /**
     * Same mapping for the image views, with picture1 as the fallback.
     */
    private ImageView getProfileImageView(int index) {

        ImageView imageView;

        switch (index) {

            case 0:
                imageView = picture1;
                break;

            case 1:
                imageView = picture2;
                break;


            case 2:
                imageView = picture3;
                break;


            case 3:
                imageView = picture4;
                break;


            case 4:
                imageView = picture5;
                break;


            case 5:
                imageView = picture6;
                break;


            default:
                imageView = picture1;
                break;

        }

        return imageView;

    }

    /**
     * Copies the cached profile into the activity's profile fragment and refreshes its details.
     * Nothing happens when the fragment is detached or the activity has no profile fragment.
     */
    private void updateMyProfile() {

        if (getActivity() != null && ((MainMenuActivity) getActivity()).getMyProfileFragment() != null) {

            ((MainMenuActivity) getActivity()).getMyProfileFragment().setProfile(AppUserManager.getInstance().getProfile());
            ((MainMenuActivity) getActivity()).getMyProfileFragment().updateProfileDetails();

        }

    }

    /**
     * The bio view only provides the window token, so this hides the keyboard whichever field has
     * focus.
     */
    private void hideKeyboard() {

        if(getActivity() != null) {

            if (bioView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(bioView.getWindowToken(), 0);
            }

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu keeps items from other screens out of this screen's menu.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            // The keyboard is hidden before going back.
            case android.R.id.home:
            {
                hideKeyboard();
                getActivity().onBackPressed();
                break;
            }

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;

    }

    /**
     * Slot 0 previews the local picture before the upload. Replace mode is used when slot 0 is
     * tapped with exactly one image: the new image is appended, then index 0 is deleted, so [A]
     * becomes [A, B] and then [B]. A null uri does nothing and leaves targetIndex set.
     */
    @Override
    public void onPictureReady(Uri pictureUri) {

        if (pictureUri != null) {

            if (targetIndex == 0) {

                NetworkImageWrapper.setRoundImage(getContext(), pictureUri.toString(), picture1);
            }

            if(targetIndex == 0 && AppUserManager.getInstance().getProfile().getImages().size() == 1) {

                uploadPhoto(pictureUri, true);

            }else {

                uploadPhoto(pictureUri);

            }

        }

    }

    private void uploadPhoto(Uri pictureUri) {

        uploadPhoto(pictureUri, false);

    }

    private void uploadPhoto(Uri pictureUri, final boolean isReplace) {

        try {
            Bitmap photo = Utils.decodeUri(getContext(), pictureUri, 750);

            String photoId = null;

            // When the slot already holds an image and this is not a replace, that image's id goes
            // to the upload. Otherwise null is passed.
            if (targetIndex < AppUserManager.getInstance().getProfile().getImages().size() && !isReplace) {

                photoId = AppUserManager.getInstance().getProfile().getImages().get(targetIndex).getId();

            }

            UploadPhotoManager.getInstance().uploadPhoto(getContext(), photo, photoId, new UploadPhotoManager.UploadProgressListener() {
                @Override
                public void onProgress(int percent) {

                }

                @Override
                public void onUploadStarted() {

                    // The overlay is chosen by the value of targetIndex at the moment the upload
                    // starts.
                    getLoadingOverlay(targetIndex).setVisibility(View.VISIBLE);

                }

                @Override
                public void onUploadSuccess(String response) {

                    Type type = new TypeToken<BaseResponse<ImageData>>() {
                    }.getType();
                    // The TypeToken keeps the generic type so Gson can build
                    // BaseResponse<ImageData>. The new image is appended to the end of the list
                    // whatever slot was tapped.
                    BaseResponse<ImageData> imgDataResponse = new Gson().fromJson(response, type);

                    AppUserManager.getInstance().getProfile().getImages().add(imgDataResponse.data.image);
                    AppUserManager.getInstance().cacheUserProfile(getContext());

                    NetworkImageWrapper.preloadImage(getContext(), imgDataResponse.data.image.getUrl());
                    // After a slot 0 upload, the users/<profile id> entry in Firebase is
                    // overwritten with the id, name and new image URL.
                    if(targetIndex == 0) {

                        DatabaseReference firebase = FirebaseDatabase.getInstance().getReference("users");
                        Profile profile = AppUserManager.getInstance().getProfile();
                        FirebaseHookupsUser chatUser = new FirebaseHookupsUser(profile.getId(), profile.getName(), imgDataResponse.data.image.getUrl());
                        firebase.child(profile.getId()).setValue(chatUser);

                    }

                    if(isReplace) {

                        if(getActivity() != null) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // In replace mode targetIndex is not cleared here.
                                    // deletePicture's callbacks clear it once the old image's
                                    // DELETE completes.
                                    getLoadingOverlay(targetIndex).setVisibility(View.GONE);
                                    deletePicture(0);

                                }
                            });

                        }

                    }else {

                        // Cleared before the redraw is posted, so the slots accept taps again.
                        targetIndex = -1;

                        if(getActivity() != null) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    setupPictures();

                                }
                            });

                        }

                    }

                }

                @Override
                public void onUploadFailed(String errorResponse) {

                    // Nothing was added to the list, so nothing is removed; the slot is kept
                    // because the overlay is hidden after targetIndex is cleared.
                    final int failedIndex = targetIndex;

                    if(getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                getLoadingOverlay(failedIndex).setVisibility(View.GONE);

                            }
                        });

                    }

                    targetIndex = -1;

                }
            });
        } catch(IOException e) {

            // If decoding fails, nothing is uploaded and the slot is freed.
            e.printStackTrace();
            targetIndex = -1;

        }

    }

    @Override
    public void onPictureCanceled() {

        targetIndex = -1;

    }

    /**
     * Returns true, after showing the error popup, when the trimmed name fails the pattern.
     * Otherwise it returns false.
     */
    @Override
    public boolean onBackPressed() {

        boolean result = false;

        if(nameView != null) {

            if(!Utils.isMatch(nameView.getText().toString().trim(), "^[a-zA-Z -]{2,27}$")) {

                result = true;

                Utils.showInfoPopup(getActivity(), getString(R.string.error),
                        Utils.getErrorMessageForName(getContext(), nameView.getText().toString().trim()),
                        getString(R.string.ok), null);



            }

        }

        return result;

    }

    @Override
    public void onStop() {

        super.onStop();

        // A pending timer is cancelled and the save runs at once, so edits made in the last two
        // seconds are still sent.
        saveProfileTimer.cancel();
        saveProfileToServer();

    }

    /**
     * Runs when this tab fragment is shown again and restores the same toolbar state as setup.
     */
    @Override
    public void onTabFragmentPresented(TabStacker.PresentReason presentReason) {

        if(getActivity() != null) {

            ((MainMenuActivity) getActivity()).hideActionBar();
            fakeToolbar.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Gives the action bar back to the activity and refreshes the profile screen with any cached
     * edits.
     */
    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason dismissReason) {

        if(getActivity() != null) {

            fakeToolbar.setVisibility(View.GONE);
            ((MainMenuActivity) getActivity()).showActionBar();

        }

        hideKeyboard();
        updateMyProfile();

    }

    /**
     * Keeps no tab state, and restoring does nothing.
     */
    @Override
    public View onSaveTabFragmentInstance(Bundle bundle) {

        return null;
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle bundle) {

    }


    /**
     * Button positions depend on the flags. In add mode: 0 gallery, 1 camera, 2 Facebook, 3 cancel.
     * With set-as-profile shown (showSelect): 0 set as profile, 1 delete, 2 cancel. Otherwise: 0
     * delete, 1 cancel. Every branch that starts no request resets targetIndex.
     */
    class OnPictureDialogOnClickListener implements DialogInterface.OnClickListener {

        /**
         * The slot the dialog acts on. It is passed on to setAsProfile, canDelete and
         * deletePicture.
         */
        int pictureIndex;

        /**
         * addPicture selects the four-button add layout. In the other layout, showSelect chooses
         * between three buttons and two.
         */
        boolean addPicture;
        boolean showDelete;
        boolean showSelect;

        public OnPictureDialogOnClickListener(int pictureIndex, boolean addPicture, boolean showDelete, boolean showSelect) {

            this.pictureIndex = pictureIndex;

            this.addPicture = addPicture;
            this.showDelete = showDelete;
            this.showSelect = showSelect;

        }

        @Override
        public void onClick(DialogInterface dialogInterface, int index) {

            // The three source choices leave targetIndex set. The picker result then ends the
            // action through onPictureReady or onPictureCanceled.
            if(addPicture) {

                switch (index) {

                    case 0:
                        getGalleryPhoto();
                        break;

                    case 1:
                        getCameraPhoto();
                        break;

                    case 2:
                        getFacebookPhoto();
                        break;

                    case 3:
                        targetIndex = -1;
                        break;

                }

            }else {

                switch (index) {

                    case 0:
                        //With the 'set as profile' option shown, this is that button
                        //Otherwise this is a 'delete' button

                        if(showSelect) {

                            setAsProfile(pictureIndex);

                        }else if (canDelete(pictureIndex)){

                            deletePicture(pictureIndex);

                        }else {

                            // targetIndex is cleared only when OK is pressed in this popup.
                            Utils.showInfoPopup(getActivity(),
                                    getString(R.string.cant_delete_title),
                                    getString(R.string.cant_delete_message),
                                    getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                            targetIndex = -1;
                                            dialogInterface.dismiss();

                                        }
                                    });

                        }
                        break;

                    case 1:
                        //If there are 2 options, this is a 'cancel' button
                        //If there are 3 options, this is a 'delete' button

                        if(showSelect) {

                            if(canDelete(pictureIndex)) {

                                deletePicture(pictureIndex);

                            }else {

                               Utils.showInfoPopup(getActivity(),
                                       getString(R.string.cant_delete_title),
                                       getString(R.string.cant_delete_message),
                                       getString(R.string.ok),
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialogInterface, int i) {

                                               targetIndex = -1;
                                               dialogInterface.dismiss();

                                           }
                                       });
                            }

                        }else {

                            //Cancel
                            targetIndex = -1;

                        }

                        break;

                    case 2:
                        //Cancel button (only if there are 3 options)

                        targetIndex = -1;
                        break;

                }

            }

        }

    }

    /**
     * Base class that holds a slot index. The anonymous subclasses in setupUi supply onClick and
     * use their own captured index.
     */
    abstract class OnPictureClickListener implements View.OnClickListener {

        private int pictureIndex;

        public OnPictureClickListener(int index) {

            pictureIndex = index;

        }

    }

    /**
     * Success callback for deletePicture. When one is passed, it is responsible for clearing
     * targetIndex.
     */
    interface DeletePhotoListener {

        public void onSuccess();

    }

}
