/*
 * Exercises SettingActivity's preference screen under Robolectric. It covers the intro dialog
 * shown while the conduction flag is set, the defaults the preferences write, and the app list
 * built from launcher activities. It also covers the switches whose clicks depend on a permission
 * or turn other switches off. The helper settings() clears conduction before launching and returns
 * the fragment hosted in R.id.settings, whose preferences each test clicks directly. Results are
 * read back from the default shared preferences, from switch state and from the next activity the
 * app asked to start.
 */
package com.os.touchrejection;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Clearing conduction first keeps the intro dialog from opening, so preference clicks reach
     * the fragment with nothing in front of it.
     */
    private PreferenceFragmentCompat settings() {
        pref.edit().putBoolean("conduction", false).apply();
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * Takes and consumes the next recorded start, so each call sees only intents started since the
     * previous call.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void introDialogShowsTextAndPictureLinksSwallowsKeysAndCanBeTurnedOff() {
        // buildActivity keeps the controller so the test can later see whether the activity was
        // recreated.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's text and picture come from its custom layout and are looked up by view id.
        assertTrue(((TextView) dialog.findViewById(R.id.textview_conduction)).getText().toString().startsWith("How to use"));
        assertNotNull(((ImageView) dialog.findViewById(R.id.imageview_conduction)).getDrawable());

        // The link button starts a view intent for the site from the activity.
        dialog.findViewById(R.id.bt_link_original).performClick();
        Intent link = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://original-site.example/5", link.getDataString());

        // Back is sent as a full down and up pair. The dialog stays showing, so back does not
        // cancel it.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());

        // Resetting the dialog record means a null latest dialog afterwards proves the recreated
        // activity showed none.
        ShadowAlertDialog.reset();
        SettingActivity before = controller.get();
        // The negative button stores conduction as false, and the activity is recreated, shown by
        // the controller holding a new instance. With the flag off, no dialog appears again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pref.getBoolean("conduction", true));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotSame(before, controller.get());
    }

    @Test
    public void everyPreferenceHasItsDefaultAndTheAppListHoldsTheLauncherApps() {
        // Builds one launcher activity of another package for the shadow LauncherApps, so the
        // allowApp list has one known entry.
        ActivityInfo app = new ActivityInfo();
        app.packageName = "com.other";
        app.name = "com.other.Main";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        // LauncherActivityInfo is built by reflection around an internal info object, as the
        // shadow needs a full instance to list.
        shadowOf(launcherApps).addActivity(Process.myUserHandle(), ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                from(Context.class, context), from(LauncherActivityInfoInternal.class, new LauncherActivityInfoInternal(
                        app, new IncrementalStatesInfo(false, 1f, 0L), Process.myUserHandle()))));

        PreferenceFragmentCompat settings = settings();
        // Defaults are written when the screen first loads: these three are on and the next seven
        // are off.
        for (String key : Arrays.asList("floating_icon", "all_touch", "safe_disable"))
            assertTrue(key, pref.getBoolean(key, false));
        for (String key : Arrays.asList("hover", "allow", "auto_rejection", "air_command", "all_touch_sec", "hardwarekey_block", "display_timeout"))
            assertFalse(key, pref.getBoolean(key, true));
        // Timeouts are stored as strings of milliseconds: 300000 is five minutes and 30000 is
        // thirty seconds.
        assertEquals("300000", pref.getString("display_off_time", null));
        assertEquals("30000", pref.getString("default_display_off_time", null));

        MultiSelectListPreference allowApp = settings.findPreference("allowApp");
        // For this activity, both the entry values and the labels equal the package name.
        assertArrayEquals(new CharSequence[]{"com.other"}, allowApp.getEntryValues());
        assertArrayEquals(new CharSequence[]{"com.other"}, allowApp.getEntries());
    }

    @Test
    public void floatingIconNeedsOverlayPermissionAndClearsAllowHoverAutoRejection() {
        // Starts with the icon off and the three options that conflict with it on, so the click's
        // side effects can be seen.
        pref.edit().putBoolean("floating_icon", false).putBoolean("allow", true).putBoolean("hover", true)
                .putBoolean("auto_rejection", true).apply();
        PreferenceFragmentCompat settings = settings();
        SwitchPreference floatingIcon = settings.findPreference("floating_icon");

        // Without overlay permission, the click opens the permission screen and leaves the switch
        // off. allow keeps its value.
        floatingIcon.performClick();
        assertFalse(floatingIcon.isChecked());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
        assertTrue(pref.getBoolean("allow", false));

        ShadowSettings.setCanDrawOverlays(true);
        // With the permission granted, the same click turns the icon on and switches allow, hover
        // and auto_rejection off.
        floatingIcon.performClick();
        assertTrue(pref.getBoolean("floating_icon", false));
        for (String key : Arrays.asList("allow", "hover", "auto_rejection"))
            assertFalse(key, pref.getBoolean(key, true));
    }

    @Test
    public void airCommandIsHiddenAndClearsTheOthersAllTouchSecIsShown() {
        pref.edit().putBoolean("allow", true).putBoolean("hover", true).putBoolean("auto_rejection", true).apply();
        PreferenceFragmentCompat settings = settings();
        SwitchPreference airCommand = settings.findPreference("air_command");
        // In this test environment air_command is hidden and all_touch_sec is shown. performClick
        // still acts on the hidden switch.
        assertFalse(airCommand.isVisible());
        assertTrue(settings.findPreference("all_touch_sec").isVisible());

        // Turning air_command on clears the three conflicting options and the floating icon as
        // well.
        airCommand.performClick();
        assertTrue(pref.getBoolean("air_command", false));
        for (String key : Arrays.asList("allow", "hover", "auto_rejection", "floating_icon"))
            assertFalse(key, pref.getBoolean(key, true));
    }

    @Test
    public void displayTimeoutNeedsWritePermissionAndSavesTheSystemTimeout() {
        // A stored default of "5" shows that the later click overwrites it with the system value.
        pref.edit().putString("default_display_off_time", "5").apply();
        PreferenceFragmentCompat settings = settings();
        SwitchPreference displayTimeout = settings.findPreference("display_timeout");
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // An errored OP_WRITE_SETTINGS mode means the app may not write system settings, so the
        // first click must send the user to grant it.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);

        displayTimeout.performClick();
        assertFalse(displayTimeout.isChecked());
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextStarted().getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        displayTimeout.performClick();
        // Once writing is allowed, the click turns the switch on and stores the current system
        // screen-off timeout as the default.
        assertTrue(displayTimeout.isChecked());
        assertEquals("30000", pref.getString("default_display_off_time", null));

        // After the system timeout changes to 60000, the next click stores 60000, so the saved
        // default follows the system value at the moment of the click.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        displayTimeout.performClick();
        assertEquals("60000", pref.getString("default_display_off_time", null));
    }
}
