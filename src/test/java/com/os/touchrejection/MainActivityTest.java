/*
 * Drives MainActivity under Robolectric and checks how a launch branches on stored preferences and
 * system state. A first start writes version code 9 and sets the goToSetting and conduction flags.
 * Without overlay permission, a dialog that cannot be cancelled leads to the permission screen. A
 * pending goToSetting opens SettingActivity once. With the permission granted, the enabled
 * accessibility services decide between a dialog leading to accessibility settings and one
 * window-state event sent for the service. Each test reads back the default shared preferences
 * that the activity wrote during setupActivity.
 */
package com.os.touchrejection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

    /** Launches as after the first run, with the overlay permission and these accessibility services enabled. */
    private MainActivity launchWithServices(String enabled) {
        // Version 9 is what a first launch stores (see the first test), so this launch counts as a
        // same-version restart. Setting goToSetting to false skips the one-time jump to
        // SettingActivity.
        pref.edit().putInt("versionCode", 9).putBoolean("goToSetting", false).apply();
        ShadowSettings.setCanDrawOverlays(true);
        // The enabled services are held in one secure-settings string, so the argument decides
        // which accessibility branch the launch takes.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled);
        return Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Reads the title of the most recent dialog shown by any activity. Callers compare it with a
     * string resource rather than literal text.
     */
    private String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void firstStartAndUpdateSetTheFlagsASameVersionLaunchLeavesThem() {
        // An empty preference store counts as a first start, so this launch writes the current
        // version and sets both flags.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(9, pref.getInt("versionCode", 0));
        assertTrue(pref.getBoolean("goToSetting", false));
        assertTrue(pref.getBoolean("conduction", false));

        // Both flags are cleared while version 9 is kept. The relaunch then leaves them off, so an
        // unchanged stored version does not set them again.
        pref.edit().putBoolean("goToSetting", false).putBoolean("conduction", false).apply();
        Robolectric.setupActivity(MainActivity.class);
        assertFalse(pref.getBoolean("goToSetting", true));
        assertFalse(pref.getBoolean("conduction", true));
    }

    @Test
    public void withoutOverlayPermissionTheDialogOpensThePermissionScreen() {
        // Overlay permission is off by default in the shadow settings, so the launch stops at the
        // permission dialog.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.canDrawOverlays_title), dialogTitle());
        // The dialog cannot be dismissed with back, which leaves the positive button as the only
        // way on.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so the looper is idled before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The permission screen is opened for this app's own package URI, and the launcher
        // finishes behind it.
        assertEquals("package:com.os.touchrejection", intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRunWithPermissionOpensSettingsOnceThenChecksAccessibility() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // goToSetting is still true from the first-start step of this same launch. So the activity
        // opens SettingActivity, clears the flag and finishes.
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(pref.getBoolean("goToSetting", true));
        assertTrue(activity.isFinishing());

        // The second launch finds goToSetting false and no services enabled, so it reaches the
        // accessibility dialog.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(activity.getString(R.string.accessibility_title), dialogTitle());
    }

    @Test
    public void withAnotherServiceEnabledTheDialogOpensAccessibilitySettings() {
        // Another app's service in the list does not count as this app's service being enabled.
        MainActivity activity = launchWithServices("com.other/com.other.Service");
        assertEquals(activity.getString(R.string.accessibility_title), dialogTitle());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withTheServiceEnabledItSendsAWindowEventAndCloses() {
        // The entry is this app's package and its own service class, so the launch sends an event
        // instead of showing a dialog.
        MainActivity activity = launchWithServices("com.os.touchrejection/com.os.touchrejection.TouchRejectService");
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The shadow manager records every event the activity sends; exactly one is expected. Its
        // package and class name identify the launcher.
        List<AccessibilityEvent> sent = shadowOf(am).getSentAccessibilityEvents();
        assertEquals(1, sent.size());
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, sent.get(0).getEventType());
        assertEquals("com.os.touchrejection", sent.get(0).getPackageName().toString());
        assertEquals(MainActivity.class.getName(), sent.get(0).getClassName().toString());
        assertTrue(activity.isFinishing());
    }
}
