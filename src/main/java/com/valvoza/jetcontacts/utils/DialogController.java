package com.valvoza.jetcontacts.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.valvoza.jetcontacts.R;
import com.valvoza.jetcontacts.view.ConfirmDialogFragment;

/**
 * Shows the confirm popup on the activity's UI thread, so it can be called from a background
 * thread too. type picks the icon: "ok" and "ko" have their own, any other value keeps popup1.
 */
public class DialogController {

    private static final String TAG = "confirm_popup";

    public static void showFragment(int resId, String type, Activity activity, Boolean doSomething) {
        showFragment(activity.getString(resId), type, activity, doSomething);
    }

    public static void showFragment(String message, String type, Activity activity, Boolean doSomething) {
        activity.runOnUiThread(() -> {
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.setWidth(Utils.getScreenWidth(activity));
            dialog.setHeight(Utils.getScreenHeight(activity));
            dialog.setMessage(message);
            dialog.setDoSomething(doSomething);
            if ("ok".equals(type)) {
                dialog.setDrawableId(R.drawable.check);
            } else if ("ko".equals(type)) {
                dialog.setDrawableId(R.drawable.close);
            }

            FragmentManager fm = activity.getFragmentManager();
            // An earlier popup still shown is removed first, so two are not shown at once.
            Fragment previousDialog = fm.findFragmentByTag(TAG);
            if (previousDialog != null) {
                fm.beginTransaction().remove(previousDialog).commit();
            }
            dialog.show(fm, TAG);
        });
    }
}
