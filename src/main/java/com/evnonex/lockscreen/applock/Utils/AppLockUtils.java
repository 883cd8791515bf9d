/*
 * Provides static helpers for theming and permissions. setCustomTheme reads a theme ID from the
 * "LOCKSCREEN" preferences. IDs 1 to 6 map to bundled images. IDs of 7 and up are looked up in a
 * JSON theme list loaded by ReteriveThemeDetails. That theme's image is read from a file, scaled
 * down and blurred with RenderScript. checkUsaseState reports whether the usage-stats app-op is
 * allowed for this app's own uid.
 */
package com.evnonex.lockscreen.applock.Utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnonex.lockscreen.applock.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * This helper class provides more static methods to implement AppLock functionaity.
 */
public class AppLockUtils {


    /**
     * The image is shrunk before blurring to cut the work. For example, 1080x1920 becomes 432x768.
     */
    private static final float BITMAP_SCALE = 0.4f;
    /**
     * The radius is in pixels of the scaled bitmap. ScriptIntrinsicBlur accepts values in (0, 25].
     */
    private static final float BLUR_RADIUS = 7.5f;


    /**
     * This method sets background according to resource id.
     *
     * @param context    the context
     * @param mainLayout the main layout
     */
    public static void setCustomTheme(Context context, View mainLayout) {

        final SharedPreferences sp = context.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE);
        // Defaults to 1, the default theme, when no theme has been saved.
        int bgImageId = sp.getInt("THEMEID", 1);

        // The old background is cleared first. If no custom theme matches the ID, the layout is
        // left with no background.
        mainLayout.setBackgroundResource(0);
        mainLayout.setBackground(null);

        if (bgImageId == 1) {
            mainLayout.setBackgroundResource(R.mipmap.defaultthemeblur);
        } else if (bgImageId == 2) {
            mainLayout.setBackgroundResource(R.mipmap.theme2bigblur);
        } else if (bgImageId == 3) {
            mainLayout.setBackgroundResource(R.mipmap.theme3bigblur);
        } else if (bgImageId == 4) {
            mainLayout.setBackgroundResource(R.mipmap.theme4bigblur);
        } else if (bgImageId == 5) {
            mainLayout.setBackgroundResource(R.mipmap.theme5bigblur);
        } else if (bgImageId == 6) {
            mainLayout.setBackgroundResource(R.mipmap.theme6bigblur);
        } else if (bgImageId >= 7) {

            // This is null when no theme list is saved, which the loop condition handles.
            ArrayList<CustomTheme> GetThemeObjects = ReteriveThemeDetails(context);

            // The loop does not stop at a match. If several entries share the ID, each one is
            // decoded and blurred, and the last one wins.
            for (int i = 0; GetThemeObjects != null && i < GetThemeObjects.size(); i++) {

                if (GetThemeObjects.get(i).getThemeId() == bgImageId) {

                    Bitmap image = null;
                    // try-with-resources closes the stream even if decoding throws.
                    try (FileInputStream in = new FileInputStream(GetThemeObjects.get(i).getNormalImgPath())) {
                        image = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // missing or undecodable theme image: nothing to blur
                    if (image == null) {
                        continue;
                    }

                    int width = Math.round(image.getWidth() * BITMAP_SCALE);
                    int height = Math.round(image.getHeight() * BITMAP_SCALE);

                    // Passing false gives unfiltered scaling, whose roughness the blur then
                    // smooths over.
                    Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
                    // Makes a bitmap the same size as the scaled input to receive the blurred
                    // pixels.
                    Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

                    final RenderScript rs = RenderScript.create(context);
                    // U8_4 means four unsigned 8-bit channels per pixel.
                    final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                    final Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
                    final Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
                    theIntrinsic.setRadius(BLUR_RADIUS);
                    theIntrinsic.setInput(tmpIn);
                    theIntrinsic.forEach(tmpOut);
                    // Copies the result from the output allocation back into outputBitmap before
                    // the RenderScript context is destroyed.
                    tmpOut.copyTo(outputBitmap);
                    rs.destroy();

                    final Drawable drawable = new BitmapDrawable(context.getResources(), outputBitmap);
                    mainLayout.setBackgroundDrawable(drawable);
                    // Only the full-size decoded bitmap is recycled. outputBitmap stays alive
                    // because the drawable uses it.
                    if (image != null)
                        image.recycle();


                }
            }
        } else {
            // Reached for IDs of 0 or below.
            mainLayout.setBackgroundResource(R.mipmap.defaultthemeblur);
        }

    }

    /**
     * This method checks status of usage access either its provide or not.
     * <p>
     * This access are manadatory to app in order to perform its task.
     *
     * @param context the context
     * @return the boolean
     */


    public static boolean checkUsaseState(Context context) {


        // Stays false if the package lookup fails.
        boolean isUsageStateAllowAccess = false;

        try {
            PackageManager packageManager = context.getPackageManager();
            // The app's own uid and package name are what checkOpNoThrow needs.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            // Only MODE_ALLOWED counts. MODE_DEFAULT, like MODE_IGNORED, is treated as not
            // allowed.
            isUsageStateAllowAccess = (mode == AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) {
            // ignore for everything
        }
        return isUsageStateAllowAccess;
    }

    /**
     * This call helps in retriving of Theme details in list.
     *
     * @param context the context
     * @return the array list
     */

    public static ArrayList<CustomTheme> ReteriveThemeDetails(Context context) {

        final SharedPreferences sp = context.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE);
        // This is null when no list is stored. Gson then returns null, so callers must check the
        // result.
        String json = sp.getString("THEMELIST", null);

        // The anonymous subclass keeps the generic type List<CustomTheme> available at runtime for
        // Gson.
        Type type = new TypeToken<List<CustomTheme>>() {
        }.getType();
        // Gson builds an ArrayList by default for a List type, which is why the assignment works.
        ArrayList<CustomTheme> arrayList = new Gson().fromJson(json, type);

        return arrayList;
    }


}
