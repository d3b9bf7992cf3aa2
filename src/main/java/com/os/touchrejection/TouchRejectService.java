/*
 * Runs an accessibility service that switches a touch-rejection mode on and off by swapping the
 * service's flags between 0 (touches pass through) and the combined set in flag, which requests
 * touch exploration and related input handling. The user toggles the mode from a draggable overlay
 * icon (click, stylus hover or auto-rejection hover events), from the volume-down key, from an
 * air-button broadcast, or by opening MainActivity when no icon is used. onServiceConnected reads
 * the preferences once and builds the event mask, package filter and flag set. The first matching
 * window-state event then shows the icon through startIcon. All later switching goes through
 * toggleTouchReject, onTouchReject and offTouchReject, and endIcon undoes startIcon.
 */
package com.os.touchrejection;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class TouchRejectService extends AccessibilityService {
    /**
     * Debounce latch shared by every instance because it is static; toggleTouchReject clears it
     * and a main-looper callback sets it back 1000 ms later.
     */
    private static boolean touch_rejection_toggle = true;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams windowParams = null;
    private View icon = null;
    private boolean icon_moved = false;
    protected boolean statusIcon = false;
    /**
     * Flag set applied while rejection is on, built in onServiceConnected; a live flags value of 0
     * is what the code reads as rejection being off.
     */
    protected int flag = 0;
    private boolean floating_icon = true;
    private boolean auto_rejection = false;
    private boolean hover = false;
    private boolean air_command = false;
    private boolean hardwarekey_block = false;
    private boolean safe_disable = true;
    private boolean display_timeout = false;
    private int display_off_time = 0;
    private int default_display_off_time = 0;
    private boolean allow = false;
    /**
     * Package filter used while rejection is off; it always contains this app's own package.
     */
    private Set<String> selections = null;
    private BroadcastReceiver broadcastReceiver = null;

    @Override
    public void onDestroy() {
        // Restores normal touch and the screen timeout before the service goes away; the receiver
        // exists only when air_command registered it.
        endIcon();
        if (broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onServiceConnected() {
        final AccessibilityServiceInfo serviceInfo = getServiceInfo();
        // Starts from a known state: only window-state events, and flags 0, so rejection begins
        // switched off.
        serviceInfo.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        serviceInfo.flags = 0;
        serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        serviceInfo.notificationTimeout = 0;
        serviceInfo.packageNames = new String[]{};
        flag = AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("all_touch", true)) {
            // From API 30 multi-finger gestures and double taps are also requested, and
            // touch-interaction events are added only if all_touch_sec is set; on older releases
            // those events are always added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                flag = flag | AccessibilityServiceInfo.FLAG_REQUEST_MULTI_FINGER_GESTURES | AccessibilityServiceInfo.FLAG_SERVICE_HANDLES_DOUBLE_TAP;
                if (prefs.getBoolean("all_touch_sec", false))
                    serviceInfo.eventTypes |= AccessibilityEvent.TYPE_TOUCH_INTERACTION_START;
            } else {
                serviceInfo.eventTypes |= AccessibilityEvent.TYPE_TOUCH_INTERACTION_START;
            }
        }

        hardwarekey_block = prefs.getBoolean("hardwarekey_block", false);
        safe_disable = prefs.getBoolean("safe_disable", true);
        // Key filtering is needed for onKeyEvent to receive keys, but it is part of flag, so keys
        // are filtered only while rejection is on.
        if (hardwarekey_block || safe_disable)
            flag |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;

        display_timeout = prefs.getBoolean("display_timeout", false);
        if (display_timeout) {
            // Without write-settings permission the timeout feature is switched off and the change
            // is saved, so later connections skip it.
            if (!Settings.System.canWrite(getBaseContext())) {
                prefs.edit().putBoolean("display_timeout", false).apply();
                display_timeout = false;
            }
        }
        if (display_timeout) {
            try {
                // Reads the current system timeout in milliseconds, falling back to 30000 when the
                // setting is absent.
                default_display_off_time = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                default_display_off_time = 30000;
            }
            try {
                display_off_time = Integer.parseInt(prefs.getString("display_off_time", "300000"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                display_off_time = 300000;
            }
            // A system timeout at or above the rejection timeout is treated as left over from a
            // session that ended with rejection on, so the saved default is written back. Example:
            // system 300000 and pref 300000 restores the stored 30000; system 30000 and pref
            // 300000 stores "30000" as the new default.
            if (default_display_off_time >= display_off_time) {
                try {
                    default_display_off_time = Integer.parseInt(prefs.getString("default_display_off_time", "30000"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    default_display_off_time = 30000;
                }
                if (Settings.System.canWrite(getBaseContext()))
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, default_display_off_time);
            } else {
                prefs.edit().putString("default_display_off_time", Integer.toString(default_display_off_time)).apply();
            }
        }

        floating_icon = prefs.getBoolean("floating_icon", true);
        if (floating_icon) {
            // Without overlay permission the service opens MainActivity and turns itself off,
            // returning before setServiceInfo, so none of the settings built above are applied.
            if (!Settings.canDrawOverlays(this)) {
                final Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                disableSelf();
                return;
            }
            // hover, allow and auto_rejection are read only in icon mode; otherwise they keep
            // their false defaults.
            hover = prefs.getBoolean("hover", false);
            allow = prefs.getBoolean("allow", false);
            auto_rejection = prefs.getBoolean("auto_rejection", false);
        }

        selections = new HashSet<>();
        if (allow) {
            selections = new HashSet<>(prefs.getStringSet("allowApp", new HashSet<>()));
            // Makes sure the allow list always contains this app's own package; adding it when it
            // is already present changes nothing.
            if (selections.isEmpty() || !selections.contains(getPackageName()))
                selections.add(getPackageName());
        } else {
            selections.add(getPackageName());
        }
        serviceInfo.packageNames = selections.toArray(new String[0]);

        // Auto rejection depends on the allow list, so it is turned off and saved as off when
        // allow is false.
        if (auto_rejection && !allow) {
            prefs.edit().putBoolean("auto_rejection", false).apply();
            auto_rejection = false;
        }

        air_command = prefs.getBoolean("air_command", false);
        if (air_command) {
            // In air-command mode window-state events are removed, so neither startIcon nor the
            // MainActivity toggle fires on connect; toggling comes from the broadcast below.
            if ((serviceInfo.eventTypes & AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                serviceInfo.eventTypes -= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.e(getPackageName(), context.getPackageName());
                    if (action.equals("com.sec.android.intent.action.AIR_BUTTON")) {
                        toggleTouchReject();
                    }
                }
            };
            this.registerReceiver(broadcastReceiver, new IntentFilter("com.sec.android.intent.action.AIR_BUTTON"));
        }

        // Applies everything built above in one call; until then the service runs with its
        // declared configuration.
        setServiceInfo(serviceInfo);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        final int code = event.getKeyCode();
        // Navigation keys are swallowed while blocking is enabled
        if (hardwarekey_block && (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_APP_SWITCH || code == KeyEvent.KEYCODE_HOME))
            return true;
        // Handles only ACTION_DOWN, so one press toggles once. Because flags must be nonzero,
        // volume-down can only switch rejection off, never on.
        if (safe_disable && code == KeyEvent.KEYCODE_VOLUME_DOWN && event.getAction() == KeyEvent.ACTION_DOWN && getServiceInfo().flags != 0) {
            toggleTouchReject();
            return true;
        }
        // Keys not handled above are passed through: returning false lets them reach the system.
        super.onKeyEvent(event);
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                // The statusIcon guard shows the icon once, on the first window-state event that
                // carries a package name.
                if (!statusIcon && floating_icon && event.getPackageName() != null) {
                    statusIcon = true;
                    startIcon();
                } else if (!floating_icon && event.getClassName().equals("com.os.touchrejection.MainActivity") && !air_command) {
                    toggleTouchReject();
                }
                break;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                // Drops the flags to key filtering only and injects a tap at (0, 99999); the
                // callback in playTap then restores flag.
                if (statusIcon || (!statusIcon && !floating_icon)) {
                    final AccessibilityServiceInfo serviceInfo = getServiceInfo();
                    serviceInfo.flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
                    setServiceInfo(serviceInfo);
                    playTap(0, 99999);
                }
                break;
            // Auto-rejection path: hover events are subscribed only while rejection is off, and
            // the first one turns it on.
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                if (statusIcon && getServiceInfo().flags == 0)
                    toggleTouchReject();
                break;
        }
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * The stroke starts 1 ms after dispatch and lasts 10 ms. The callbacks run on the main thread
     * because the handler is null, and they reapply the serviceInfo snapshot taken before the
     * dispatch with flags set back to flag.
     */
    public void playTap(int x, int y) {
        final AccessibilityServiceInfo serviceInfo = getServiceInfo();
        final Path tapPath = new Path();
        tapPath.moveTo(x, y);
        GestureDescription.Builder gestureBuilder = new GestureDescription.Builder();
        gestureBuilder.addStroke(new GestureDescription.StrokeDescription(
                tapPath, 1, 10));
        // Restore the rejection flags once the gesture has finished either way
        dispatchGesture(gestureBuilder.build(), new GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                serviceInfo.flags = flag;
                setServiceInfo(serviceInfo);
            }

            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                serviceInfo.flags = flag;
                setServiceInfo(serviceInfo);
            }
        }, null);
    }

    protected void startIcon() {
        final AccessibilityServiceInfo serviceInfo = getServiceInfo();
        // Window-state events are dropped so later window changes do not call startIcon again. For
        // auto rejection, hover events are added so hovering can switch rejection on.
        if ((serviceInfo.eventTypes & AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            serviceInfo.eventTypes -= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        if (auto_rejection && (serviceInfo.eventTypes & AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) == 0)
            serviceInfo.eventTypes |= AccessibilityEvent.TYPE_VIEW_HOVER_ENTER;
        // The icon always starts in the off state, matching the touch_enable view that the layout
        // shows first.
        serviceInfo.flags = 0;
        setServiceInfo(serviceInfo);

        icon = LayoutInflater.from(this).inflate(R.layout.bubble_service, null, false);

        // TYPE_APPLICATION_OVERLAY is required from API 26; older releases use TYPE_PHONE.
        final int windowType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the position saved by the touch listener, or 0,0 the first time.
        windowParams.x = prefs.getInt("iconX", 0);
        windowParams.y = prefs.getInt("iconY", 0);

        windowManager.addView(icon, windowParams);
        final View relativeLayout = icon.findViewById(R.id.relativeLayoutParent);
        relativeLayout.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private int xForSingle;
            private int yForSingle;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Saves the position only after a real drag; every case returns false so click
                    // and long-click handling still run.
                    case MotionEvent.ACTION_UP: {
                        if (icon_moved) {
                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            prefs.edit().putInt("iconX", windowParams.x).apply();
                            prefs.edit().putInt("iconY", windowParams.y).apply();
                        }
                        return false;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        icon_moved = false;
                        final Point screenSize = new Point();
                        windowManager.getDefaultDisplay().getSize(screenSize);
                        // Clamps the starting offset to half the screen size on each axis.
                        // Example: width 1080 with x 700 gives initialX 540, so a drag continues
                        // from the clamped value.
                        if (windowParams.x > screenSize.x / 2)
                            initialX = (screenSize.x) / 2;
                        else if (windowParams.x < -screenSize.x / 2)
                            initialX = (-screenSize.x) / 2;
                        else
                            initialX = windowParams.x;
                        if (windowParams.y > screenSize.y / 2)
                            initialY = (screenSize.y) / 2;
                        else if (windowParams.y < -screenSize.y / 2)
                            initialY = (-screenSize.y) / 2;
                        else
                            initialY = windowParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return false;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        xForSingle = (int) (event.getRawX() - initialTouchX);
                        yForSingle = (int) (event.getRawY() - initialTouchY);
                        // A move beyond 50 px on either axis counts as a drag, which suppresses
                        // the click toggle and the long-click close; smaller moves still
                        // reposition the icon.
                        if (xForSingle > 50 || xForSingle < -50 || yForSingle > 50 || yForSingle < -50)
                            icon_moved = true;
                        windowParams.x = initialX + xForSingle;
                        windowParams.y = initialY + yForSingle;
                        windowManager.updateViewLayout(icon, windowParams);
                        return false;
                    }
                }
                return false;
            }
        });
        relativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press without dragging closes the overlay; returning true consumes it, so
                // no click toggle follows.
                if (!icon_moved) {
                    icon.findViewById(R.id.relativeLayoutParent).setOnTouchListener(null);
                    endIcon();
                }
                return true;
            }
        });
        relativeLayout.setHapticFeedbackEnabled(false);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!icon_moved)
                    toggleTouchReject();
            }
        });
        if (hover) {
            relativeLayout.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    // Hover-enter from a stylus toggles the mode directly, without touching the
                    // screen.
                    if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER)
                        toggleTouchReject();
                    return true;
                }
            });
        }
    }

    private void toggleTouchReject() {
        // Calls made within 1000 ms of an accepted toggle are ignored, which absorbs repeated
        // click, hover or key events.
        if (touch_rejection_toggle) {
            touch_rejection_toggle = false;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    touch_rejection_toggle = true;
                }
            }, 1000);
            // The current state is read from the live flags: 0 means off, so this call turns
            // rejection on.
            if (getServiceInfo().flags == 0) {
                onTouchReject();
                if (statusIcon) {
                    // With the icon shown, its two child views show the state; otherwise a Toast
                    // reports it.
                    icon.findViewById(R.id.touch_enable).setVisibility(View.GONE);
                    icon.findViewById(R.id.touch_disable).setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getBaseContext(), R.string.touch_rejection_enable, Toast.LENGTH_SHORT).show();
                }
            } else {
                offTouchReject();
                if (statusIcon) {
                    icon.findViewById(R.id.touch_enable).setVisibility(View.VISIBLE);
                    icon.findViewById(R.id.touch_disable).setVisibility(View.GONE);
                } else {
                    Toast.makeText(getBaseContext(), R.string.touch_rejection_disable, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    protected void onTouchReject() {
        final AccessibilityServiceInfo serviceInfo = getServiceInfo();
        serviceInfo.flags = flag;
        // Window-state events are subscribed again while rejection is on, and hover events are
        // removed so auto rejection cannot retrigger.
        if ((serviceInfo.eventTypes & AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) == 0)
            serviceInfo.eventTypes |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        if (auto_rejection && (serviceInfo.eventTypes & AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)
            serviceInfo.eventTypes -= AccessibilityEvent.TYPE_VIEW_HOVER_ENTER;
        // When touch-interaction events are subscribed, the package filter is cleared: it is
        // applied first with every name set to null, then with an empty array, so events come from
        // all apps while rejection is on.
        if ((serviceInfo.eventTypes & AccessibilityEvent.TYPE_TOUCH_INTERACTION_START) == AccessibilityEvent.TYPE_TOUCH_INTERACTION_START) {
            for (int i = 0; i < serviceInfo.packageNames.length; ++i)
                serviceInfo.packageNames[i] = null;
            setServiceInfo(serviceInfo);
            serviceInfo.packageNames = new String[]{};
        }
        setServiceInfo(serviceInfo);
        // Switches the system screen timeout to the longer rejection value.
        if (display_timeout)
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, display_off_time);
    }

    protected void offTouchReject() {
        final AccessibilityServiceInfo serviceInfo = getServiceInfo();
        serviceInfo.flags = 0;
        // In icon or air-command mode, window-state events are removed so a window change cannot
        // start a second icon or retrigger anything. In plain mode they stay, so opening
        // MainActivity can toggle again.
        if ((floating_icon || air_command) && (serviceInfo.eventTypes & AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            serviceInfo.eventTypes -= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        if (auto_rejection && (serviceInfo.eventTypes & AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) == 0)
            serviceInfo.eventTypes |= AccessibilityEvent.TYPE_VIEW_HOVER_ENTER;
        // Restores the package filter built in onServiceConnected.
        serviceInfo.packageNames = selections.toArray(new String[0]);
        setServiceInfo(serviceInfo);
        if (display_timeout)
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, default_display_off_time);
    }

    protected void endIcon() {
        // Safe to call when no icon is shown; statusIcon is cleared first so later toggles fall
        // back to Toasts.
        if (statusIcon) {
            statusIcon = false;
            offTouchReject();
            final AccessibilityServiceInfo serviceInfo = getServiceInfo();
            // Window-state events are re-enabled so the next window change can show the icon again
            // through onAccessibilityEvent.
            if ((serviceInfo.eventTypes & AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) == 0)
                serviceInfo.eventTypes |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            if (auto_rejection && (serviceInfo.eventTypes & AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)
                serviceInfo.eventTypes -= AccessibilityEvent.TYPE_VIEW_HOVER_ENTER;
            setServiceInfo(serviceInfo);

            final View relativeLayout = icon.findViewById(R.id.relativeLayoutParent);
            relativeLayout.setOnTouchListener(null);
            relativeLayout.setOnLongClickListener(null);
            relativeLayout.setOnClickListener(null);
            relativeLayout.setOnHoverListener(null);

            // Removing the view and clearing these fields means startIcon must run again before
            // the icon, windowManager or windowParams are used.
            windowManager.removeView(icon);
            icon = null;
            windowParams = null;
            windowManager = null;
        }
    }
}
