package testutil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.ui.activities.CropPictureActivity;
import com.ui.activities.MainMenuActivity;
import com.ui.fragments.EditProfileFragment;
import com.ui.fragments.ProfileFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps of the profile, edit profile, picture and settings tests. */
public final class ProfileSteps {
    private ProfileSteps() {
    }

    public static Fragment top(MainMenuActivity menu) {
        return menu.tabStacker.getCurrentTopFragment();
    }

    /** Waits until a fragment of the class tops the current tab and has its view; returns the view. */
    public static View topView(final MainMenuActivity menu, final Class<? extends Fragment> cls) {
        AppTestBase.waitUntil(cls.getSimpleName() + " on top", () -> cls.isInstance(top(menu)) && top(menu).getView() != null);
        return top(menu).getView();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The item-list popup the app shows last (report reasons, picture choices): picks an item. */
    public static void pickItem(int index) {
        AppTestBase.waitUntil("an item list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, index, index);
        AppTestBase.idle();
    }

    /** The number of items of the item-list popup shown last. */
    public static int itemCount() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount();
    }

    public static Object fieldOf(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A person's field in the local server's state. */
    @SuppressWarnings("unchecked")
    public static Object serverField(String personId, String field) throws Exception {
        return fieldOf(((Map<String, Object>) fieldOf(AppTestBase.server(), "people")).get(personId), field);
    }

    /** The ids of a person's pictures on the local server, in order. */
    @SuppressWarnings("unchecked")
    public static List<String> serverImageIds(String personId) throws Exception {
        List<String> ids = new ArrayList<>();
        for (Object pic : (List<Object>) serverField(personId, "images")) ids.add((String) fieldOf(pic, "id"));
        return ids;
    }

    /** Sets up the host's storage as a device has it, for CropPictureActivity's save. */
    public static void shareCropFolder() throws Exception {
        // As on a device, the public Pictures folder (where the crop is saved) lies in the
        // external storage that the app's FileProvider shares.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // FileProvider keeps the roots it resolved in a process-wide cache; each test has new folders.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Picks "gallery" in the open add popup, hands back a JPEG as the gallery would and crops it. */
    public static void addFromGallery(AppTestBase base, Activity menu) throws Exception {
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
        AppTestBase.idle();
        cropStarted(base, shadow);
    }

    /** Brings up the crop that the screen started, selects and hands the crop back; returns its intent. */
    public static Intent cropStarted(AppTestBase base, ShadowActivity shadow) {
        Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropPictureActivity.class.getName(), cropIntent.getComponent().getClassName());
        final CropPictureActivity crop = base.launch(CropPictureActivity.class, cropIntent);
        System.gc();
        AppTestBase.waitUntil("the picture loaded", () -> crop.findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        AppTestBase.waitUntil("the crop saved", () -> {
            if (!crop.isFinishing()) AppTestBase.click(AppTestBase.view(crop, R.id.select_view));
            return crop.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadow.receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        AppTestBase.idle();
        return cropIntent;
    }

    /** Whether slot 3 of the edit grid shows a loaded picture, not the add-picture art. */
    public static boolean slot3ShowsAPicture(View edit) {
        Drawable shown = ((ImageView) edit.findViewById(R.id.profile_picture3)).getDrawable();
        return edit.findViewById(R.id.loading_overlay3).getVisibility() == View.GONE && shown instanceof BitmapDrawable
                && shadowOf(shown).getCreatedFromResId() != R.drawable.add_picture_button_small;
    }

    /** Logs in as Dana and opens the edit profile from the profile tab. */
    public static MainMenuActivity openEditProfile(AppTestBase base) throws Exception {
        shareCropFolder();
        MainMenuActivity menu = base.openMainMenuAsDana();
        menu.mainTabs.getTabAt(MainMenuActivity.PROFILE_TAB_POSITION).select();
        AppTestBase.click(topView(menu, ProfileFragment.class).findViewById(R.id.edit_profile_button));
        topView(menu, EditProfileFragment.class);
        AppTestBase.idle();
        return menu;
    }
}
