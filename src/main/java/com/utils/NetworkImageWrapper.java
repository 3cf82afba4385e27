/*
 * Loads images from URLs or drawable resource ids through the shared Picasso instance held by
 * GlobalDataManager. Most methods pick a sizing mode and an optional RoundedTransformation, then
 * hand the request to an ImageView or a Picasso Target. With ImageView targets, fit() waits until
 * the view has been measured. Target overloads use fixed pixel sizes instead, because a Target has
 * no size to measure.
 */
package com.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.casualhookup.android.R;
import com.syvitra.GlobalDataManager;
import com.squareup.picasso.Target;

public class NetworkImageWrapper {

    /**
     * Picasso holds Target objects only weakly, so a caller of loadImage must keep its own
     * reference until the target is called back.
     */
    public static abstract class WrapperTarget implements Target {

    }

    public static void setImage(Context context, int source, ImageView target){
        GlobalDataManager.getInstance().getPicasso().load(source).fit().centerCrop().into(target);
    }

    public static void setImage(Context context, String source, ImageView target){
        GlobalDataManager.getInstance().getPicasso().load(source).fit().centerInside().noFade().noPlaceholder().into(target);
    }

    public static void setImage(Context context, String source, Target target) {

        // resize plus centerInside scales the image down to fit within 650 by 650 and keeps its
        // aspect ratio, so a 1300 by 650 image arrives as 650 by 325.
        int maxSize = 650;
        GlobalDataManager.getInstance().getPicasso().load(source)
                .resize(maxSize, maxSize)
                .centerInside().noFade().noPlaceholder().into(target);
    }

    public static void setRoundImage(Context context, String source, ImageView target){
        GlobalDataManager.getInstance().getPicasso().load(source).transform(new RoundedTransformation()).fit().centerCrop().into(target);
    }

    public static void setRoundImage(Context context, String source, int width, int height, Target target){
        // Defaults apply only when both sizes are zero or negative. When just one is, it reaches
        // resize unchanged.
        if(width <= 0 && height <= 0){
            width = 650;
            height = 650;
        }
        // With no centerCrop or centerInside, resize scales the image to exactly width by height.
        GlobalDataManager.getInstance().getPicasso().load(source).transform(new RoundedTransformation()).resize(width, height).into(target);
    }

    public static void setRoundImage(Context context, int source, ImageView target){
        GlobalDataManager.getInstance().getPicasso().load(source).transform(new RoundedTransformation()).into(target);
    }

    public static void setRoundImageCenterInside(Context context, int source, ImageView target){
        GlobalDataManager.getInstance().getPicasso().load(source).transform(new RoundedTransformation()).fit().centerInside().into(target);
    }

    //todo: use rx, ry parameters (radiuses of the ellipsoid that is used for corners rounding)
    public static void setRoundedCornersImage(Context context, String source, ImageView target, float rx, float ry){
        // Both corner radii come from the card_corner_radius dimension resource, converted to
        // pixels by getDimension.
        GlobalDataManager.getInstance().getPicasso().load(source).transform(
                new RoundedTransformation(
                        context.getResources().getDimension(R.dimen.card_corner_radius),
                        context.getResources().getDimension(R.dimen.card_corner_radius)
                )
        ).fit().centerCrop().into(target);
    }

    public static void setRoundedCornersImage(Context context, int source, ImageView target, float rx, float ry){
        GlobalDataManager.getInstance().getPicasso().load(source).transform(new RoundedTransformation(
                context.getResources().getDimension(R.dimen.card_corner_radius),
                context.getResources().getDimension(R.dimen.card_corner_radius)
        )).fit().centerInside().into(target);
    }

    public static void setRoundedCornersImage(Context context, String source, Target target, float rx, float ry){
        //TODO  WIDTH SHOULD BE DYNAMIC
        GlobalDataManager.getInstance().getPicasso().load(source).transform(new RoundedTransformation(
                context.getResources().getDimension(R.dimen.card_corner_radius),
                context.getResources().getDimension(R.dimen.card_corner_radius)
        )).resize(450, 450).into(target);
    }

    public static void preloadImage(Context context, String resource) {
        // fetch downloads and caches the image without sending it to any target, so a later load
        // of the same URL can be served from the cache.
        GlobalDataManager.getInstance().getPicasso().load(resource).fetch();
    }

    static AsyncTask<Void,Void,Void> clearDiskTask;
    public static void invalidateCache(final Context context){
    }

    public  static void loadImage(Context context, String source, WrapperTarget target) {
        GlobalDataManager.getInstance().getPicasso().load(source).into(target);
    }
}
