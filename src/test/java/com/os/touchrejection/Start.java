/*
 * Walks the app through the launches a user would make: with no overlay permission, with it, then
 * with the accessibility service enabled and connected. After each launch it prints what the
 * launcher showed and whether it closed. Each launch resolves the launcher from the package
 * manager's launch intent, so it follows whichever activity the manifest makes the entry point.
 * After the last launch, the events the activity sent are replayed through the connected service,
 * and the service's icon and rejection state are printed.
 */
package com.os.touchrejection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import host.AccessibilitySystem;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user would and prints what it shows; run with the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // All launches share the same preferences, so first-start flags set by this launch carry
        // over to the later ones.
        launch();
        System.out.println("-- the user allows drawing over other apps");
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        System.out.println("-- the user enables " + TouchRejectService.class.getSimpleName());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                context.getPackageName() + "/" + TouchRejectService.class.getName());
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Marks accessibility as enabled in the shadow manager, as it would be once the user
        // enables a service.
        shadowOf(manager).setEnabled(true);
        // setupService creates the service. Connecting it then runs onServiceConnected with a host
        // that keeps the service info it sets.
        TouchRejectService service = Robolectric.setupService(TouchRejectService.class);
        AccessibilitySystem system = AccessibilitySystem.connect(service);
        launch();
        // Replays every event the launches sent; only those the service info subscribes to reach
        // the service.
        for (AccessibilityEvent event : shadowOf(manager).getSentAccessibilityEvents())
            system.event(event);
        // A nonzero flags field in the service info is read as rejection on, the same check
        // TouchRejectServiceTest uses.
        System.out.println("service: floating icon " + (service.statusIcon ? "shown" : "not shown")
                + ", touch rejection " + (service.getServiceInfo().flags != 0 ? "on" : "off"));
    }

    private void launch() throws Exception {
        // Clearing the dialog record means a null dialog afterwards shows that this launch showed
        // none.
        ShadowAlertDialog.reset();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class named in the launch intent is loaded so Robolectric can build that activity
        // with the intent it would receive.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The report names the dialog if one was shown, otherwise the activity it started,
        // otherwise nothing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println(launcher.getSimpleName() + " shows "
                + (dialog != null ? "the dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage()
                : next != null ? "nothing and opens " + next.getComponent().getClassName() : "nothing")
                + (activity.isFinishing() ? ", and closes" : ""));
    }
}
