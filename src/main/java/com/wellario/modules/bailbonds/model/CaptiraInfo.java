/*
 * Collects the check-in and court appointments read from an AllInfo XML document, stamped with the
 * time they were read, and saves them to and from JSON. fromXml keeps the check-in only when it is
 * valid, logs and drops invalid courts, and sorts the remaining courts. The JSON form stores the
 * same three fields, and the check-in is optional.
 */
package com.wellario.modules.bailbonds.model;

import android.util.Log;

import com.wellario.util.JsonSerializable;
import com.wellario.util.JsonUtils;
import com.wellario.util.XmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CaptiraInfo implements JsonSerializable<CaptiraInfo> {

    private Date lastUpdateDate;

    private CaptiraCheckIn checkIn;

    /**
     * Starts as an empty list, so a new instance never has a null courts list until initFromJson
     * or setCourts replaces it.
     */
    private List<CaptiraCourtAppointment> courts = new ArrayList<CaptiraCourtAppointment>();

    public static CaptiraInfo fromXml(Node node) throws XPathExpressionException {
        CaptiraInfo obj = new CaptiraInfo();
        // The timestamp is the time of parsing, not a value taken from the XML.
        obj.lastUpdateDate = new Date();

        if (node != null) {
            // Both paths start at the root element AllInfo and select the CheckIn and Court
            // elements under it.
            CaptiraCheckIn checkIn = CaptiraCheckIn.fromXml(XmlUtils.xpathNode(node,
                    "/AllInfo/CheckIn"));
            if (checkIn != null && checkIn.isValid()) {
                obj.checkIn = checkIn;
            }
            NodeList courtsNodes = XmlUtils.xpathNodes(node, "/AllInfo/Court");
            for (int i = 0; i < courtsNodes.getLength(); i++) {
                CaptiraCourtAppointment court = CaptiraCourtAppointment.fromXml(courtsNodes.item(i));
                if (court.isValid()) {
                    obj.courts.add(court);
                } else {
                    Log.w("CaptiraInfo", "Court is invalid: " + court.getName());
                }
            }

            // The order comes from CaptiraCourtAppointment's own compareTo.
            Collections.sort(obj.courts);
        }

        return obj;
    }

    public CaptiraInfo() {
    }

    @Override
    public CaptiraInfo initFromJson(JSONObject json) throws JSONException {
        lastUpdateDate = JsonUtils.getDate(json, "lastUpdateDate");
        if (json.has("checkIn")) {
            checkIn = new CaptiraCheckIn().initFromJson(json.getJSONObject("checkIn"));
        }
        courts = JsonUtils.getArray(json, "courts", CaptiraCourtAppointment.class);
        return this;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JsonUtils.putDate(json, "lastUpdateDate", lastUpdateDate);
        // A null checkIn removes the key, and the has check in initFromJson then reads the missing
        // key as no check-in.
        json.put("checkIn", checkIn != null ? checkIn.toJson() : null);
        JsonUtils.putArray(json, "courts", courts);
        return json;
    }

    @Override
    public String toString() {
        return "CaptiraInfo [lastUpdateDate=" + lastUpdateDate + ", checkIn=" + checkIn
                + ", courts=" + courts + "]";
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public CaptiraCheckIn getCheckIn() {
        return checkIn;
    }

    public void setCheckIn(CaptiraCheckIn checkIn) {
        this.checkIn = checkIn;
    }

    /**
     * Returns the live list, so changes the caller makes alter this object.
     */
    public List<CaptiraCourtAppointment> getCourts() {
        return courts;
    }

    public void setCourts(List<CaptiraCourtAppointment> courts) {
        this.courts = courts;
    }

}
