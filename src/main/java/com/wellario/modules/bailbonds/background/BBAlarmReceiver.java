/*
 * Keeps a heartbeat going with one-shot RTC_WAKEUP alarms and remembers each alarm it sets as a
 * JSON list in preferences, so the alarms can be cancelled later. scheduleHeartbeatAlarm sets an
 * alarm 30 minutes ahead and appends it to the list. When a heartbeat fires, onReceive drops that
 * alarm from the list, asks LocationUpdateRequester for a high-accuracy fix and schedules the next
 * heartbeat. cancelAllAlarms cancels each stored alarm's PendingIntent and empties the list.
 */
package com.wellario.modules.bailbonds.background;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationRequest;
import com.wellario.modules.bailbonds.BBUtils;
import com.wellario.modules.bailbonds.location.LocationUpdateRequester;
import com.wellario.modules.bailbonds.model.BBAlarm;
import com.wellario.util.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Sets the app's alarms, keeps them as BBAlarm JSON, and on the heartbeat asks for a location fix. */
public class BBAlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_HEARTBEAT = "com.wellario.modules.bailbonds.HEARTBEAT";
    /**
     * 30 minutes in milliseconds.
     */
    private static final long HEARTBEAT_INTERVAL = 30 * 60 * 1000;
    private static final String PREF_ALARMS = "bail_bonds_alarms";

    @Override
    public void onReceive(Context context, Intent intent) {
        BBAlarm alarm = BBAlarm.fromIntent(intent);
        // Intents that don't decode to a BBAlarm, or that carry another action, are ignored.
        if (alarm != null && ACTION_HEARTBEAT.equals(alarm.getAction())) {
            List<BBAlarm> alarms = getAlarms(context);
            // Removes every entry with the fired alarm's id, so the list holds only alarms still
            // pending.
            for (Iterator<BBAlarm> it = alarms.iterator(); it.hasNext();) {
                if (it.next().getId().equals(alarm.getId())) {
                    it.remove();
                }
            }
            saveAlarms(context, alarms);
            // An interval of 0 asks for fixes as fast as they are available.
            new LocationUpdateRequester(context).requestLocationUpdates(LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(0));
            // Scheduling the next alarm from inside the handler is what makes the heartbeat
            // repeat; without it the chain stops after one firing.
            scheduleHeartbeatAlarm(context);
        }
    }

    public static void scheduleHeartbeatAlarm(Context context) {
        BBAlarm alarm = new BBAlarm.Builder().action(ACTION_HEARTBEAT).group("heartbeat")
                .date(new Date(System.currentTimeMillis() + HEARTBEAT_INTERVAL)).build();
        // set registers a single alarm; RTC_WAKEUP wakes the device at that wall-clock time.
        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, alarm.getDateMs(),
                alarm.toPendingIntent(context, BBAlarmReceiver.class));
        List<BBAlarm> alarms = getAlarms(context);
        alarms.add(alarm);
        saveAlarms(context, alarms);
    }

    public static void cancelAllAlarms(Context context) {
        for (BBAlarm alarm : getAlarms(context)) {
            // AlarmManager cancels by matching PendingIntent, so toPendingIntent must rebuild the
            // same intent that was used when the alarm was set.
            getAlarmManager(context).cancel(alarm.toPendingIntent(context, BBAlarmReceiver.class));
        }
        saveAlarms(context, new ArrayList<BBAlarm>());
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static List<BBAlarm> getAlarms(Context context) {
        try {
            // Reads "{}" when nothing is stored; unreadable JSON yields an empty list rather than
            // an error.
            return JsonUtils.getArray(new JSONObject(BBUtils.getPreferences(context).getString(PREF_ALARMS, "{}")),
                    "alarms", BBAlarm.class);
        } catch (JSONException e) {
            return new ArrayList<BBAlarm>();
        }
    }

    private static void saveAlarms(Context context, List<BBAlarm> alarms) {
        JSONObject json = new JSONObject();
        try {
            JsonUtils.putArray(json, "alarms", alarms);
        } catch (JSONException e) {
            // A serialization failure is turned into an unchecked IllegalStateException, so
            // callers need no JSONException handling.
            throw new IllegalStateException(e);
        }
        BBUtils.getPreferences(context).edit().putString(PREF_ALARMS, json.toString()).commit();
    }
}
