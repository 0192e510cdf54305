/*
 * Shared helpers: alert dialogs built on a static context, and a green-yellow-red colour ramp for
 * a progress value.
 */
package de.ixdalix.blitzerwarner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;

public class MyUtils {
    /**
     * MainActivity assigns this in onCreate. Both showMessage overloads build their dialog on it,
     * so it must be set before they run.
     */
    public static Context context = null;

    // .c__________________________________________________________________________________________
    public static void showMessage(String title, String msg) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).show();
    }
    public static void showMessage(String title, String msg, String buttonName, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton(buttonName, listener).show();
    }

    /**
     * Maps curProg in [0, maxProg] onto a two-step ramp with blue always 0. For example, with
     * maxInt 255 and maxProg 300, curProg 75 gives r = 1.7 * 75 = 127.5, truncated to 127, and g =
     * 255; curProg 150 gives pure yellow, 255/255.
     */
    public static int lerpColor(double maxInt, double maxProg, double curProg) {
        double r = 0,g = 0,b = 0;

        if (curProg <= (maxProg/2)) {
            // Green to Yellow
            r = (maxInt/(maxProg/2))*curProg;
            g = maxInt;
            b = 0;
        } else {
            // Yellow to Red
            r = maxInt;
            // With maxInt 255 and maxProg 300, curProg 300 gives g = 255 - 1.7 * (300 - 150) = 0, so
            // rgb(255, 0, 0).
            g = maxInt-(maxInt/(maxProg/2))*(curProg-maxProg/2);
            b = 0;
        }

        Log.i("BLA", "r:" + r + " g:" + g + " b:" + b);

        return Color.rgb((int)r, (int)g, (int)b);
    }
}
