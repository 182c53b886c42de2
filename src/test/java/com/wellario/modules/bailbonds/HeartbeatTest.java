/*
 * Tests the background heartbeat. An alarm scheduled by BBAlarmReceiver is fired by hand and asks
 * for one location fix; the fix arrives as a started ReceiveLocationIntentService, which the test
 * runs by hand, and its report must reach the server. A second test turns location off so the
 * location client can't connect, and expects a notification instead.
 */
package com.wellario.modules.bailbonds;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.wellario.modules.bailbonds.background.BBAlarmReceiver;
import com.wellario.modules.bailbonds.location.ReceiveLocationIntentService;
import com.wellario.seattleclouds.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class HeartbeatTest extends ServerTestBase {

    private ShadowAlarmManager fireHeartbeat() {
        // Schedules the heartbeat, fires the next scheduled alarm, then idles the main looper so
        // the receiver's posted work runs.
        BBAlarmReceiver.scheduleHeartbeatAlarm(mContext);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
        return alarms;
    }

    @Test
    public void heartbeatReportsTheLocationToTheServer() throws Exception {
        CaptiraApi.getInstance(mContext).registerDevice("12345");
        ShadowAlarmManager alarms = fireHeartbeat();
        // After firing, exactly one alarm is still scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.6);
        location.setLongitude(-122.33);
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
        Application app = (Application) mContext;
        // The fix is handed over as a service start, which Robolectric only records, so the
        // service is built and run with that intent below.
        Intent fix = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(ReceiveLocationIntentService.class, fix).create().handleIntent();

        Map<String, String> report = mServer.locations.get(0);
        // The server adds Server=captira only to reports received on the Captira path, which is
        // the one used when OSA mode is off.
        assertEquals("captira", report.get("Server"));
        assertEquals("47.6", report.get("Latitude"));
        // The updates were removed: a later fix starts nothing
        shadowOf(lm).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void connectionFailureWithoutActivityPostsNotification() {
        // With location disabled, the client fails to connect; the expected text is formatted with
        // 3, which is ConnectionResult.SERVICE_DISABLED.
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        fireHeartbeat();
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // No activity is open, so the failure can only show up as a notification's content text.
        assertEquals(mContext.getString(R.string.bail_bonds_play_services_error, 3), shadowOf(
                nm.getActiveNotifications()[0].getNotification()).getContentText());
    }
}
