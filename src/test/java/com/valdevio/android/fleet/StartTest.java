/*
 * Robolectric checks of how NordicBleService starts. Building MainActivity must request the
 * service, and running that same intent puts the service in the foreground with a "Disconnected"
 * notification and a stop action. With MainActivity disabled, a started service posts no
 * foreground notification.
 */
package com.valdevio.android.fleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.valdevio.android.fleet.services.NordicBleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheServiceInTheForegroundDisconnected() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records a start request but does not run the service, so the test takes the
        // requested intent and builds the service itself.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(NordicBleService.class.getName(), started.getComponent().getClassName());

        // Handing over the activity's own intent gives onStartCommand the same input as a real
        // launch.
        ServiceController<NordicBleService> controller = Robolectric.buildService(NordicBleService.class, started);
        NordicBleService service = controller.create().startCommand(0, 1).get();
        // Work that the service queued on the main looper only runs when the looper is idled, so
        // the notification is read after this step.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The README's start example: what the app shows once the host has started it.
        System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " [" + notification.actions[0].title + "]");
        assertEquals("Disconnected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The action title is compared with the string resource, so the check holds in whatever
        // language that resource is in.
        assertEquals(activity.getString(R.string.stop), notification.actions[0].title.toString());
        // Destroying the service keeps it from carrying over into the next test.
        controller.destroy();
    }

    @Test
    public void withoutALaunchIntentTheServiceStaysOutOfTheForeground() {
        Application app = RuntimeEnvironment.getApplication();
        // Disabling the launcher component is the only difference from the first test, so it alone
        // must keep the service out of the foreground.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, MainActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        NordicBleService service = Robolectric.buildService(NordicBleService.class).create().startCommand(0, 1).get();
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
