/*
 * Robolectric tests that drive TouchRejectService through a connected AccessibilitySystem host and
 * check what the service does in response. The inputs are accessibility events, key events, clicks
 * and touches on its floating overlay icon, MainActivity launches and broadcasts. Tests write
 * preferences and the overlay permission before connecting, because the service acts on them at
 * connect time. Whether rejection is on is read from the service info flags. The tests advance the
 * main looper by one second between toggles, because a second toggle inside that second is
 * ignored.
 */
package com.os.touchrejection;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import host.AccessibilitySystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TouchRejectServiceTest {
    /**
     * Package of the app under test, used as the source package of events the service treats as
     * its own.
     */
    private static final String OWN = "com.os.touchrejection";
    /**
     * The tests expect the service to see writes to this default preference store, so each setup
     * writes here before calling connect.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Kept so tests can destroy the service and check its teardown.
     */
    private ServiceController<TouchRejectService> controller;
    private TouchRejectService service;
    /**
     * Host side of the connection; the booleans from its event and key calls, and the count from
     * endGestures, are asserted directly.
     */
    private AccessibilitySystem system;

    /**
     * Creates the service and only then connects it, so preferences and permissions must already
     * be set by the caller.
     */
    private void connect() {
        controller = Robolectric.buildService(TouchRejectService.class).create();
        service = controller.get();
        system = AccessibilitySystem.connect(service);
    }

    /**
     * With overlay permission granted, the first window-state event from its own package makes the
     * icon appear as overlay index 0.
     */
    private void connectWithIcon() {
        ShadowSettings.setCanDrawOverlays(true);
        connect();
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, OWN);
    }

    /**
     * Turns the floating icon off and each named switch on; with no arguments only the icon
     * preference changes.
     */
    private void connectWithoutIcon(String... switchedOn) {
        SharedPreferences.Editor editor = pref.edit().putBoolean("floating_icon", false);
        for (String key : switchedOn)
            editor.putBoolean(key, true);
        editor.apply();
        connect();
    }

    /**
     * Returns the host's answer for the event; tests treat true as the service having acted on it.
     */
    private boolean event(int type, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        event.setClassName("android.view.View");
        return system.event(event);
    }

    /** Opens the launcher with the service enabled and hands the service the event it sends. */
    private void openLauncher() {
        ShadowSettings.setCanDrawOverlays(true);
        pref.edit().putInt("versionCode", 9).putBoolean("goToSetting", false).apply();
        // The "package/class" entry marks this service as enabled for the launched activity.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                OWN + "/" + TouchRejectService.class.getName());
        Robolectric.setupActivity(MainActivity.class);
        List<AccessibilityEvent> sent = shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .getSentAccessibilityEvents();
        // Only the most recent event MainActivity sent is passed on; earlier sent events are
        // ignored.
        system.event(sent.get(sent.size() - 1));
    }

    private boolean rejecting() {
        // Connect leaves the flags at 0 and switching on sets them to service.flag, so any nonzero
        // value counts as rejecting.
        return service.getServiceInfo().flags != 0;
    }

    private void afterDebounce() {
        // One second of main-looper time passes the toggle debounce window, so the next toggle is
        // accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View icon() {
        // Fails with an index error once the overlay has been removed, so call it only while the
        // icon is shown.
        return overlays().get(0).findViewById(R.id.relativeLayoutParent);
    }

    private boolean key(int code) {
        // Sends only ACTION_DOWN; true from the host means the key was held back from the system.
        return system.key(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and position matter to
        // the icon.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @After
    public void endDebounce() {
        afterDebounce();
    }

    @Test
    public void connectWithDefaultsWaitsForWindowEventsOfItsOwnPackage() {
        ShadowSettings.setCanDrawOverlays(true);
        connect();
        AccessibilityServiceInfo info = service.getServiceInfo();
        assertEquals(0, info.flags);
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info.eventTypes);
        assertArrayEquals(new String[]{OWN}, info.packageNames);
        assertEquals(AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE | AccessibilityServiceInfo.FLAG_REQUEST_MULTI_FINGER_GESTURES
                | AccessibilityServiceInfo.FLAG_SERVICE_HANDLES_DOUBLE_TAP | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS, service.flag);
        assertFalse(system.isDisabled());
    }

    @Test
    public void connectWithoutOverlayPermissionOpensMainActivityAndDisablesItself() {
        connect();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(system.isDisabled());
    }

    @Test
    public void connectSwitchesOffDisplayTimeoutWithoutWritePermissionAndAutoRejectionWithoutAllow() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), OWN, AppOpsManager.MODE_ERRORED);
        pref.edit().putBoolean("display_timeout", true).putBoolean("auto_rejection", true).apply();
        ShadowSettings.setCanDrawOverlays(true);
        connect();
        assertFalse(pref.getBoolean("display_timeout", true));
        assertFalse(pref.getBoolean("auto_rejection", true));
    }

    @Test
    public void firstWindowEventShowsTheIconWhereItWasAndTapsToggle() {
        pref.edit().putInt("iconX", 30).putInt("iconY", 40).apply();
        connectWithIcon();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(40, params.y);
        assertFalse(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, OWN));

        icon().performClick();
        assertEquals(service.flag, service.getServiceInfo().flags);
        assertEquals(View.VISIBLE, icon().findViewById(R.id.touch_disable).getVisibility());
        assertEquals(View.GONE, icon().findViewById(R.id.touch_enable).getVisibility());

        afterDebounce();
        icon().performClick();
        assertFalse(rejecting());
        assertEquals(View.VISIBLE, icon().findViewById(R.id.touch_enable).getVisibility());
    }

    @Test
    public void dragBeyond50pxMovesAndSavesTheIconWithoutToggling() {
        connectWithIcon();
        View icon = icon();
        touch(icon, MotionEvent.ACTION_DOWN, 100, 100);
        touch(icon, MotionEvent.ACTION_MOVE, 200, 160);
        touch(icon, MotionEvent.ACTION_UP, 200, 160);
        icon.performClick();
        assertEquals(100, pref.getInt("iconX", 0));
        assertEquals(60, pref.getInt("iconY", 0));
        assertFalse(rejecting());
    }

    @Test
    public void longPressRemovesTheIconAndLeavesRejectionOff() {
        connectWithIcon();
        icon().performClick();
        icon().performLongClick();
        assertTrue(overlays().isEmpty());
        assertFalse(rejecting());
    }

    @Test
    public void withHoverAHoverOverTheIconToggles() {
        pref.edit().putBoolean("hover", true).apply();
        connectWithIcon();
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 1, 1, 0);
        hover.setSource(InputDevice.SOURCE_MOUSE);
        icon().dispatchGenericMotionEvent(hover);
        assertTrue(rejecting());
    }

    @Test
    public void withoutTheIconTheLauncherTogglesWithAToastOncePerSecond() {
        connectWithoutIcon();
        openLauncher();
        assertTrue(rejecting());
        assertEquals(context.getString(R.string.touch_rejection_enable), ShadowToast.getTextOfLatestToast());
        openLauncher();
        assertTrue(rejecting());

        afterDebounce();
        openLauncher();
        assertFalse(rejecting());
        assertEquals(context.getString(R.string.touch_rejection_disable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void touchStartWhileRejectingDispatchesATapAndItsEndRestoresTheFlags() {
        connectWithoutIcon("all_touch_sec");
        openLauncher();
        for (boolean completed : new boolean[]{true, false}) {
            assertTrue(event(AccessibilityEvent.TYPE_TOUCH_INTERACTION_START, "com.other"));
            assertEquals(AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS, service.getServiceInfo().flags);
            assertEquals(1, system.endGestures(completed));
            assertEquals(service.flag, service.getServiceInfo().flags);
        }
        assertEquals(1, shadowOf(service).getGesturesDispatched().get(0).description().getStrokeCount());
    }

    @Test
    public void whileRejectingNavigationKeysAreBlockedAndVolumeDownSwitchesOff() {
        connectWithoutIcon("hardwarekey_block");
        assertFalse(key(KeyEvent.KEYCODE_BACK));
        openLauncher();
        for (int code : new int[]{KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH})
            assertTrue(key(code));
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP));
        afterDebounce();
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(rejecting());
    }

    @Test
    public void autoRejectionTurnsOnAtAHoverInAnAllowedApp() {
        pref.edit().putBoolean("allow", true).putBoolean("auto_rejection", true)
                .putStringSet("allowApp", new HashSet<>(Arrays.asList("com.other"))).apply();
        ShadowSettings.setCanDrawOverlays(true);
        connect();
        assertTrue(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.other"));
        assertFalse(event(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER, "com.third"));
        assertFalse(rejecting());
        assertTrue(event(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER, "com.other"));
        assertTrue(rejecting());
    }

    @Test
    public void airCommandBroadcastTogglesUntilTheServiceStops() {
        connectWithoutIcon("air_command");
        context.sendBroadcast(new Intent("com.sec.android.intent.action.AIR_BUTTON"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rejecting());

        controller.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void displayTimeoutSetsTheRejectionTimeoutWhileOnAndTheDefaultAfter() throws Exception {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        connectWithoutIcon("display_timeout");
        assertEquals("60000", pref.getString("default_display_off_time", null));
        openLauncher();
        assertEquals(300000, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        afterDebounce();
        openLauncher();
        assertEquals(60000, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void displayTimeoutRestoresALeftoverTimeoutAndFallsBackFromABadOne() throws Exception {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 300000);
        pref.edit().putString("display_off_time", "soon").putString("default_display_off_time", "45000").apply();
        connectWithoutIcon("display_timeout");
        assertEquals(45000, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        openLauncher();
        assertEquals(300000, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void stoppingRemovesTheIconAndTurnsRejectionOff() {
        connectWithIcon();
        icon().performClick();
        controller.destroy();
        assertTrue(overlays().isEmpty());
        assertFalse(rejecting());
    }
}
