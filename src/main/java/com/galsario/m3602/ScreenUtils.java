/*
 * Screen helpers: dp/px conversion, real display size, screen-size buckets, a tablet check, and
 * name lookups of framework resources. The dp/px pairs take either a Context or DisplayMetrics,
 * and the Context forms read the metrics from its resources. isTablet builds on getScreenSize. On
 * older platforms getScreenSize derives the smallest width through pxToDp. The resource helpers
 * query only the "android" package of the system resources.
 */
package com.galsario.m3602;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ScreenUtils {

    public static int dpToPx(Context context, int padding_in_dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5f before the int cast rounds non-negative results to nearest, e.g. 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px. Negative inputs round toward positive
        // instead, since the cast truncates toward zero.
        return (int) (padding_in_dp * scale + 0.5f);
    }

    public static int dpToPx(DisplayMetrics displayMetrics, int padding_in_dp) {
        final float scale = displayMetrics.density;
        return (int) (padding_in_dp * scale + 0.5f);
    }

    public static int pxToDp(Context context, int padding_in_px) {
        return pxToDp(context.getResources().getDisplayMetrics(), padding_in_px);
    }

    public static int pxToDp(DisplayMetrics displayMetrics, int padding_in_px) {
        final float scale = displayMetrics.density;
        // Math.round rounds to nearest, e.g. 100 px at density 3 gives 33.33, so 33 dp.
        return Math.round(padding_in_px / scale);
    }

    public static Point getRealScreenSize(Display display, Context context) {
        Point realScreenSize = new Point();

        DisplayMetrics metrics = new DisplayMetrics();
        // The metrics size is the fallback result, and it stays in place when the later steps
        // cannot read the raw size.
        display.getMetrics(metrics);
        realScreenSize.x = metrics.widthPixels;
        realScreenSize.y = metrics.heightPixels;

        // getRealSize overwrites both fields of realScreenSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // case android 4.2 and above
            display.getRealSize(realScreenSize);
        } else {
            // older versions: use the hidden raw size methods if present
            try
            {
                // Every exception is swallowed. If the width call succeeds but the height call
                // fails, x holds the raw width and y keeps the metrics height.
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                realScreenSize.x = (Integer) mGetRawW.invoke(display);
                realScreenSize.y = (Integer) mGetRawH.invoke(display);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalArgumentException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (Exception e)
            {
            }
        }
        return realScreenSize;
    }

    public static boolean isTablet(Context context) {
        boolean result;
        // SIZE_UNKNOWN falls to the default branch and counts as not a tablet.
        switch (getScreenSize(context)) {
            case SIZE_7INCH:
            case SIZE_10INCH:
                result = true;
                break;
            case SIZE_3INCH:
            case SIZE_5INCH:
            default:
                result = false;
        }
        // Special cases for Amazon devices.
        if (Build.MANUFACTURER.equals("Amazon")) {
            if (Build.MODEL.equals("Kindle Fire"))
                result = false;
            if (Build.MODEL.equals("KFTT"))
                result = true;
            if (Build.MODEL.equals("AFTB") || Build.MODEL.equals("AFTM")) {
                result = true;
            }
        }
        return result;
    }

    public enum ScreenSize {
        SIZE_UNKNOWN,
        SIZE_3INCH,
        SIZE_5INCH,
        SIZE_7INCH,
        SIZE_10INCH
    }

    public static ScreenSize getScreenSize(Context context) {
        ScreenSize screenSize = ScreenSize.SIZE_UNKNOWN;

        int smallestScreenWidthDp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // If this is HC or above, use the DP configuration measure
            Configuration configuration = context.getResources().getConfiguration();
            smallestScreenWidthDp = configuration.smallestScreenWidthDp;
        } else {
            // If this is pre-HC, solve it with the pixel measure
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Before Honeycomb MR2, the smaller pixel dimension is converted to dp, e.g. 480x800
            // px at density 1.5 gives 480 / 1.5 = 320 dp.
            smallestScreenWidthDp = pxToDp(displayMetrics, Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels));
        }
        // The thresholds are checked in ascending order, so the largest one reached wins, e.g. 600
        // dp gives SIZE_7INCH. Any width below 320 dp stays SIZE_UNKNOWN.
        if (smallestScreenWidthDp >= 320) screenSize = ScreenSize.SIZE_3INCH;
        if (smallestScreenWidthDp >= 480) screenSize = ScreenSize.SIZE_5INCH;
        if (smallestScreenWidthDp >= 600) screenSize = ScreenSize.SIZE_7INCH;
        if (smallestScreenWidthDp >= 720) screenSize = ScreenSize.SIZE_10INCH;

        return screenSize;
    }

    public static int getSystemDimen(String name) {
        int id = Resources.getSystem().getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 for an unknown name, which maps to 0 here. A found dimension is
        // converted to pixels by getDimension and then truncated to int.
        return id == 0 ? 0 : (int)Resources.getSystem().getDimension(id);
    }
    public static int getSystemLayoutId(String name) {
        // Like the other id helpers, this returns 0 when no resource of that name and type exists.
        return Resources.getSystem().getIdentifier(name, "layout", "android");
    }
    public static int getSystemViewId(String name) {
        return Resources.getSystem().getIdentifier(name, "id", "android");
    }
    public static int getSystemDrawableId(String name) {
        return Resources.getSystem().getIdentifier(name, "drawable", "android");
    }
}
