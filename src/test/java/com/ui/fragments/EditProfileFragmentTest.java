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

import static com.ui.fragments.ProfileFragmentTest.pickItem;
import static com.ui.fragments.ProfileFragmentTest.serverField;
import static com.ui.fragments.ProfileFragmentTest.text;
import static com.ui.fragments.ProfileFragmentTest.topView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, jobs 4-5: edit the name and bio, and the pictures of the edit grid. */
public class EditProfileFragmentTest extends AppTestBase {
    private MainMenuActivity menu;

    /** Sets up the host's storage as a device has it, for CropPictureActivity's save. */
    public static void shareCropFolder() throws Exception {
        // As on a device, the public Pictures folder (where the crop is saved) lies in the
        // external storage that the app's FileProvider shares.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // FileProvider keeps the roots it resolved in a process-wide cache; each test has new folders.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    private View openEditProfile() throws Exception {
        shareCropFolder();
        menu = openMainMenuAsDana();
        menu.mainTabs.getTabAt(MainMenuActivity.PROFILE_TAB_POSITION).select();
        click(topView(menu, ProfileFragment.class).findViewById(R.id.edit_profile_button));
        View edit = topView(menu, EditProfileFragment.class);
        idle();
        return edit;
    }

    @SuppressWarnings("unchecked")
    private static List<String> serverImageIds() throws Exception {
        List<String> ids = new ArrayList<>();
        for (Object pic : (List<Object>) serverField("p1", "images")) ids.add((String) ProfileFragmentTest.fieldOf(pic, "id"));
        return ids;
    }

    private static List<String> localImageIds() {
        List<String> ids = new ArrayList<>();
        for (ProfileImage image : AppUserManager.getInstance().getProfile().getImages()) ids.add(image.getId());
        return ids;
    }

    private static int listSize() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount();
    }

    /** Picks "gallery" in the open add popup, hands back a JPEG as the gallery would and crops it. */
    private void addFromGallery() throws Exception {
        pickItem(0);
        ShadowActivity shadow = shadowOf(menu);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        idle();
        Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropPictureActivity.class.getName(), cropIntent.getComponent().getClassName());
        final CropPictureActivity crop = launch(CropPictureActivity.class, cropIntent);
        waitUntil("the picture loaded", () -> crop.findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        click(view(crop, R.id.select_view));
        waitUntil("the crop saved", crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadow.receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        idle();
    }

    @Test
    public void nameAndBioAreSavedTwoSecondsAfterTyping() throws Exception {
        View edit = openEditProfile();
        ((EditText) edit.findViewById(R.id.name_input)).setText("Dana Rose");
        ((EditText) edit.findViewById(R.id.about_input)).setText("Films and hills.");
        idleFor(2100);
        waitUntil("saved on the server", () -> "Dana Rose".equals(serverField("p1", "name"))
                && "Films and hills.".equals(serverField("p1", "bio")));
        assertEquals("Dana Rose", AppUserManager.getInstance().getProfile().getName());
        menu.onBackPressed();
        View profile = topView(menu, ProfileFragment.class);
        assertEquals("Dana Rose, 29", text(profile, R.id.user_info));
        assertEquals("Films and hills.", text(profile, R.id.description));
    }

    @Test
    public void badCharactersAreStrippedAndAnInvalidNameIsNeitherSentNorLeft() throws Exception {
        View edit = openEditProfile();
        EditText name = edit.findViewById(R.id.name_input);
        name.setText("Dana3!");
        assertEquals("The name cannot contain \"3!\".", messageOf(waitForDialog()));
        assertEquals("Dana", name.getText().toString());
        waitForDialog().dismiss();
        name.setText("D");
        idleFor(2100);
        menu.onBackPressed();
        assertEquals("The name must be at least 2 characters long.", messageOf(waitForDialog()));
        assertTrue(menu.tabStacker.getCurrentTopFragment() instanceof EditProfileFragment);
        assertEquals("Dana", serverField("p1", "name"));
    }

    @Test
    public void galleryPictureIsCroppedUploadedAndShownThenMadeTheProfilePicture() throws Exception {
        View edit = openEditProfile();
        click(edit.findViewById(R.id.profile_picture3));
        assertEquals(3, listSize()); // gallery, camera, cancel
        addFromGallery();
        waitUntil("uploaded", () -> serverImageIds().size() == 3 && localImageIds().size() == 3);
        final String added = serverImageIds().get(2);
        assertEquals(added, localImageIds().get(2));
        waitUntil("the grid shows it", () -> edit.findViewById(R.id.loading_overlay3).getVisibility() == View.GONE
                && ((android.widget.ImageView) edit.findViewById(R.id.profile_picture3)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        click(edit.findViewById(R.id.profile_picture3));
        assertEquals(3, listSize()); // set as profile, delete, cancel
        pickItem(0);
        waitUntil("the avatar set", () -> serverImageIds().get(0).equals(added) && localImageIds().get(0).equals(added));
    }

    @Test
    public void rejectedPictureIsMarkedAndDeletedButTheLastApprovedOneStays() throws Exception {
        View edit = openEditProfile();
        assertEquals(View.GONE, edit.findViewById(R.id.profile_picture_rejected1).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.profile_picture_rejected2).getVisibility());

        click(edit.findViewById(R.id.profile_picture1));
        assertEquals(2, listSize()); // delete, cancel: slot 0 is already the profile picture
        pickItem(0);
        assertEquals("You need at least one approved picture.", messageOf(waitForDialog()));
        waitForDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        click(edit.findViewById(R.id.profile_picture2));
        assertEquals(2, listSize()); // delete, cancel: no "set as profile" for a rejected picture
        pickItem(0);
        waitUntil("deleted", () -> serverImageIds().equals(java.util.Collections.singletonList("img-dana1")));
        assertEquals(serverImageIds(), localImageIds());
        assertEquals(View.GONE, edit.findViewById(R.id.profile_picture_rejected2).getVisibility());
    }

    @Test
    public void refusedUploadLeavesThePicturesAndTakesTheNextTap() throws Exception {
        View edit = openEditProfile();
        click(edit.findViewById(R.id.profile_picture3));
        GlobalDataManager.getInstance().saveToken("expired-token");
        addFromGallery();
        idleFor(1000);
        waitUntil("the spinner gone", () -> edit.findViewById(R.id.loading_overlay3).getVisibility() == View.GONE);
        assertEquals(2, localImageIds().size());
        click(edit.findViewById(R.id.profile_picture3));
        assertEquals(3, listSize());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
