/*
 * Holds one court appointment. fromXml builds it from an XML node's attributes, toJson and
 * initFromJson store and restore it, and compareTo orders appointments by date. fromXml leaves any
 * missing or unparsable attribute null instead of failing, so isValid checks that both name and
 * date came through.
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

public class CaptiraCourtAppointment implements JsonSerializable<CaptiraCourtAppointment>,
        Comparable<CaptiraCourtAppointment> {

    /**
     * Month/day/year followed by 12-hour time and an AM/PM marker, read with US month and marker
     * names in the device's default time zone; one instance is shared by all calls.
     */
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);

    private String name;

    private Date date;

    private String address;

    private String city;

    private String state;

    public static CaptiraCourtAppointment fromXml(Node node) {
        CaptiraCourtAppointment obj = new CaptiraCourtAppointment();
        obj.name = XmlUtils.readAttribute(node, "Name", null);
        obj.address = XmlUtils.readAttribute(node, "Address", null);
        obj.city = XmlUtils.readAttribute(node, "City", null);
        obj.state = XmlUtils.readAttribute(node, "State", null);
        String dateString = XmlUtils.readAttribute(node, "Date", null);
        if (dateString != null) {
            try {
                // An unparsable date is logged and leaves date null, so isValid then returns
                // false.
                obj.date = sDateFormat.parse(dateString);
            } catch (ParseException e) {
                Log.e("CaptiraCourtAppointment", "Error parsing date: " + dateString);
            }
        }
        return obj;
    }

    @Override
    public CaptiraCourtAppointment initFromJson(JSONObject json) throws JSONException {
        // Only name is required, and getString throws JSONException without it; the other text
        // fields fall back to null.
        name = json.getString("name");
        date = JsonUtils.getDate(json, "date");
        address = json.optString("address", null);
        city = json.optString("city", null);
        state = json.optString("state", null);
        return this;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        JsonUtils.putDate(json, "date", date);
        // JSONObject.put with a null value stores no key, so null fields are left out and read
        // back as null by initFromJson.
        json.put("address", address);
        json.put("city", city);
        json.put("state", state);
        return json;
    }

    @Override
    public int compareTo(CaptiraCourtAppointment another) {
        // Ascending by date; both dates must be non-null, so only appointments passing isValid can
        // be sorted.
        return date.compareTo(another.date);
    }

    public boolean isValid() {
        return name != null && date != null;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

}
