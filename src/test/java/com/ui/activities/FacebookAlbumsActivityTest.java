/*
 * Robolectric tests of picking a Facebook photo for the profile. The path runs from the
 * edit-profile screen through FacebookAlbumsActivity and FacebookAlbumPhotosActivity to the crop
 * step, the upload and the picture grid, and each activity result is handed back by hand through
 * the shadows. The other tests change the local server's graph data, the token or an album's
 * photos to cover a failed photo request, a failed listing, token reuse, and a cell rebound to an
 * album without photos. item() waits until the list has an adapter and enough children before
 * returning one.
 */
package com.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.facebook.AccessToken;
import com.facebook.FacebookAlbum;
import com.facebook.FacebookHelper;
import com.ui.fragments.EditProfileFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import testutil.AppTestBase;
import testutil.ProfileSteps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A picture picked from the Facebook albums is cropped and added to the profile. */
public class FacebookAlbumsActivityTest extends AppTestBase {

    private static View item(final RecyclerView list, final int i) {
        waitUntil("item " + i, () -> list.getAdapter() != null && list.getChildCount() > i);
        return list.getChildAt(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void aPhotoPickedFromAnAlbumThroughTheAddPopupIsCroppedUploadedAndShown() throws Exception {
        MainMenuActivity menu = ProfileSteps.openEditProfile(this);
        final View edit = ProfileSteps.topView(menu, EditProfileFragment.class);
        // Tapping the third picture slot opens the add popup that pickItem answers.
        click(edit.findViewById(R.id.profile_picture3));
        ProfileSteps.pickItem(2); // gallery, camera, Facebook, cancel
        ShadowActivity menuShadow = shadowOf(menu);
        // The menu started the albums screen for a result; its intent is kept so that result can
        // later be delivered against it.
        Intent albumsIntent = menuShadow.getNextStartedActivityForResult().intent;
        FacebookAlbumsActivity albums = launch(FacebookAlbumsActivity.class, albumsIntent);
        RecyclerView list = view(albums, R.id.facebook_gallery);
        item(list, 1);
        // Waiting for item 1 first ensures both albums are laid out before they are counted.
        assertEquals(2, list.getAdapter().getItemCount());
        // The helper keeps the albums in a hash map, so their order is its own.
        int s = text(item(list, 0), R.id.album_name).equals("Summer") ? 0 : 1;
        final View summer = item(list, s);
        assertEquals("Summer", text(summer, R.id.album_name));
        assertEquals("2 photos", text(summer, R.id.album_photo_number));
        // The cover counts as loaded once the ImageView holds a BitmapDrawable.
        waitUntil("the album cover", () -> ((ImageView) summer.findViewById(R.id.album_cover)).getDrawable() instanceof BitmapDrawable);

        click(summer);
        ShadowActivity shadow = shadowOf(albums);
        Intent albumIntent = shadow.getNextStartedActivityForResult().intent;
        FacebookAlbumPhotosActivity photos = launch(FacebookAlbumPhotosActivity.class, albumIntent);
        assertEquals("Summer", ((TextView) view(photos, R.id.toolbar_title)).getText().toString());
        RecyclerView grid = view(photos, R.id.facebook_gallery);
        item(grid, 1);
        assertEquals(2, grid.getAdapter().getItemCount());
        click(item(grid, 1));
        // Picking a photo ends the photos screen with RESULT_OK and the photo URL as an extra.
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
        String url = shadowOf(photos).getResultIntent().getStringExtra(".facebookUrlExtra");
        assertNotNull(url);
        // The photos result goes to the albums screen, which finishes, and its own result then
        // goes to the menu; idle() lets the menu act on it.
        shadow.receiveResult(albumIntent, Activity.RESULT_OK, shadowOf(photos).getResultIntent());
        assertTrue(albums.isFinishing());
        menuShadow.receiveResult(albumsIntent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
        idle();

        // The menu starts cropping with the same URL, and the upload then gives Dana a third image
        // on the server.
        assertEquals(url, ProfileSteps.cropStarted(this, menuShadow).getStringExtra(".facebookUrlExtra"));
        waitUntil("uploaded", () -> ProfileSteps.serverImageIds("p1").size() == 3);
        waitUntil("the grid shows it", () -> ProfileSteps.slot3ShowsAPicture(edit));
    }

    @Test
    public void anAlbumWhosePhotosFailIsListedWithoutACount() throws Exception {
        // The graph answers the Friends album's photo request with an error (an unknown object).
        Object alex = ((List<?>) ProfileSteps.fieldOf(server(), "facebookUsers")).get(0);
        Object friends = ((List<?>) ProfileSteps.fieldOf(alex, "albums")).get(1);
        java.lang.reflect.Field id = friends.getClass().getDeclaredField("id");
        id.setAccessible(true);
        id.set(friends, "album-friends/gone");
        // Dana is opened only after the change, so the albums are fetched from the altered data.
        openMainMenuAsDana();
        FacebookAlbumsActivity albums = launch(FacebookAlbumsActivity.class);
        RecyclerView list = view(albums, R.id.facebook_gallery);
        int s = text(item(list, 1), R.id.album_name).equals("Summer") ? 1 : 0;
        assertEquals("2 photos", text(item(list, s), R.id.album_photo_number));
        assertEquals("Friends", text(item(list, 1 - s), R.id.album_name));
        // The album whose photo request failed keeps its name but shows an empty count.
        assertEquals("", text(item(list, 1 - s), R.id.album_photo_number));
    }

    @Test
    public void aFailedAlbumListingStillSetsUpTheGrid() {
        // With this property set, the album listing fails; clearing it in finally keeps it out of
        // later tests.
        System.setProperty("facebook.token", "expired-token");
        try {
            openMainMenuAsDana();
            FacebookAlbumsActivity albums = launch(FacebookAlbumsActivity.class);
            final RecyclerView list = view(albums, R.id.facebook_gallery);
            waitUntil("the grid set up", () -> list.getAdapter() != null);
            // The grid still gets an adapter, with no items.
            assertEquals(0, list.getAdapter().getItemCount());
        } finally {
            System.clearProperty("facebook.token");
        }
    }

    @Test
    public void aTokenWithPhotosIsNotAskedToLogInAgain() {
        openMainMenuAsDana();
        launch(FacebookAlbumsActivity.class);
        // The first launch logs in and sets the current access token.
        waitUntil("logged in", () -> AccessToken.getCurrentAccessToken() != null);
        AccessToken token = AccessToken.getCurrentAccessToken();
        FacebookAlbumsActivity again = launch(FacebookAlbumsActivity.class);
        // Waiting for a second item means the second screen has loaded its albums before the token
        // is compared.
        item((RecyclerView) view(again, R.id.facebook_gallery), 1);
        // assertSame checks identity, so the second screen reused the token object instead of
        // logging in again.
        assertSame(token, AccessToken.getCurrentAccessToken());
    }

    @Test
    public void aCellBoundToAnAlbumWithoutPhotosShowsNoCountAndIgnoresTaps() {
        openMainMenuAsDana();
        FacebookAlbumsActivity albums = launch(FacebookAlbumsActivity.class);
        RecyclerView list = view(albums, R.id.facebook_gallery);
        item(list, 1);
        int s = text(item(list, 0), R.id.album_name).equals("Summer") ? 0 : 1;
        View summer = item(list, s);
        // An album whose photo request brought nothing has no photo list.
        for (FacebookAlbum album : FacebookHelper.getInstance().getAlbumsList()) {
            if (album.name.equals("Friends")) album.photos = null;
        }
        // Scrolling hands Summer's cell to the Friends album.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(summer), 1 - s);
        assertEquals("Friends", text(summer, R.id.album_name));
        // An album with a null photo list shows an empty count.
        assertEquals("", text(summer, R.id.album_photo_number));
        click(summer);
        // A tap on a cell whose album has no photos starts no activity.
        assertNull(nextStartedIntent());
    }
}
