/*
 * Lets the user crop a picture and returns the cropped file's Uri to the caller. The image comes
 * from a file Uri string in the ".fileUriExtra" extra or, when that is absent, from a URL extra
 * loaded through NetworkImageWrapper. The blockSelect flag starts true and clears only once an
 * image has loaded. It is set again while a crop is being saved and cleared if saving fails, so
 * Select can be tried again. A saved crop is returned with RESULT_OK under ".fileUriExtra" before
 * finishing; Cancel finishes without setting a result.
 */
package com.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.casualhookup.android.R;
import com.squareup.picasso.Picasso;
import com.steelkiwi.cropiwa.CropIwaView;
import com.steelkiwi.cropiwa.config.CropIwaSaveConfig;
import com.steelkiwi.cropiwa.config.InitialPosition;
import com.utils.NetworkImageWrapper;
import com.utils.Utils;

import java.io.ByteArrayOutputStream;

public class CropPictureActivity extends BaseActivity {

    private CropIwaView cropView;
    Uri uri;

    View selectView;
    View cancelView;
    View loadingProgress;
    /**
     * Starts true so Select does nothing until an image is in the crop view.
     */
    boolean blockSelect = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        inflate();
        setup();
    }

    private void inflate() {
        cropView = findViewById(R.id.crop_view);
        selectView = findViewById(R.id.select_view);
        cancelView = findViewById(R.id.cancel_view);
        loadingProgress = findViewById(R.id.loading_progress);
    }


    private void setup() {
        String filePathUri = getIntent().getStringExtra(".fileUriExtra");

        // The crop view and buttons are configured before either load path runs.
        setupCropView();
        if (filePathUri != null) {
            loadingProgress.setVisibility(View.VISIBLE);
            uri = Uri.parse(filePathUri);
            cropView.setImageUri(uri, new MyBitmapLoadListener() {
                @Override
                public void onBitmapLoaded() {
                    // Select stays blocked, and the spinner shown, for 400 ms after the bitmap is
                    // reported loaded.
                    loadingProgress.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            blockSelect = false;
                            loadingProgress.setVisibility(View.GONE);
                        }
                    }, 400L);
                }
            });
        } else {
            // No spinner is shown on this path. If loading fails, onBitmapFailed does nothing, so
            // Select stays blocked.
            String imageUrl = getIntent().getStringExtra(".facebookUrlExtra");
            // The view's tag keeps the target, which Picasso holds only weakly.
            cropView.setTag(new NetworkImageWrapper.WrapperTarget() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    cropView.setImage(bitmap);
                    blockSelect = false;
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
            // Passes the target read back from the tag, the same object the view keeps referenced.
            NetworkImageWrapper.loadImage(getBaseContext(), imageUrl, (NetworkImageWrapper.WrapperTarget) cropView.getTag());
        }
    }


    private void setupCropView() {
        // Zooming is enabled and the image starts center-cropped, with scale limits of 0.1 and 8.
        cropView.configureImage().setImageScaleEnabled(true)
                .setImageInitialPosition(InitialPosition.CENTER_CROP)
                .setScale(0.025F)
                .setMinScale(0.1F)
                .setMaxScale(8f)
                .apply();

        setupButtons();
    }

    private void setupButtons() {
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!blockSelect) {
                    // Blocked before cropping starts, so a second tap cannot begin another save.
                    blockSelect = true;
                    cropView.setCropSaveCompleteListener(new CropIwaView.CropSaveCompleteListener() {
                        @Override
                        public void onCroppedRegionSaved(Uri bitmapUri) {
                            Intent intent = new Intent();
                            intent.putExtra(".fileUriExtra", bitmapUri.toString());
                            setResult(RESULT_OK, intent);
                            finish();

                            blockSelect = false;
                        }
                    });
                    cropView.setErrorListener(new CropIwaView.ErrorListener() {
                        @Override
                        public void onError(Throwable e) {
                            blockSelect = false;
                        }
                    });

                    try {
                        // Saves a 750×750 crop to the Uri Utils gives for the crop location.
                        // Exceptions thrown here unblock Select at once; failures reported later
                        // come through the error listener above.
                        cropView.crop(new CropIwaSaveConfig.Builder(Utils.getUriFromFile(getBaseContext(), Utils.getCropImageSavedLocation())).setSize(750, 750).build());
                    } catch (Exception e) {
                        e.printStackTrace();
                        blockSelect = false;
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inserts the bitmap into the media store's images with title "Title" and no description, and
     * parses the returned path string into a Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }


    /**
     * Callback the file-Uri path passes to setImageUri, so it learns when the bitmap is in the
     * crop view.
     */
    public interface MyBitmapLoadListener {
        public void onBitmapLoaded();
    }
}
