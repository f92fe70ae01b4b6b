/*
 * Checks the game's utility helpers on a Robolectric-built Screw activity. It covers opening other
 * apps and social pages with a browser fallback, toasts and finishing, the manifest version, and
 * alert and rate dialogs whose buttons report to the game as Unity log messages. It also covers
 * the advertising id, consent status and phone or tablet screen type. Installed apps are modelled
 * by adding activities and intent filters to the shadow package manager.
 */
package com.mivazo.screw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.mivazo.screw.Screw;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private Screw activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(Screw.class).setup().get();
    }

    private ShadowPackageManager packages() {
        return shadowOf(activity.getPackageManager());
    }

    /**
     * Adds the default category to the caller's filter, because an implicit startActivity only
     * resolves to activities whose filters include it.
     */
    private void installActivity(String packageName, IntentFilter filter) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packages().addActivityIfNotPresent(component);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages().addIntentFilterForActivity(component, filter);
    }

    // A browser, and startActivity failing for any intent that no installed activity takes.
    private void onlyBrowserInstalled() {
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        installActivity("org.browser", web);
        // From here on an unresolvable intent throws instead of being recorded, so the helpers
        // under test must catch that and try their web address next.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    private String nextStartedUri() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, otherwise the started intent's data URI as a
        // string.
        return started == null ? null : started.getDataString();
    }

    private static String lastMessageToGame() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void openAppStartsAnInstalledAppAndSkipsAMissingOne() {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        installActivity("com.other.game", launcher);
        assertTrue(Utils.isAppInstalled(activity, "com.other.game"));
        Utils.openApp("com.other.game");
        assertEquals("com.other.game", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        assertFalse(Utils.isAppInstalled(activity, "com.missing.game"));
        // A package that is not installed starts nothing and throws nothing.
        Utils.openApp("com.missing.game");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pagesOpenInTheirAppsElseInTheBrowser() {
        // Activity checks are still off, so the app-scheme URI is recorded even though no app
        // handles it.
        Utils.openTwitter("screw");
        assertEquals("twitter://user?screen_name=screw", nextStartedUri());
        Utils.openFacebook("123");
        assertEquals("fb://page/123", nextStartedUri());

        onlyBrowserInstalled();
        // Now the app schemes cannot resolve, so each helper falls back: Twitter to an https page,
        // Facebook to an http one.
        Utils.openTwitter("screw");
        assertEquals("https://twitter.com/screw", nextStartedUri());
        Utils.openFacebook("123");
        assertEquals("http://facebook.com/123", nextStartedUri());
    }

    @Test
    public void finishActivityClosesTheGameAndShowToastShowsTheText() {
        Utils.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        Utils.finishActivity();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionComesFromTheManifest() {
        // Expects the test manifest's versionCode 1 and versionName "1.0".
        assertEquals(1, Utils.getAppVersionCode());
        assertEquals("1.0", Utils.getAppVersionName());
    }

    @Test
    public void alertDialogReportsEachButtonToTheGame() {
        // Button order maps to game codes: positive gives dialog:0, negative dialog:1, neutral
        // dialog:2.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int i = 0; i < 3; i++) {
            Utils.showAlertDialog("Title", "Message", "OK", "Cancel", "More");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Title", shadowOf(dialog).getTitle().toString());
            assertEquals("Message", shadowOf(dialog).getMessage().toString());
            // The dialog is not cancelable, so back or outside taps cannot close it without a
            // button report.
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(buttons[i]).performClick();
            // The report to the game only arrives after the main looper runs its queued work.
            shadowOf(activity.getMainLooper()).idle();
            assertEquals("Bootstrap.OnNativeMessage(dialog:" + i + ")", lastMessageToGame());
        }
    }

    @Test
    public void emptyOrNullLabelLeavesItsButtonOut() {
        // An empty negative label and a null neutral label both leave their buttons hidden.
        Utils.showAlertDialog("Title", "Message", "OK", "", null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void ratePopupReportsRateAndOpensTheStorePageElseTheWebPage() {
        Utils.showRatePopup("Rate us", "Rate", "Later", "Never");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Rate us", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Never", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Rate reports dialog:0 and, with activity checks off, opens the store's market URI for
        // this package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Bootstrap.OnNativeMessage(dialog:0)", lastMessageToGame());
        assertEquals("market://details?id=com.mivazo.screw", nextStartedUri());

        onlyBrowserInstalled();
        // The market scheme cannot resolve now, so Rate falls back to the https store page; empty
        // and null labels for the other buttons are accepted.
        Utils.showRatePopup("Rate us", "Rate", "", null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.mivazo.screw", nextStartedUri());
    }

    @Test
    public void advertisingIdIsEmptyWithoutPlayServices() {
        // Play Services are absent in this environment, so the id comes back empty and the failure
        // is logged under the Utils tag.
        assertEquals("", Utils.getAdvertisingId());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Utils");
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("Failed to get advertising id"));
    }

    @Test
    public void onlyConsentStatusOneIsGranted() {
        // Consent starts as granted; only status 1 grants it, and 0 or 2 take it back.
        assertTrue(Utils.consentGranted());
        Utils.setConsentStatus(0);
        assertFalse(Utils.consentGranted());
        Utils.setConsentStatus(2);
        assertFalse(Utils.consentGranted());
        Utils.setConsentStatus(1);
        assertTrue(Utils.consentGranted());
    }

    @Test
    public void phoneByDefault() {
        // The default Robolectric configuration has a phone-sized screen.
        assertEquals("phone", Utils.screenType());
        assertFalse(Utils.isTablet());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletOnAWideScreen() {
        assertEquals("tablet", Utils.screenType());
        assertTrue(Utils.isTablet());
    }
}
