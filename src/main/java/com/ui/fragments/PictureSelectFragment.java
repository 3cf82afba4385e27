package com.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.casualhookup.android.R;
import com.ui.activities.CropPictureActivity;
import com.ui.activities.FacebookAlbumsActivity;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that take a picture from the gallery, the camera or a Facebook album. The
 * picture goes through CropPictureActivity and comes back to onPictureReady; anything else ends in
 * onPictureCanceled.
 */
public abstract class PictureSelectFragment extends BaseFragment {

    private static final int GALLERY_REQUEST = 1;
    private static final int CAMERA_REQUEST = 2;
    private static final int CROP_REQUEST = 3;
    private static final int FACEBOOK_REQUEST = 4;

    /**
     * Where the camera writes its picture, kept until its result comes back.
     */
    private Uri cameraPictureUri;

    /**
     * The item order is fixed by the callers' click listeners: with showAdd it is gallery, camera,
     * Facebook, cancel; else with showSetAsProfile it is set as profile, delete, cancel; else with
     * showDelete it is delete, cancel.
     */
    protected void showSelectPicturePopup(boolean showAdd, boolean showDelete, boolean showSetAsProfile,
                                          DialogInterface.OnClickListener onClickListener,
                                          DialogInterface.OnCancelListener onCancelListener) {
        if (getActivity() == null) {
            return;
        }
        List<String> items = new ArrayList<>();
        if (showAdd) {
            items.add(getString(R.string.picture_gallery));
            items.add(getString(R.string.picture_camera));
            items.add(getString(R.string.picture_facebook));
        } else if (showSetAsProfile) {
            items.add(getString(R.string.picture_set_as_profile));
            items.add(getString(R.string.picture_delete));
        } else if (showDelete) {
            items.add(getString(R.string.picture_delete));
        }
        items.add(getString(R.string.cancel));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setItems(items.toArray(new String[items.size()]), onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.show();
    }

    protected void getGalleryPhoto() {
        if (requestMissingPermissions(GALLERY_REQUEST)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, GALLERY_REQUEST);
    }

    protected void getCameraPhoto() {
        if (requestMissingPermissions(CAMERA_REQUEST)) {
            return;
        }
        cameraPictureUri = Utils.getUriFromFile(getContext(), Utils.getCameraPictureFile(getContext()));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPictureUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    protected void getFacebookPhoto() {
        startActivityForResult(new Intent(getContext(), FacebookAlbumsActivity.class), FACEBOOK_REQUEST);
    }

    /**
     * Asks for what the picture needs and is not granted yet: the camera for a photo, and storage
     * below Android 10, where the crop is saved in the public pictures folder. Returns true when it
     * asked; the answer comes back to onRequestPermissionsResult under the same request code.
     */
    private boolean requestMissingPermissions(int requestCode) {
        List<String> permissions = new ArrayList<>();
        if (requestCode == CAMERA_REQUEST) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (Build.VERSION.SDK_INT < 29) { // Android 10
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        requestPermissions(missing.toArray(new String[missing.size()]), requestCode);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != GALLERY_REQUEST && requestCode != CAMERA_REQUEST) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (!granted) {
            onPictureCanceled();
        } else if (requestCode == GALLERY_REQUEST) {
            getGalleryPhoto();
        } else {
            getCameraPhoto();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != GALLERY_REQUEST && requestCode != CAMERA_REQUEST && requestCode != CROP_REQUEST
                && requestCode != FACEBOOK_REQUEST) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            onPictureCanceled();
            return;
        }
        if (requestCode == CROP_REQUEST) {
            String croppedUri = data != null ? data.getStringExtra(".fileUriExtra") : null;
            if (croppedUri == null) {
                onPictureCanceled();
            } else {
                onPictureReady(Uri.parse(croppedUri));
            }
            return;
        }
        if (requestCode == FACEBOOK_REQUEST) {
            startCrop(".facebookUrlExtra", data != null ? data.getStringExtra(".facebookUrlExtra") : null);
            return;
        }
        Uri pictureUri = requestCode == GALLERY_REQUEST ? (data != null ? data.getData() : null) : cameraPictureUri;
        startCrop(".fileUriExtra", pictureUri != null ? pictureUri.toString() : null);
    }

    /**
     * Crops the picture that the extra names: a local uri or a Facebook photo's address. Without
     * one the pick is cancelled.
     */
    private void startCrop(String extra, String picture) {
        if (picture == null) {
            onPictureCanceled();
            return;
        }
        Intent intent = new Intent(getContext(), CropPictureActivity.class);
        intent.putExtra(extra, picture);
        startActivityForResult(intent, CROP_REQUEST);
    }

    /**
     * Gets the cropped picture's uri.
     */
    public abstract void onPictureReady(Uri pictureUri);

    public abstract void onPictureCanceled();
}
