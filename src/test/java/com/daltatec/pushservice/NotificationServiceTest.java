/*
 * Tests NotificationService through its AIDL client as another process would use it. RemoteBinder
 * hides the local interface, so Stub.asInterface builds a proxy, and every call is parceled
 * through transact into the service's binder. The test posts an immediate notification and
 * schedules a delayed one. It fires the delayed one by replaying its alarm intent into
 * onStartCommand, then unschedules one or all and checks the remaining calls, ending with the
 * service stopping itself.
 */
package com.daltatec.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.daltatec.pushservice.aidl.INotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /** A binder seen from another process: calls go through the proxy and transact. */
    static final class RemoteBinder extends Binder {
        /**
         * The binder from the service's onBind; every transaction is forwarded to it.
         */
        private final IBinder target;

        RemoteBinder(IBinder target) {
            this.target = target;
        }

        /**
         * Returning null makes asInterface build the proxy instead of returning the local stub.
         */
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return target.transact(code, data, reply, flags);
        }
    }

    @Test
    public void clientSchedulesAndUnschedulesNotifications() throws Exception {
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        NotificationService service = controller.get();
        INotificationService client = INotificationService.Stub.asInterface(new RemoteBinder(service.onBind(new Intent())));
        Context context = service.getApplicationContext();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        // A delay of 0 posts notification 1 at once, and its title shows in the notification
        // extras.
        assertTrue(client.scheduleNotification(1, 0, "Now", "at once", 1));
        assertEquals("Now", notifications.getNotification(1).extras.getString("android.title"));

        // A delay of 60 only sets an alarm. Sending the alarm's saved intent to onStartCommand
        // posts the notification as the alarm firing would.
        assertTrue(client.scheduleNotification(2, 60, "Later", "in a minute", 0));
        assertNull(notifications.getNotification(2));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 1);
        assertNotNull(notifications.getNotification(2));

        // Unscheduling removes the posted notification. With alarms set for 3 and 4, removing 3
        // leaves one alarm and unscheduleAllNotifications leaves none.
        assertTrue(client.unscheduleNotification(2));
        assertNull(notifications.getNotification(2));
        assertTrue(client.scheduleNotification(3, 60, "Later", "again", 0));
        assertTrue(client.scheduleNotification(4, 90, "Later", "again", 0));
        assertTrue(client.unscheduleNotification(3));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(client.unscheduleAllNotifications());
        assertEquals(0, alarms.getScheduledAlarms().size());

        assertTrue(client.setForgroundProcName(context.getPackageName()));
        // Empty address and parameters are refused, while a full address with parameters is
        // accepted.
        assertFalse(client.setPushPollRequestUrlString("", "", 0, 0, 60, 0));
        assertTrue(client.setPushPollRequestUrlString("http://localhost:1/poll", "id=1", 0, 0, 60, 0));
        // The stop call ends with the service stopping itself.
        client.stopNotificationService();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
