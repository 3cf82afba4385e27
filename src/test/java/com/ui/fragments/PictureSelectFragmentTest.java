/*
 * Drives the add-picture overlay through one upload. The overlay is shown as for a third swipe,
 * and Upload now opens a four-choice picker. The gallery choice is taken, and the test waits for
 * the server to hold the picture. It then reads the uploading title and waits until the overlay
 * hides itself.
 */
package com.ui.fragments;

import android.view.View;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.ui.activities.MainMenuActivity;

import org.junit.Test;

import testutil.AppTestBase;

import static org.junit.Assert.assertEquals;
import static testutil.ProfileSteps.addFromGallery;
import static testutil.ProfileSteps.itemCount;
import static testutil.ProfileSteps.serverImageIds;
import static testutil.ProfileSteps.shareCropFolder;

/** The swipe game's add-picture overlay takes a picture through the picture choices. */
public class PictureSelectFragmentTest extends AppTestBase {
    @Test
    public void uploadNowAddsTheCroppedPictureAndTheOverlayCloses() throws Exception {
        shareCropFolder();
        MainMenuActivity menu = openMainMenuAsDana();
        final View overlay = view(menu, R.id.add_picture_overlay);
        menu.showAddProfilePictureOverlay(3); // as the swipe game asks on the third swipe
        click(view(menu, R.id.upload_now));
        assertEquals(4, itemCount()); // gallery, camera, Facebook, cancel
        addFromGallery(this, menu);
        // Polls the server's image id list for p1 until it holds three entries.
        waitUntil("uploaded", () -> serverImageIds("p1").size() == 3);
        assertEquals("Uploading picture…", ((TextView) view(menu, R.id.overlay_title)).getText().toString());
        idleFor(1600);
        waitUntil("the overlay closed", () -> overlay.getVisibility() == View.GONE);
    }
}
