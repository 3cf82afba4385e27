/*
 * Collects static helpers for the app's screens: time labels built from epoch-second timestamps,
 * input checks that return a localized error message or an empty string when the input is valid, a
 * pair of slider scaling functions, dialog builders, image file and URI helpers, and
 * location-permission checks. The block and report flows chain dialogs and API requests: a report
 * that succeeds opens the "also block" confirmation, and a block that succeeds updates the
 * conversation, cache and event-bus state in a fixed order before navigating back. Failed requests
 * show a generic error popup whose button reopens the dialog that failed. The class keeps no state
 * of its own; lasting effects go through the singletons it calls and through EventBus.
 */
package com.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.casualhookup.android.R;
import com.chat.ConversationHelper;
import com.zenmenia.Profile;
import com.obvara.BlockUserEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvitra.GlobalDataManager;
import com.syvitra.MatchesManager;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.ui.activities.MainMenuActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Has no fields and only static members, so nothing here needs setup or teardown, and one call
 * cannot affect the next except through the singletons it touches.
 */
public class Utils
{
    /**
     * Only null and "" count as empty, so a string of spaces such as " " returns false.
     */
    public static boolean isNullOrEmpty(String string)
    {
        return (string == null || string.equals(""));
    }

    /**
     * Multiplies by 1000 because Date takes milliseconds. The pattern gives a 12-hour clock with a
     * zero-padded hour and an AM/PM marker from the default locale, so 21:05 local time becomes
     * "09:05PM" in an English locale.
     */
    public static String getMessageHourMinute(long timestampSeconds)
    {
        SimpleDateFormat format = new SimpleDateFormat("hh:mma");
        format.setTimeZone(TimeZone.getDefault());

        Date netDate = new Date(timestampSeconds * 1000);
        return format.format(netDate);
    }

    /**
     * The first matching rule wins, so a timestamp from yesterday shows "Yesterday" even when it
     * also falls in the current week. Same-day times use a 24-hour clock with an unpadded hour and
     * a two-digit minute, such as 9:05 or 21:30. Other days of the current WEEK_OF_YEAR show the
     * full weekday name, and anything else shows month, day and year separated by dots.
     */
    public static String getTimeText(long timestampSeconds)
    {
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTime(new Date());
        Calendar calendarTimestamp = Calendar.getInstance();
        calendarTimestamp.setTime(new Date(timestampSeconds * 1000));
        // Cloning "now" and subtracting one day lets Calendar roll the year back, so on the first
        // day of a year the yesterday check still matches the last day of the previous year.
        Calendar calendarYesterday = (Calendar) calendarNow.clone();
        calendarYesterday.add(Calendar.DAY_OF_YEAR, -1);

        String ret;
        // In same day
        if (calendarNow.get(Calendar.DAY_OF_YEAR) == calendarTimestamp.get(Calendar.DAY_OF_YEAR) &&
                calendarNow.get(Calendar.YEAR) == calendarTimestamp.get(Calendar.YEAR))
        {
            ret = calendarTimestamp.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", calendarTimestamp.get(Calendar.MINUTE));
        }
        // Yesterday
        else if (calendarYesterday.get(Calendar.DAY_OF_YEAR) == calendarTimestamp.get(Calendar.DAY_OF_YEAR) &&
                calendarYesterday.get(Calendar.YEAR) == calendarTimestamp.get(Calendar.YEAR))
        {
            ret = "Yesterday";
        }
        // This week
        else if (calendarNow.get(Calendar.YEAR) == calendarTimestamp.get(Calendar.YEAR) &&
                calendarNow.get(Calendar.WEEK_OF_YEAR) == calendarTimestamp.get(Calendar.WEEK_OF_YEAR))
        {
            // The weekday name comes from the default locale, and where the week starts follows
            // the default calendar's first day of week, so the same timestamp can fall inside or
            // outside "this week" depending on locale.
            ret = calendarTimestamp.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        }
        // Different
        else
        {
            SimpleDateFormat format = new SimpleDateFormat("MM.dd.yyyy");
            format.setTimeZone(TimeZone.getDefault());

            ret = format.format(calendarTimestamp.getTime());
        }

        return ret;
    }

    /**
     * Uses the same today and yesterday rules as getTimeText but has no weekday tier. Anything
     * older than yesterday, or later than today, gets a full month/day/year date with slashes.
     */
    public static String getConversationsTimeText(long timestampSeconds)
    {
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTime(new Date());
        Calendar calendarTimestamp = Calendar.getInstance();
        calendarTimestamp.setTime(new Date(timestampSeconds * 1000));
        Calendar calendarYesterday = (Calendar) calendarNow.clone();
        calendarYesterday.add(Calendar.DAY_OF_YEAR, -1);

        String ret;
        // In same day
        if (calendarNow.get(Calendar.DAY_OF_YEAR) == calendarTimestamp.get(Calendar.DAY_OF_YEAR) &&
                calendarNow.get(Calendar.YEAR) == calendarTimestamp.get(Calendar.YEAR))
        {
            ret = "Today";
        }
        // Yesterday
        else if (calendarYesterday.get(Calendar.DAY_OF_YEAR) == calendarTimestamp.get(Calendar.DAY_OF_YEAR) &&
                calendarYesterday.get(Calendar.YEAR) == calendarTimestamp.get(Calendar.YEAR))
        {
            ret = "Yesterday";
        }
        // Different
        else
        {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            format.setTimeZone(TimeZone.getDefault());

            ret = format.format(calendarTimestamp.getTime());
        }

        return ret;
    }

    /**
     * Only timestamps in the current week and year can become "Today" or "Yesterday". Everything
     * else gets the short month name, day of month and year, and so does a yesterday that fell in
     * the previous week.
     */
    public static String getChatTagText(long timestamp)
    {
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTime(new Date());
        Calendar calendarTimestamp = Calendar.getInstance();
        calendarTimestamp.setTime(new Date(timestamp * 1000));

        String ret;
        // This week
        if (calendarNow.get(Calendar.YEAR) == calendarTimestamp.get(Calendar.YEAR) &&
                (calendarNow.get(Calendar.WEEK_OF_YEAR) == calendarTimestamp.get(Calendar.WEEK_OF_YEAR)))
        {
            // Today
            if (calendarNow.get(Calendar.DAY_OF_WEEK) == calendarTimestamp.get(Calendar.DAY_OF_WEEK))
            {
                // Reached when both dates share the year, the week and the DAY_OF_WEEK, which
                // within one week means the same calendar day.
                ret = "Today";
            }
            // Yesterday
            else if (calendarNow.get(Calendar.DAY_OF_YEAR) == calendarTimestamp.get(Calendar.DAY_OF_YEAR) + 1)
            {
               // Requires the day of year to be exactly one less than today's. Because this check
               // sits inside the same-week branch, on the first day of a week the previous day
               // misses it and falls through to the date format.
               ret = "Yesterday";
            }
            // Day in this week
            else
            {
                // Catches earlier days of this week and any later day of this week, such as a
                // timestamp in the future. It uses the same short-month format as the
                // different-week branch.
                ret = calendarTimestamp.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendarTimestamp.get(Calendar.DAY_OF_MONTH) + ", " + calendarTimestamp.get(Calendar.YEAR);
            }
        }
        // Different week
        else
        {
            ret = calendarTimestamp.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendarTimestamp.get(Calendar.DAY_OF_MONTH) + ", " + calendarTimestamp.get(Calendar.YEAR);
        }

        return ret;
    }

    public static File getCameraPictureFile(Context context)
    {
        // The folder sits under the app-specific external pictures directory, and mkdir creates
        // only this one level, so it depends on that parent existing. If creation fails, nothing
        // is reported and the File is returned anyway.
        File mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Camera");
        if (!mediaStorageDir.exists())
        {
            if (mediaStorageDir.mkdir())
            {
                Log.e("Create Directory", "Main Directory Created : " + mediaStorageDir);
            }
        }

        // The file name is fixed, so every call returns the same path and a later capture
        // overwrites the earlier one.
        return new File(mediaStorageDir.getPath() + File.separator + "IMG.jpg");
    }

    /**
     * From API 21 this returns a content URI through FileProvider. The authority built here, the
     * package name plus a fixed suffix, must match a provider declared in the manifest whose paths
     * cover the file, or getUriForFile throws IllegalArgumentException. Older versions get a plain
     * file URI instead.
     */
    public static Uri getUriFromFile(Context context, File file)
    {
        Uri output;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            output = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
        }
        else
        {
            output = Uri.fromFile(file);
        }

        return output;
    }

    /**
     * Unlike getCameraPictureFile, this uses the shared public pictures directory and mkdirs,
     * which also creates missing parents. It returns null only when the folder is missing and
     * cannot be created, so callers must check for null. The fixed file name means each crop
     * overwrites the last one.
     */
    public static File getCropImageSavedLocation()
    {
        boolean status;
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "CameraDemo");
        if (!mediaStorageDir.exists())
        {
            status = mediaStorageDir.mkdirs();
        }
        else
        {
            status = true;
        }

        if (status)
        {
            return new File(mediaStorageDir.getPath() + File.separator
                    + "Cropped_img.jpg");
        }
        else
        {
            return null;
        }
    }

    /**
     * Below API 23 permissions are granted at install, so this returns true without checking
     * anything. From API 23 it returns false if either coarse or fine location is not granted, so
     * true requires both.
     */
    public static boolean hasLocationPermissions(Activity activity)
    {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String[] permissions = new String[2];
            int permissionCount = 0;
            if (ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED)
            {
                permissions[permissionCount++] = Manifest.permission.ACCESS_COARSE_LOCATION;
            }
            if (ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED)
            {
                permissions[permissionCount++] = Manifest.permission.ACCESS_FINE_LOCATION;
            }

            if (permissionCount != 0)
            {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Asks only for the permissions that are still missing, under request code 1000. The answer
     * arrives later in the activity's onRequestPermissionsResult with that code. Nothing is
     * requested below API 23 or when both permissions are already granted.
     */
    public static void requestLocationPermissions(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String[] permissions = new String[2];
            int permissionCount = 0;
            if (ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED)
            {
                permissions[permissionCount++] = Manifest.permission.ACCESS_COARSE_LOCATION;
            }
            if (ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED)
            {
                permissions[permissionCount++] = Manifest.permission.ACCESS_FINE_LOCATION;
            }
            if (permissionCount > 0)
            {
                ActivityCompat.requestPermissions(activity, permissions, 1000);
            }
        }
    }

    /**
     * Uses matches(), which needs the whole string to fit the pattern, so isMatch("abc123",
     * "[a-z]+") is false even though a prefix fits. Any exception, such as a malformed pattern or
     * a null argument, is printed and turns into false instead of propagating.
     */
    public static boolean isMatch(String stringToMatch, String patternString)
    {
        boolean result;

        try
        {
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(stringToMatch);
            result = matcher.matches();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Returns the first problem found: fewer than 5 characters, more than 20, or the first
     * character outside ASCII letters, digits, underscore, hyphen and dot. For example, "ab"
     * reports too short and "john doe" reports the space. A null username throws at length().
     */
    public static String getErrorMessageForUsername(Context context, String username)
    {
        String ret = "";
        if (username.length() < 5)
        {
            ret = context.getResources().getString(R.string.username_too_short);
        }
        else if (username.length() > 20)
        {
            ret = context.getResources().getString(R.string.username_too_long);
        }
        else
        {
            for (int i = 0; i < username.length(); i++)
            {
                char character = username.charAt(i);
                // Accented and other non-ASCII letters, such as 'é', fall outside all three ranges
                // and are rejected as invalid characters.
                if (!(('A' <= character && character <= 'Z') || ('a' <= character && character <= 'z') || ('0' <= character && character <= '9') || "_-.".indexOf(character) >= 0))
                {
                    // Invalid character
                    ret = String.format(context.getResources().getString(R.string.username_invalid_character), character);
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Follows the same contract, where an empty result means valid. Names must be 2 to 27
     * characters of ASCII letters, hyphens and spaces, so "Mary-Ann Lee" passes while "O'Neil"
     * reports the apostrophe and "R2" reports the digit. A name made only of spaces passes,
     * because no rule looks for a letter.
     */
    public static String getErrorMessageForName(Context context, String name)
    {
        String ret = "";
        if (name.length() < 2)
        {
            ret = context.getResources().getString(R.string.name_too_short);
        }
        else if (name.length() > 27)
        {
            ret = context.getResources().getString(R.string.name_too_long);
        }
        else
        {
            for (int i = 0; i < name.length(); i++)
            {
                char character = name.charAt(i);
                if (!(('A' <= character && character <= 'Z') || ('a' <= character && character <= 'z') || "- ".indexOf(character) >= 0))
                {
                    // Invalid character
                    ret = String.format(context.getResources().getString(R.string.name_invalid), character);
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Rules are checked in order and only the first failure is reported: length 8 to 16, a
     * lowercase letter, an uppercase letter, a digit, then allowed characters (ASCII letters,
     * digits and !@#$%^&*). So "abc1" reports too short, and "abcdef1~" reports the missing
     * uppercase letter before the '~'.
     */
    public static String getErrorMessageForPassword(Context context, String password)
    {
        // An empty result means every rule passed. String.matches must match the whole string, so
        // the lowercase, uppercase and digit patterns are wrapped in .* on both sides to test
        // whether at least one such character appears anywhere.
        String ret = "";
        if (password.length() < 8)
        {
            ret = context.getResources().getString(R.string.password_too_short);
        }
        else if (password.length() > 16)
        {
            ret = context.getResources().getString(R.string.password_too_long);
        }
        else if (!password.matches(".*[a-z].*"))
        {
            ret = context.getResources().getString(R.string.password_needs_lowercase);
        }
        else if (!password.matches(".*[A-Z].*"))
        {
            ret = context.getResources().getString(R.string.password_needs_uppercase);
        }
        else if (!password.matches(".*[0-9].*"))
        {
            ret = context.getResources().getString(R.string.password_needs_number);
        }
        else
        {
            for (int i = 0; i < password.length(); i++)
            {
                char character = password.charAt(i);
                if (!(('A' <= character && character <= 'Z') || ('a' <= character && character <= 'z') || ('0' <= character && character <= '9') || "!@#$%^&*".indexOf(character) >= 0))
                {
                    // Invalid character
                    ret = String.format(context.getResources().getString(R.string.password_invalid_character), character);
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Rounds half up by adding 0.5 before flooring. With min 0 and max 100: progress 250 gives
     * 0.25/2 = 0.125, so 13; progress 500 gives 25; progress 750 gives 0.5625, so 56; progress
     * 1000 gives 100. Both branches give 0.25 at progress 500, so the curve has no jump. The first
     * half of the slider covers only the bottom quarter of the range, which leaves finer steps
     * there.
     */
    public static int getScaledValue(int minValue, int maxValue, float progress)
    {
        int ret;

        // Progress runs from 0 to 1000; the lower half grows linearly, the upper half quadratically
        float scaleTemporary;
        float maxPos = 1000.0f;
        float normalizedProgress = progress / maxPos;
        if (normalizedProgress <= 0.5)
        {
            scaleTemporary = normalizedProgress / 2.0f;
        }
        else
        {
            scaleTemporary = normalizedProgress * normalizedProgress;
        }

        ret = (int) Math.floor(minValue + ((maxValue - minValue) * scaleTemporary) + 0.5f);

        return ret;
    }

    /**
     * Recomputes the midpoint value with getScaledValue at progress 500 to choose the branch: at
     * or below it the fraction is multiplied by 2000, undoing n/2, and above it the square root is
     * taken. With min 0 and max 100, a scaled value of 13 gives 0.13, so 260, and 56 gives
     * sqrt(0.56) ≈ 0.748, so 748. Rounding on both sides means a round trip can land a few steps
     * away, as 250 goes to 13 and back to 260. maxValue must differ from minValue for the division
     * to be meaningful.
     */
    public static int getValueFromScaled(int minValue, int maxValue, float scaledValue)
    {
        int ret;

        // Inverse of getScaledValue
        float linearValue = (scaledValue - minValue) / (maxValue - minValue);
        if (scaledValue <= getScaledValue(minValue, maxValue, 500))
        {
            ret = (int) Math.floor(linearValue * 2000 + 0.5f);
        }
        else
        {
            ret = (int) Math.floor(Math.sqrt(linearValue) * 1000 + 0.5);
        }

        return ret;
    }

    /**
     * Callback for the single button of showNoInternetPopup, called after the dialog has been
     * dismissed.
     */
    public interface NoInternetRetryListener
    {
        void onRetry();
    }

    /**
     * Does nothing when activity is null. Only the button text varies; the title and message come
     * from resources. A null listener still leaves a button that closes the dialog.
     */
    public static void showNoInternetPopup(Activity activity, String buttonText, NoInternetRetryListener listener)
    {
        if (activity != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
            builder.setTitle(activity.getString(R.string.no_internet_title));
            builder.setMessage(activity.getString(R.string.no_internet_message));
            builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();

                    if (listener != null)
                    {
                        listener.onRetry();
                    }
                }
            });

            AlertDialog dialog = builder.create();
            // Disable cancel
            dialog.setCanceledOnTouchOutside(false);
            // With both cancel paths off, back and outside touches are ignored, so the button is
            // the only way to close this dialog.
            dialog.setCancelable(false);

            dialog.show();
        }
    }

    /**
     * Shows showInfoPopup with a fixed title, message and try-again text. activity must be
     * non-null here, because its getString runs before showInfoPopup's own null check.
     */
    public static void showGenericServerErrorPopup(Activity activity, DialogInterface.OnClickListener listener)
    {
        showInfoPopup(activity, activity.getString(R.string.ooops), activity.getString(R.string.something_went_wrong), activity.getString(R.string.try_again), listener);
    }

    /**
     * Does nothing when activity is null. With a null listener the button only dismisses the
     * dialog. The dialog keeps the default cancelable behaviour, so back or an outside touch
     * closes it without calling the listener.
     */
    public static void showInfoPopup(Activity activity, String title, String message, String buttonText, DialogInterface.OnClickListener listener)
    {
        if (activity != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
            builder.setTitle(title);
            builder.setMessage(message);

            if (listener != null)
            {
                builder.setPositiveButton(buttonText, listener);
            }
            else
            {
                builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                });
            }

            builder.show();
        }
    }

    /**
     * Passes no cancel listener, so cancelling the dialog only closes it.
     */
    public static void showTwoOptionPopup(Activity activity, String title, String message, String negativeButtonText, String positiveButtonText, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener positiveListener)
    {
        showTwoOptionPopup(activity, title, message, negativeButtonText, positiveButtonText, negativeListener, positiveListener, null);
    }

    /**
     * The dialog stays cancelable, so back or an outside touch closes it without calling either
     * button listener; onCancelListener, when given, is the only hook for that case. Does nothing
     * when activity is null.
     */
    public static void showTwoOptionPopup(Activity activity, String title, String message, String negativeButtonText, String positiveButtonText, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener onCancelListener)
    {
        if (activity != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
            builder.setTitle(title);
            builder.setMessage(message);

            builder.setPositiveButton(positiveButtonText, positiveListener);
            builder.setNegativeButton(negativeButtonText, negativeListener);

            if (onCancelListener != null)
            {
                builder.setOnCancelListener(onCancelListener);
            }

            builder.show();
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes at a
     * power-of-two reduction. A 4000x3000 image with requiredSize 500 halves to 2000x1500 and then
     * 1000x750. The next halving would give 375, below 500, so scale stays 4 and the bitmap is
     * about 1000x750. IOException propagates when the URI cannot be opened.
     */
    public static Bitmap decodeUri(Context context, Uri selectedImage, int requiredSize) throws IOException
    {
        // Decode image size
        BitmapFactory.Options sizeCheckingOptions = new BitmapFactory.Options();
        sizeCheckingOptions.inJustDecodeBounds = true;
        InputStream sizeStream = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(sizeStream, null, sizeCheckingOptions);
        if (sizeStream != null) sizeStream.close();

        // If the bounds pass could not read the image, BitmapFactory leaves these at -1, the loop
        // ends at once and the second pass decodes at scale 1.
        int width_tmp = sizeCheckingOptions.outWidth;
        int height_tmp = sizeCheckingOptions.outHeight;
        int scale = 1;
        while (true)
        {
            // Halving stops as soon as either side would drop below requiredSize, so both sides
            // stay at or above it whenever the original already was.
            if (width_tmp / 2 < requiredSize || height_tmp / 2 < requiredSize)
            {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        decodingOptions.inSampleSize = scale;
        // A fresh stream is opened because the bounds pass consumed the first one.
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, decodingOptions);
        if (imageStream != null) imageStream.close();
        return bitmap;
    }

    /**
     * "No" only dismisses. "Yes" sends the block request and dismisses this dialog at once,
     * without waiting for the reply. onCancelListener is attached to the dialog, so it fires only
     * when the user cancels the dialog rather than pressing a button.
     */
    public static void showAlsoBlockPopup(Activity activity, Profile profile, DialogInterface.OnCancelListener onCancelListener)
    {
        Utils.showTwoOptionPopup(activity,
                String.format(activity.getString(R.string.block_x), profile.getName()),
                String.format(activity.getString(R.string.also_block), profile.getName(), profile.getName()),
                activity.getString(R.string.no), activity.getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                }, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int i)
                    {
                        // The profile id is placed directly into the block endpoint path, and the
                        // request is sent with PUT.
                        APIRequest blockRequest = new APIRequest(Request.Method.PUT, "api/v1/profiles/" + profile.getId() + "/block", true, false);
                        blockRequest.run(activity, new APIRequestListener()
                        {
                            @Override
                            public void onSuccess(String object)
                            {
                                // State is updated in this order: the conversation helper marks
                                // the user blocked, the cached profile is deleted, the
                                // conversation list is rebuilt if its fragment exists, the event
                                // is posted for other subscribers, and then onBackPressed leaves
                                // the current screen. The casts below need activity to be a
                                // MainMenuActivity, or they throw ClassCastException.
                                ConversationHelper.getInstance().blockUser(profile.getId());
                                // Delete the cached profile
                                MatchesManager.getInstance().deleteCachedProfile(activity, profile.getId());
                                if (((MainMenuActivity) activity).getConversationsFragment() != null)
                                {
                                    ((MainMenuActivity) activity).getConversationsFragment().setupConversationList();
                                }
                                // Post block event
                                EventBus.getDefault().post(new BlockUserEvent(profile.getId()));
                                activity.onBackPressed();
                            }

                            @Override
                            public void onFailed(VolleyError error)
                            {
                                // The error popup's button reopens this same confirmation, so the
                                // user can retry any number of times, each time from a fresh
                                // dialog.
                                showGenericServerErrorPopup(activity, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        dialogInterface.dismiss();

                                        showAlsoBlockPopup(activity, profile, onCancelListener);
                                    }
                                });
                            }
                        });

                        dialogInterface.dismiss();
                    }
                }, onCancelListener);
    }

    // onCancelListener is called when the popup is cancelled
    public static void showBlockPopup(Activity activity, Profile profile, DialogInterface.OnCancelListener onCancelListener)
    {
        // Follows the same flow as showAlsoBlockPopup and differs only in the block_user message
        // and in which popup reopens after a failure.
        Utils.showTwoOptionPopup(activity,
                String.format(activity.getString(R.string.block_x), profile.getName()),
                String.format(activity.getString(R.string.block_user), profile.getName()),
                activity.getString(R.string.no), activity.getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                }, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int i)
                    {
                        APIRequest blockRequest = new APIRequest(Request.Method.PUT, "api/v1/profiles/" + profile.getId() + "/block", true, false);
                        blockRequest.run(activity, new APIRequestListener()
                        {
                            @Override
                            public void onSuccess(String object)
                            {
                                ConversationHelper.getInstance().blockUser(profile.getId());
                                // Delete the cached profile
                                MatchesManager.getInstance().deleteCachedProfile(activity, profile.getId());
                                // The same cast rule applies: any activity other than
                                // MainMenuActivity throws here after the server has already
                                // blocked the user.
                                if (((MainMenuActivity) activity).getConversationsFragment() != null)
                                {
                                    ((MainMenuActivity) activity).getConversationsFragment().setupConversationList();
                                }
                                // Post block event
                                EventBus.getDefault().post(new BlockUserEvent(profile.getId()));
                                activity.onBackPressed();
                            }

                            @Override
                            public void onFailed(VolleyError error)
                            {
                                showGenericServerErrorPopup(activity, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        dialogInterface.dismiss();

                                        // Reopens this popup, not showAlsoBlockPopup, so the retry
                                        // shows the same wording the user first saw.
                                        showBlockPopup(activity, profile, onCancelListener);
                                    }
                                });
                            }
                        });

                        dialogInterface.dismiss();
                    }
                }, onCancelListener);
    }

    // onCancelListener is called when the popup is cancelled
    public static void showReportPopup(final Activity activity, final Profile profile, DialogInterface.OnCancelListener onCancelListener)
    {
        // Lists the reasons from report_reason_list. Tapping one closes the list and sends the
        // report. Success leads straight to showAlsoBlockPopup, and a failure shows the generic
        // error, whose button reopens this list. Unlike the other dialogs, this one uses the
        // support-library AlertDialog builder. Does nothing when activity is null.
        if (activity != null)
        {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
            builder.setTitle(String.format(activity.getString(R.string.report_title), profile.getName()));

            ArrayList<String> options = new ArrayList<>();
            String[] list = activity.getResources().getStringArray(R.array.report_reason_list);
            for (int i = 0; i < list.length; i++)
            {
                options.add(list[i]);
            }

            builder.setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();

                    String reason;
                    int severity;
                    // The position maps to fixed English reason strings sent to the server,
                    // whatever the localized label says. Position 1, photos, gets severity 5 and
                    // the others get 1. If the array has more than three entries, any extra
                    // position falls back to messages with severity 1.
                    switch (i)
                    {
                        case 0:
                            reason = "Report messages";
                            severity = 1;
                            break;

                        case 1:
                            reason = "Report photos";
                            severity = 5;
                            break;

                        case 2:
                            // Other
                            reason = "Other";
                            severity = 1;
                            break;

                        default:
                            reason = "Report messages";
                            severity = 1;
                            break;
                    }

                    // Send the report request
                    HashMap<String, Object> httpRequestParams = new HashMap<>();
                    HashMap<String, Object> mapValue = new HashMap<>();
                    mapValue.put("reason", reason);
                    mapValue.put("severity", severity);

                    // The body is a nested map, a "report" entry holding "reason" and "severity",
                    // which APIRequest sends with the PUT.
                    httpRequestParams.put("report", mapValue);

                    APIRequest reportRequest = new APIRequest(Request.Method.PUT, "api/v1/profiles/" + profile.getId() + "/report", httpRequestParams, true);
                    reportRequest.run(activity, new APIRequestListener()
                    {
                        @Override
                        public void onSuccess(String object)
                        {
                            showAlsoBlockPopup(activity, profile, onCancelListener);
                        }

                        @Override
                        public void onFailed(VolleyError error)
                        {
                            showGenericServerErrorPopup(activity, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    dialogInterface.dismiss();

                                    showReportPopup(activity, profile, onCancelListener);
                                }
                            });
                        }
                    });
                }
            });

            // Picking a reason dismisses the list rather than cancelling it, so this listener
            // fires only on back or an outside touch.
            if (onCancelListener != null)
            {
                builder.setOnCancelListener(onCancelListener);
            }

            builder.show();
        }
    }

    /**
     * Formats as mm:ss with both parts padded to two digits. Minutes wrap at 60, so whole hours
     * are dropped: 3725 seconds gives 62 minutes, so "02:05".
     */
    public static String getTimerStringMinutes(long secondsLeft)
    {
        String second = String.valueOf(secondsLeft % 60);
        while (second.length() < 2)
        {
            second = "0" + second;
        }

        long minutes = secondsLeft / (60);
        String minute = String.valueOf(minutes % 60);
        while (minute.length() < 2)
        {
            minute = "0" + minute;
        }

        return minute + ":" + second;
    }

    /**
     * Formats as hh:mm:ss. Hours are not wrapped and can exceed two digits, so 3725 gives
     * "01:02:05" and 360000 gives "100:00:00".
     */
    public static String getTimerString(long secondsLeft)
    {
        String second = String.valueOf(secondsLeft % 60);
        while (second.length() < 2)
        {
            second = "0" + second;
        }

        long minutes = secondsLeft / (60);
        String minute = String.valueOf(minutes % 60);
        while (minute.length() < 2)
        {
            minute = "0" + minute;
        }

        long hours = secondsLeft / (60 * 60);
        String hour = String.valueOf(hours);
        while (hour.length() < 2)
        {
            hour = "0" + hour;
        }

        return hour + ":" + minute + ":" + second;
    }

    /**
     * Shows a dialog that cannot be cancelled. The rate button opens the store listing, while the
     * wait button stays disabled for 120 seconds with a live countdown and then becomes a continue
     * button that closes the dialog. Those two buttons are the only ways out.
     */
    public static void showRateUsPopup(final FragmentActivity activity)
    {
        final Dialog dialog = new Dialog(activity);
        // Android requires requestFeature before setContentView and throws if content has already
        // been added, so this order must stay.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_dialog_layout);
        // Makes the window background transparent, so only the layout's own background shows
        // around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        final Button rateButton = dialog.findViewById(R.id.rate_us);
        final Button waitButton = dialog.findViewById(R.id.wait);

        // Recorded before show() and read by the rate button's guard against taps that land right
        // after the dialog opens.
        final long dialogOpenedTime = System.currentTimeMillis();

        // Runs 120 seconds with a tick each second. Tick labels use the minutes-only format, so
        // 119000 ms left reads "01:59".
        final CountDownTimer waitCountDown = new CountDownTimer(120 * 1000, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                if (waitButton != null)
                {
                    waitButton.setText(String.format(activity.getString(R.string.wait_x), getTimerStringMinutes(millisUntilFinished / 1000)));
                }
            }

            @Override
            public void onFinish()
            {
                // The wait button is enabled only here, so it can close the dialog only after the
                // countdown has ended; this is why its click handler has no timer to cancel.
                if (waitButton != null)
                {
                    waitButton.setText(R.string.continue_text);
                    waitButton.setEnabled(true);
                }
            }
        };

        rateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Ignore clicks right after the dialog opened
                if (System.currentTimeMillis() - dialogOpenedTime < 500)
                {
                    return;
                }

                final String appPackageName = activity.getPackageName();
                try
                {
                    // The market scheme opens the store app. When no app handles it,
                    // ActivityNotFoundException triggers a fallback to the web listing in a
                    // browser.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                }
                catch (ActivityNotFoundException anfe)
                {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

                // Stop the count down timer
                waitCountDown.cancel();
                dialog.dismiss();
            }
        });

        // The initial label uses the hours format, "00:02:00". CountDownTimer delivers its first
        // tick right after start, which replaces it with the minutes-only "02:00".
        waitButton.setText(String.format(activity.getString(R.string.wait_x), getTimerString(120)));
        waitButton.setEnabled(false);
        waitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        // Started only after show(), so the first tick updates a visible button.
        waitCountDown.start();
    }

    /**
     * Called with 0, this makes at most three attempts: each failure calls again with retryCount +
     * 1, and at 3 it stops without any report. A starting value of 3 or more sends nothing. A
     * success without a "settings" key, or with content that cannot be parsed, changes nothing.
     */
    public static void getGlobalSettings(final Context context, final int retryCount)
    {
        if (retryCount < 3)
        {
            APIRequest getSettingsRequest = new APIRequest(Request.Method.GET, "api/v1/app/settings", new HashMap(), true);
            getSettingsRequest.run(context, new TypedAPIRequestListener<BaseResponse<Map<String, Object>>>(new TypeToken<BaseResponse<Map<String, Object>>>() {})
            {
                @Override
                public void onSuccess(BaseResponse<Map<String, Object>> response)
                {
                    // Set settings
                    if (response.data.containsKey("settings"))
                    {
                        // The settings value is turned into a string and then parsed again as a
                        // JSON object, so it must hold JSON object text for the lookup below to
                        // run.
                        String settings = String.valueOf(response.data.get("settings"));
                        Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
                        try
                        {
                            Map<String, Object> settingsMap = (new Gson()).fromJson(settings, mapType);
                            // Load the rating swipe count
                            if (settingsMap.containsKey("ratingSwipes"))
                            {
                                // Gson parses numbers as Double
                                Double ratingsSwipes = (Double)settingsMap.get("ratingSwipes");
                                // intValue truncates, so 25.0 and 25.9 both become 25. A value
                                // that is not a number throws ClassCastException, which the catch
                                // below swallows, so setRatingSwipes is not called.
                                GlobalDataManager.getInstance().setRatingSwipes(ratingsSwipes.intValue());
                            }
                        }
                        catch (Exception ignored) {}
                    }
                }

                @Override
                public void onFailed(VolleyError error)
                {
                    // Retries at once with a higher count; no delay is added between attempts.
                    getGlobalSettings(context, retryCount + 1);
                }
            });
        }
    }
}
