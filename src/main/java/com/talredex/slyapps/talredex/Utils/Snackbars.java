/*
 * Shows a message in a long-duration Snackbar anchored to the given view.
 */
package com.talredex.slyapps.talredex.Utils;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;

public class Snackbars {

    public static void SnackbarShow(View view, Context context, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }
}
