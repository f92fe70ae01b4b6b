/*
 * Small helpers the Unity game calls on Android. They launch other apps, profile pages and the
 * store, close the activity, and show toasts and alert dialogs. They also look up the package
 * version, the advertising id, a consent flag and the screen type. Methods that touch the UI post
 * their work to the UI thread with runOnUiThread. Dialog buttons report back to the Unity object
 * Bootstrap as dialog:0, dialog:1 or dialog:2. The rate popup reuses the same dialog, with a
 * Runnable that opens the store after the positive button is reported.
 */
package com.mivazo.screw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mivazo.screw.R;
import com.mivazo.screw.Screw;
import com.unity3d.player.UnityPlayer;

public class Utils {
    /**
     * Does nothing when the package is not installed or has no launch intent. A null launch intent
     * is turned into an exception, so both failures land in the same silent catch.
     */
    public static void openApp(final String packageName) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(isAppInstalled(activity, packageName))
                {
                    PackageManager manager = activity.getPackageManager();
                    try {
                        Intent i = manager.getLaunchIntentForPackage(packageName);
                        if (i == null) {
                            throw new PackageManager.NameNotFoundException();
                        }
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        activity.startActivity(i);

                    } catch (Exception e) {
                        // No action required
                    }
                }
            }
        });
    }

    /**
     * startActivity throws ActivityNotFoundException when no installed app handles the twitter:
     * scheme, and the catch then opens the web profile instead.
     */
    public static void openTwitter(final String username) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try
                {
                    // get the Twitter app if possible
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + username));
                    activity.startActivity(intent);
                }
                catch (Exception e)
                {
                    // no Twitter app, revert to browser
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + username));
                    activity.startActivity(intent);
                }
            }
        });
    }

    public static void openFacebook(final String id) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try
                {
                    // get the Facebook app if possible
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + id));
                    activity.startActivity(intent);
                }
                catch (Exception e)
                {
                    // no Facebook app, revert to browser
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/" + id));
                    activity.startActivity(intent);
                }
            }
        });
    }

    public static void finishActivity() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.finish();
            }
        });
    }

    public static void showToast(final String message){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();
            }
        });
    }

	/**
	 * Any exception from the lookup, not only NameNotFoundException, counts as not installed.
	 */
	public static boolean isAppInstalled(Activity activity, String packageName) {
        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Returns -1 if the app's own package cannot be found.
     */
    public static int getAppVersionCode() {
        Activity act = UnityPlayer.currentActivity;
        try {
            PackageInfo info = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Returns an empty string if the app's own package cannot be found.
     */
    public static String getAppVersionName() {
        Activity act = UnityPlayer.currentActivity;
        try {
            PackageInfo info = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Dialogs must be built and shown on a thread with a Looper, so the work is posted to the UI
     * thread.
     */
    public static void showAlertDialog(final String title, final String message, final String okButton, final String cancelButton, final String moreButton) {
        Screw.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doShowAlertDialog(title, message, okButton, cancelButton, moreButton);
            }
        });
    }

    static void doShowAlertDialog(String title, String message, String okButton, String cancelButton, String moreButton) {
        doShowAlertDialog(title, message, okButton, cancelButton, moreButton, null);
    }

    // onOk, when not null, runs after the positive button has been reported to the game.
    static void doShowAlertDialog(String title, String message, String okButton, String cancelButton, String moreButton, final Runnable onOk) {
        // The positive button is always shown and reports 0. The negative (1) and neutral (2)
        // buttons are added only for non-null, non-empty labels, so passing null or an empty
        // string hides them.
        AlertDialog.Builder alertDialogBuilder;
        // API 21 and newer get the Material alert theme; older versions use the default dialog
        // theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            alertDialogBuilder = new AlertDialog.Builder(Screw.getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        else
            alertDialogBuilder = new AlertDialog.Builder(Screw.getActivity());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The game is told first and onOk runs after, so in the rate popup the store opens
                // only once dialog:0 has been sent.
                onDialogClicked(0);
                if (onOk != null)
                    onOk.run();
            }
        });
        if (cancelButton != null && cancelButton.length() > 0) {
            alertDialogBuilder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDialogClicked(1);
                }
            });
        }
        if (moreButton != null && moreButton.length() > 0) {
            alertDialogBuilder.setNeutralButton(moreButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDialogClicked(2);
                }
            });
        }
        // Not cancelable, so the back key or an outside tap cannot close the dialog without a
        // button, and the game always receives one of the three codes.
        alertDialogBuilder.setCancelable(false);
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Sends dialog:<which> to the OnNativeMessage method of the Unity object Bootstrap.
     */
    static void onDialogClicked(int which) {
        Log.d("Utils", "onDialogClicked " + which);
        UnityPlayer.UnitySendMessage("Bootstrap", "OnNativeMessage", "dialog:" + which);
    }

    /**
     * Get the Android Advertising Id.
     *
     * @return The Google Advertising Id.
     */
    public static String getAdvertisingId()
    {
        // getAdvertisingIdInfo blocks and throws when called on the main thread, so callers must
        // use a worker thread. That exception, like any other here, yields an empty string.
        AdvertisingIdClient.Info idInfo;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(Screw.getActivity());
        } catch (Exception e) {
            Log.e("Utils", "Failed to get advertising id " + e.getMessage());
            return "";
        }
        return idInfo.getId();
    }

    public static void setFacebookUserId(String gaid)
    {
        Log.d("Utils", "setFacebookUserId " + gaid);
    }

    public static void setFacebookUserProperty(String name, String value)
    {
        Log.d("Utils", "setFacebookUserProperty " + name + " = " + value);
    }

    /**
     * Uses the shared dialog with no message: rate reports 0 and opens the store, later reports 1,
     * and never reports 2.
     */
    public static void showRatePopup(final String title, final String rateButton, final String laterButton, final String neverButton) {
        Screw.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doShowAlertDialog(title, null, rateButton, laterButton, neverButton, new Runnable() {
                    @Override
                    public void run() {
                        openStore();
                    }
                });
            }
        });
    }

    static void openStore() {
        Activity activity = Screw.getActivity();
        String packageName = activity.getPackageName();
        try
        {
            // get the store app if possible
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch (Exception e)
        {
            // no store app, revert to browser
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * 1 means granted and is the default, so consent counts as granted until setConsentStatus
     * stores another value; any value other than exactly 1 counts as not granted.
     */
    static int consentStatus = 1;
    public static boolean consentGranted()
    {
        return consentStatus == 1;
    }
    public static void setConsentStatus(int status)
    {
        Log.d("Utils:SetConsentStatus", "" + status);
        consentStatus = status;
    }

    public static String screenType()
    {
        // Reads the screen_type string resource, whose value Android picks from the resource set
        // matching the device.
        return UnityPlayer.currentActivity.getResources().getString(R.string.screen_type);
    }

    public static boolean isTablet()
    {
        // Anything but exactly "phone", including an empty string, counts as a tablet.
        return !"phone".equals(screenType());
    }
}
