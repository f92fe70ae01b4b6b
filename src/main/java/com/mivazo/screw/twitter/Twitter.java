/*
 * Shares a text message and an optional image from the Unity game through Android's ACTION_SEND.
 * The share goes straight to an installed app whose package starts with a chosen prefix, or else
 * through the system chooser. tweet switches to the UI thread and calls tweetInternal, while
 * chooser always shows the chooser. Both launch with TWEET_REQUEST_CODE. onActivityResult turns
 * the result for that code into a message to the Unity object Bootstrap: tweet:0 for RESULT_OK,
 * tweet:1 otherwise, and tweet:2 when no app accepts the share.
 */
package com.mivazo.screw.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Twitter {
	public final static int TWEET_REQUEST_CODE = 8568;
	public final static String TAG = "";
    /**
     * Maps the service number passed from the game to a package-name prefix that tweetInternal
     * matches against.
     */
    public static HashMap<Integer,String> ServiceMap = new HashMap<Integer,String>();
    static{
        ServiceMap.put(0, "com.twitter");
        ServiceMap.put(1, "com.sina.weibo");
        ServiceMap.put(2, "com.tencent.microblog");
    }
	
    /**
     * service selects a ServiceMap key, 0 to 2.
     */
    public static void tweet(final int service, final String message, final String imagePath) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {            
			public void run() {
                tweetInternal(activity, ServiceMap.get(service), message, imagePath);
			}
		});
    }
	public static void tweet(final String message, final String imagePath) {
        final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {            
			public void run() {
                tweetInternal(activity, ServiceMap.get(0), message, imagePath);
			}
		});
    }
    private static void tweetInternal(final Activity activity, final String servicePackage, final String message, final String imagePath) {
        // Create the new Intent using the 'Send' action.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");

        // Add the message text to the intent
        share.putExtra(Intent.EXTRA_TEXT, message);

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        Uri uri = null;

        // A relative imagePath is read from the app's internal files directory; for example,
        // shot.png becomes <filesDir>/shot.png.
        File media = new File(imagePath);
        if (media.isAbsolute() == false)
        {
            // Search in internal storage
            String local = activity.getFilesDir() + "/" + imagePath;
            media = new File(local);
        }
        if (media.exists()) {
            // If building the content URI throws, uri stays null and the intent goes out with text
            // only, though its MIME type is still image/png.
            try {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".snapshots", media);
                share.putExtra(Intent.EXTRA_STREAM, uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.d("screw.twitter", "Not found " + media.getAbsolutePath());
        }

        // Broadcast the Intent.
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
        // When no activity can take the share, the game is told tweet:2 and nothing launches.
        if (activityList.size() == 0) {
            callback(2);
            return;
        }

        // grant read/write permission to each activity until the target application is found
        boolean found = false;
        // Grants URI read/write access to each candidate in resolve order, up to and including the
        // match, or to all of them when none matches, since the chooser may hand the intent to any
        // of them. Package names are lowercased with Locale.US so the prefix test does not depend
        // on the device locale.
        for (final ResolveInfo app : activityList)
        {
            if (uri != null)
            {
                activity.grantUriPermission(app.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // choosing the target application
            if (app.activityInfo.packageName.toLowerCase(Locale.US).startsWith(servicePackage))
            {
                share.setPackage(app.activityInfo.packageName);
                found = true;
                break;
            }
        }

        if (found)
        {
            activity.startActivityForResult(share, TWEET_REQUEST_CODE);
        }
        else
        {
            // Falls back to the chooser, with an empty title, when no package has the prefix.
            activity.startActivityForResult(Intent.createChooser(share, ""),TWEET_REQUEST_CODE);
        }
    }

    public static void chooser(final String message, final String imagePath) {
        final Activity activity = UnityPlayer.currentActivity;

        // Create the new Intent using the 'Send' action.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");

        // Add the message text to the intent
        share.putExtra(Intent.EXTRA_TEXT, message);

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        Uri uri = null;

        // Resolves the image the same way as tweetInternal, with the same text-only result when
        // the file is missing or the URI fails.
        File media = new File(imagePath);
        if (media.isAbsolute() == false)
        {
            // Search in internal storage
            String local = activity.getFilesDir() + "/" + imagePath;
            media = new File(local);
        }
        if (media.exists()) {
            try {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".snapshots", media);
                share.putExtra(Intent.EXTRA_STREAM, uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.d("screw.twitter", "Not found " + media.getAbsolutePath());
        }

        activity.startActivityForResult(Intent.createChooser(share, ""), TWEET_REQUEST_CODE);
    }

    /**
     * Static, so it only sees results the host activity passes on; other request codes are
     * ignored. Any result other than RESULT_OK, including a cancel, reports 1.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == TWEET_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				callback(0);
			} else {
				Log.d(TAG, "Tweet CANCEL");
				callback(1);
			}
		}
	}
    private static void callback(int code) {
        UnityPlayer.UnitySendMessage("Bootstrap", "OnNativeMessage", "tweet:" + code);
    }
}
