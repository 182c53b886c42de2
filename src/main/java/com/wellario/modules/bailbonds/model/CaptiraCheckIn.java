/*
 * Holds one check-in, its id and next date, read from XML attributes and saved to and from JSON.
 * fromXml never returns null. A null node, a missing attribute or an unparseable date leaves the
 * matching field null, and isValid reports whether both fields are set.
 */
package com.wellario.modules.bailbonds.model;

import android.util.Log;

import com.wellario.util.JsonSerializable;
import com.wellario.util.JsonUtils;
import com.wellario.util.XmlUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class CaptiraCheckIn implements JsonSerializable<CaptiraCheckIn> {

    /**
     * Expects a weekday abbreviation, a month abbreviation, a two-digit day and a four-digit year.
     * Locale.US keeps the weekday and month names English whatever the device locale is.
     */
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy",
            Locale.US);

    private String id;

    private Date date;

    public static CaptiraCheckIn fromXml(Node node) {
        CaptiraCheckIn obj = new CaptiraCheckIn();
        if (node != null) {
            obj.id = XmlUtils.readAttribute(node, "ScheduledCheckInId", null);
            String dateString = XmlUtils.readAttribute(node, "NextCheckInDate", null);

            if (dateString != null) {
                try {
                    obj.date = sDateFormat.parse(dateString);
                } catch (ParseException e) {
                    // On failure the error is logged and date stays null, which makes isValid
                    // return false.
                    Log.e("CaptiraCheckIn", "Error parsing date: " + dateString);
                }
            }
        }

        return obj;
    }

    public CaptiraCheckIn() {
    }

    @Override
    public CaptiraCheckIn initFromJson(JSONObject json) throws JSONException {
        // id is required, and a missing key throws JSONException.
        id = json.getString("id");
        date = JsonUtils.getDate(json, "date");
        return this;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        JsonUtils.putDate(json, "date", date);
        return json;
    }

    @Override
    public String toString() {
        return "CaptiraCheckIn [id=" + id + ", date=" + date + "]";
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

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isValid() {
        return (id != null && date != null);
    }

}
