/*
 * Tests the edit-profile screen reached through ProfileSteps.openEditProfile. Name and bio are
 * saved about two seconds after typing, bad names are stripped or kept from being sent, and
 * picture slots are added, made the profile picture, deleted or left as they were on failure.
 * Results are checked on the server, in the profile AppUserManager holds and on the profile screen
 * shown after going back. Failures come from a replaced token, an unreadable file or a cancelled
 * pick; each then checks that the next tap on slot 3 still opens the four-item menu.
 */
package com.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.casualhookup.android.R;
import com.syvitra.AppUserManager;
import com.syvitra.GlobalDataManager;
import com.ui.activities.CropPictureActivity;
import com.ui.activities.MainMenuActivity;
import com.zenmenia.ProfileImage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import testutil.AppTestBase;
import testutil.ProfileSteps;

import static testutil.ProfileSteps.addFromGallery;
import static testutil.ProfileSteps.itemCount;
import static testutil.ProfileSteps.pickItem;
import static testutil.ProfileSteps.serverField;
import static testutil.ProfileSteps.serverImageIds;
import static testutil.ProfileSteps.text;
import static testutil.ProfileSteps.topView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit the name and bio, and the pictures of the edit grid. */
public class EditProfileFragmentTest extends AppTestBase {
    /**
     * Set by openEditProfile, which every test calls before it uses menu.
     */
    private MainMenuActivity menu;

    private View openEditProfile() throws Exception {
        menu = ProfileSteps.openEditProfile(this);
        return topView(menu, EditProfileFragment.class);
    }

    private static List<String> localImageIds() {
        List<String> ids = new ArrayList<>();
        // Ids in the order of the locally held profile; index 0 is the profile picture.
        for (ProfileImage image : AppUserManager.getInstance().getProfile().getImages()) ids.add(image.getId());
        return ids;
    }

    @Test
    public void nameAndBioAreSavedTwoSecondsAfterTyping() throws Exception {
        View edit = openEditProfile();
        ((EditText) edit.findViewById(R.id.name_input)).setText("Dana Rose");
        ((EditText) edit.findViewById(R.id.about_input)).setText("Films and hills.");
        // Idling 2100 ms passes the two-second delay after typing that starts the save.
        idleFor(2100);
        waitUntil("saved on the server", () -> "Dana Rose".equals(serverField("p1", "name"))
                && "Films and hills.".equals(serverField("p1", "bio")));
        assertEquals("Dana Rose", AppUserManager.getInstance().getProfile().getName());
        menu.onBackPressed();
        View profile = topView(menu, ProfileFragment.class);
        // The info line joins the name and the age, 29, from the profile the tests start with.
        assertEquals("Dana Rose, 29", text(profile, R.id.user_info));
        assertEquals("Films and hills.", text(profile, R.id.description));
    }

    @Test
    public void aRefusedSaveLeavesTheProfileAsSavedAndIsSentAgainOnLeaving() throws Exception {
        View edit = openEditProfile();
        String token = GlobalDataManager.getInstance().getToken();
        // With a token the server refuses, the save fails, and both the local and the server bio
        // keep their first text.
        GlobalDataManager.getInstance().saveToken("expired-token");
        ((EditText) edit.findViewById(R.id.about_input)).setText("Films and hills.");
        idleFor(2100);
        waitForRequests();
        idle();
        assertEquals("Coffee, climbing and old films.", AppUserManager.getInstance().getProfile().getBio());
        assertEquals("Coffee, climbing and old films.", serverField("p1", "bio"));

        // With the working token back, leaving the screen must send the bio that was not saved.
        GlobalDataManager.getInstance().saveToken(token);
        menu.onBackPressed();
        waitUntil("saved on leaving", () -> "Films and hills.".equals(serverField("p1", "bio")));
        assertEquals("Films and hills.", text(topView(menu, ProfileFragment.class), R.id.description));
    }

    @Test
    public void badCharactersAreStrippedAndAnInvalidNameIsNeitherSentNorLeft() throws Exception {
        View edit = openEditProfile();
        EditText name = edit.findViewById(R.id.name_input);
        // Typing 3 and ! brings a dialog naming them, and the field keeps only the letters, Dana.
        name.setText("Dana3!");
        assertEquals("The name cannot contain \"3!\".", messageOf(waitForDialog()));
        assertEquals("Dana", name.getText().toString());
        waitForDialog().dismiss();
        name.setText("D");
        idleFor(2100);
        // The one-letter name is not sent after the delay; going back shows the length dialog and
        // stays on the screen, and the server still has Dana.
        menu.onBackPressed();
        assertEquals("The name must be at least 2 characters long.", messageOf(waitForDialog()));
        assertTrue(menu.tabStacker.getCurrentTopFragment() instanceof EditProfileFragment);
        assertEquals("Dana", serverField("p1", "name"));
    }

    @Test
    public void galleryPictureIsCroppedUploadedAndShownThenMadeTheProfilePicture() throws Exception {
        View edit = openEditProfile();
        click(edit.findViewById(R.id.profile_picture3));
        assertEquals(4, itemCount()); // gallery, camera, Facebook, cancel
        addFromGallery(this, menu);
        // The profile starts with two pictures, so the new one is third, at index 2 both on the
        // server and locally.
        waitUntil("uploaded", () -> serverImageIds("p1").size() == 3 && localImageIds().size() == 3);
        final String added = serverImageIds("p1").get(2);
        assertEquals(added, localImageIds().get(2));
        waitUntil("the grid shows it", () -> ProfileSteps.slot3ShowsAPicture(edit));

        click(edit.findViewById(R.id.profile_picture3));
        assertEquals(3, itemCount()); // set as profile, delete, cancel
        // Item 0 here is set as profile, which must move the new picture to index 0 on both sides.
        pickItem(0);
        waitUntil("the avatar set", () -> serverImageIds("p1").get(0).equals(added) && localImageIds().get(0).equals(added));
    }

    @Test
    public void rejectedPictureIsMarkedAndDeletedButTheLastApprovedOneStays() throws Exception {
        View edit = openEditProfile();
        // Slot 2 holds a rejected picture and slot 1 holds the only approved one.
        assertEquals(View.GONE, edit.findViewById(R.id.profile_picture_rejected1).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.profile_picture_rejected2).getVisibility());

        click(edit.findViewById(R.id.profile_picture1));
        assertEquals(2, itemCount()); // delete, cancel: slot 0 is already the profile picture
        pickItem(0);
        // Deleting slot 1 would leave no approved picture, so it is refused with this dialog.
        assertEquals("You need at least one approved picture.", messageOf(waitForDialog()));
        waitForDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        click(edit.findViewById(R.id.profile_picture2));
        assertEquals(2, itemCount()); // delete, cancel: no "set as profile" for a rejected picture
        pickItem(0);
        // Deleting the rejected picture leaves only img-dana1 on the server and locally, and hides
        // its rejected mark.
        waitUntil("deleted", () -> serverImageIds("p1").equals(java.util.Collections.singletonList("img-dana1")));
        assertEquals(serverImageIds("p1"), localImageIds());
        assertEquals(View.GONE, edit.findViewById(R.id.profile_picture_rejected2).getVisibility());
    }

    @Test
    public void refusedUploadLeavesThePicturesAndTakesTheNextTap() throws Exception {
        View edit = openEditProfile();
        click(edit.findViewById(R.id.profile_picture3));
        GlobalDataManager.getInstance().saveToken("expired-token");
        addFromGallery(this, menu);
        idleFor(1000);
        // After the refused upload the slot's spinner must go away, and the profile keeps its two
        // pictures.
        waitUntil("the spinner gone", () -> edit.findViewById(R.id.loading_overlay3).getVisibility() == View.GONE);
        assertEquals(2, localImageIds().size());
        click(edit.findViewById(R.id.profile_picture3));
        assertEquals(4, itemCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreadablePictureLeavesTheGridAndTakesTheNextTap() throws Exception {
        View edit = openEditProfile();
        click(edit.findViewById(R.id.profile_picture3));
        pickItem(0);
        ShadowActivity shadow = shadowOf(menu);
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
        // The first result answers the gallery pick with a file that does not exist; the second
        // answers the crop activity, which returns the file's URI in an extra.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        idle();
        // The crop hands back a picture that can no longer be read.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(".fileUriExtra", Uri.fromFile(gone).toString()));
        idle();
        assertEquals(2, localImageIds().size());
        click(edit.findViewById(R.id.profile_picture3));
        assertEquals(4, itemCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancelledPickLeavesTheGridAndTakesTheNextTap() throws Exception {
        View edit = openEditProfile();
        click(edit.findViewById(R.id.profile_picture3));
        pickItem(0);
        ShadowActivity shadow = shadowOf(menu);
        // A cancelled pick with no data must add nothing, and the slot must still open its full
        // menu.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(2, localImageIds().size());
        click(edit.findViewById(R.id.profile_picture3));
        assertEquals(4, itemCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
