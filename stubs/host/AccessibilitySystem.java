/*
 * Stand-in for the host's part, not the app's: the accessibility system's side of a connected
 * AccessibilityService, which Robolectric does not play. It connects the service, keeps the
 * service info it sets (answering a copy, as across processes), hands it only the events and keys
 * that info subscribes, and ends the gestures it dispatches.
 */
package host;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;

import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class AccessibilitySystem {
    private static int nextConnectionId = 1;
    private final AccessibilityService service;
    private AccessibilityServiceInfo info = new AccessibilityServiceInfo();
    private boolean disabled;
    private int gesturesEnded;

    private AccessibilitySystem(AccessibilityService service) {
        this.service = service;
    }

    /** Connects the service, as the system does once the user enables it. */
    public static AccessibilitySystem connect(AccessibilityService service) {
        AccessibilitySystem system = new AccessibilitySystem(service);
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                IAccessibilityServiceConnection.class.getClassLoader(),
                new Class<?>[]{IAccessibilityServiceConnection.class}, system::answer);
        int id = nextConnectionId++;
        AccessibilityInteractionClient.addConnection(id, connection, false);
        ReflectionHelpers.setField(service, "mConnectionId", id);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return system;
    }

    private Object answer(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getServiceInfo":
                return copy(info);
            case "setServiceInfo":
                info = copy((AccessibilityServiceInfo) args[0]);
                return null;
            case "disableSelf":
                disabled = true;
                return null;
        }
        Class<?> type = method.getReturnType();
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    private static AccessibilityServiceInfo copy(AccessibilityServiceInfo original) {
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AccessibilityServiceInfo copy = AccessibilityServiceInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /** Hands the event on when the info subscribes its type and its package; answers whether it did. */
    public boolean event(AccessibilityEvent event) {
        String[] packages = info.packageNames;
        boolean wanted = (info.eventTypes & event.getEventType()) != 0 && (packages == null || packages.length == 0
                || Arrays.asList(packages).contains(String.valueOf(event.getPackageName())));
        if (wanted)
            service.onAccessibilityEvent(event);
        return wanted;
    }

    /** Hands the key on while the info filters keys; answers whether the service consumed it. */
    public boolean key(KeyEvent event) {
        return (info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0
                && (boolean) ReflectionHelpers.callInstanceMethod(service, "onKeyEvent", ClassParameter.from(KeyEvent.class, event));
    }

    /** Ends each gesture dispatched since the last call, completed or cancelled; answers how many. */
    public int endGestures(boolean completed) {
        List<ShadowAccessibilityService.GestureDispatch> dispatched = shadowOf(service).getGesturesDispatched();
        int ended = 0;
        for (; gesturesEnded < dispatched.size(); gesturesEnded++, ended++) {
            ShadowAccessibilityService.GestureDispatch gesture = dispatched.get(gesturesEnded);
            if (completed)
                gesture.callback().onCompleted(gesture.description());
            else
                gesture.callback().onCancelled(gesture.description());
        }
        return ended;
    }
}
