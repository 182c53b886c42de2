/*
 * Holds one scheduled alarm (id, date, group, action), saves it to and from JSON, and converts it
 * to and from the Intent that an alarm broadcast carries. toPendingIntent puts the id in a data
 * URI and the group in an extra, and fromIntent reads them back. The id, action and group survive
 * that round trip, but the date does not. The Builder fills an instance, supplies a random UUID
 * when no id is given and refuses a missing date.
 */
package com.wellario.modules.bailbonds.model;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.wellario.util.JsonSerializable;
import com.wellario.util.JsonUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BBAlarm implements JsonSerializable<BBAlarm> {

    private String id;

    private Date date;

    private String group;

    private String action;

    public static BBAlarm fromIntent(Intent intent) {
        BBAlarm alarm = null;
        if (intent.getData() != null) {
            List<String> pathSegments = intent.getData().getPathSegments();
            if (pathSegments.size() >= 1) {
                alarm = new BBAlarm();
                alarm.id = pathSegments.get(0);
                alarm.action = intent.getAction();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    alarm.group = extras.getString("group");
                }

            }
        }
        return alarm;
    }

    public PendingIntent toPendingIntent(Context context, Class<?> receiverClass) {
        Intent intent = new Intent(context, receiverClass);
        // PendingIntent matching compares the data URI, so alarms with different ids get distinct
        // PendingIntents even though all use request code 0. With flags 0, an existing matching
        // PendingIntent is returned unchanged and keeps its original group extra.
        intent.setData(Uri.parse("alarm://alarms/" + getId()));
        intent.setAction(getAction());
        intent.putExtra("group", getGroup());
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public BBAlarm() {
    }

    @Override
    public BBAlarm initFromJson(JSONObject json) throws JSONException {
        // getString throws JSONException when id is missing, while group and action are optional.
        id = json.getString("id");
        date = JsonUtils.getDate(json, "date");
        if (json.has("group")) {
            group = json.getString("group");
        }
        if (json.has("action")) {
            action = json.getString("action");
        }
        return this;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        JsonUtils.putDate(json, "date", date);
        // JSONObject.put with a null value removes the key, so a null group or action is left out
        // and reads back as null through the has checks in initFromJson.
        json.put("group", group);
        json.put("action", action);
        return json;
    }

    @Override
    public String toString() {
        return "BBAlarm [id=" + id + ", date=" + date + ", group=" + group + ", action=" + action + "]";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Throws NullPointerException when no date is set.
     */
    public long getDateMs() {
        return date.getTime();
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public static class Builder {

        private BBAlarm alarm;

        public Builder() {
            alarm = new BBAlarm();
        }

        public Builder id(String id) {
            this.alarm.setId(id);
            return this;
        }

        public Builder date(Date date) {
            this.alarm.date = date;
            return this;
        }

        public Builder date(Calendar date) {
            this.alarm.date = date != null ? date.getTime() : null;
            return this;
        }

        public Builder group(String group) {
            this.alarm.setGroup(group);
            return this;
        }

        public Builder action(String action) {
            this.alarm.setAction(action);
            return this;
        }

        /**
         * Returns the builder's own instance, so any later builder calls still change the returned
         * alarm.
         */
        public BBAlarm build() {
            if (alarm.getId() == null) {
                alarm.setId(UUID.randomUUID().toString());
            }
            if (alarm.getDate() == null) {
                throw new IllegalArgumentException("date cannot be null");
            }
            return alarm;
        }

    }

}
