/*
 * Checks the sharing helper against Robolectric's package manager and its record of started
 * activities. A tweet shares text and a FileProvider image with the chosen service's app, and the
 * service index picks an app by package prefix or falls back to a chooser. The tests also cover no
 * installed app and a missing image, and check that share results reach the game as Unity log
 * messages.
 */
package com.mivazo.screw.twitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.mivazo.screw.Screw;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    /**
     * Written to shot.png before each test; reading the shared URI back must return exactly these
     * bytes.
     */
    private static final byte[] IMAGE = {1, 2, 3, 4};
    private Screw activity;

    @Before
    public void startGame() throws Exception {
        // FileProvider keeps its roots for the process; each Robolectric test has a new files folder.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection must be given access before the map can
        // be cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(Screw.class).setup().get();
        // The image goes in the files folder; the tests pass tweet either its bare name or its
        // absolute path.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "shot.png"))) {
            out.write(IMAGE);
        }
    }

    /**
     * Registers one activity that answers ACTION_SEND for image/png in the default category, so
     * intent resolution finds this package as a share target.
     */
    private void installSharingApp(String packageName) throws Exception {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        packages.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/png");
        packages.addIntentFilterForActivity(share, filter);
    }

    private static String lastMessageToGame() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Returns null when the game has been told nothing yet, otherwise the latest message
        // logged under the Unity tag.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void tweetSharesTextAndImageWithTheServicesApp() throws Exception {
        installSharingApp("com.twitter.android");
        Twitter.tweet("Hello", "shot.png");
        // Without an index, tweet starts the share for a result and aims it straight at the
        // Twitter app's package.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertEquals("Hello", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.twitter.android", share.getPackage());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI under the app's provider authority and is read back
        // through the content resolver.
        assertEquals("com.mivazo.screw.snapshots", image.getAuthority());
        assertArrayEquals(IMAGE, read(image));
    }

    @Test
    public void serviceIndexPicksItsAppByPrefixElseTheChooser() throws Exception {
        installSharingApp("com.twitter.android");
        installSharingApp("com.sina.weibo");
        String absolute = new File(activity.getFilesDir(), "shot.png").getAbsolutePath();
        // Index 1 selects com.sina.weibo, and an absolute path works as well as a bare file name.
        Twitter.tweet(1, "Hello", absolute);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.sina.weibo", started.intent.getPackage());
        assertArrayEquals(IMAGE, read(started.intent.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals(Twitter.TWEET_REQUEST_CODE, started.requestCode);

        // With index 2 no installed app is picked, so a chooser wraps a share that has no package
        // set.
        Twitter.tweet(2, "Hello", "shot.png");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(share.getPackage());
    }

    @Test
    public void withoutAppsTheGameIsToldAndAMissingImageStillSharesText() throws Exception {
        // With no share target installed nothing starts, and the game gets tweet:2.
        Twitter.tweet(0, "Hello", "shot.png");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Bootstrap.OnNativeMessage(tweet:2)", lastMessageToGame());

        installSharingApp("com.twitter.android");
        // missing.png does not exist, but the share still starts with its text and no stream.
        Twitter.tweet(0, "Hello", "missing.png");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Hello", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void chooserAlwaysOffersTheShare() throws Exception {
        installSharingApp("com.twitter.android");
        // chooser wraps the share in ACTION_CHOOSER even though a matching app is installed.
        Twitter.chooser("Hello", "shot.png");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hello", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareResultReachesTheGame() throws Exception {
        installSharingApp("com.twitter.android");
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED};
        // Results map to game codes in loop order: RESULT_OK (-1) arrives as tweet:0 and
        // RESULT_CANCELED (0) as tweet:1.
        for (int code = 0; code < 2; code++) {
            Twitter.tweet("Hello", "shot.png");
            Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
            // receiveResult goes through Screw.onActivityResult, which passes the result on to
            // Twitter.
            shadowOf(activity).receiveResult(share, results[code], null);
            assertEquals("Bootstrap.OnNativeMessage(tweet:" + code + ")", lastMessageToGame());
        }
    }
}
