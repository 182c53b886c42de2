/*
 * Shared helpers of the bail-bonds module: settings and flags read from the default
 * SharedPreferences with packaged resource defaults, a cached copy of CaptiraApi's AllInfo answer,
 * a location check and one HTTP helper. refreshCaptiraInfo fetches and stores the info as JSON.
 * getCaptiraInfo reads it back, or returns an empty CaptiraInfo, and clearCaptiraInfo drops it.
 * request is the transport used by CaptiraApi and OsaApi: it form-encodes a map, sends it, and
 * returns the body or throws HttpResponseException with status and body.
 */
package com.wellario.modules.bailbonds;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wellario.modules.bailbonds.model.CaptiraInfo;
import com.wellario.scapi.HttpResponseException;
import com.wellario.seattleclouds.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

import javax.xml.xpath.XPathExpressionException;

import org.json.JSONException;
import org.json.JSONObject;

public class BBUtils {
    private static final String TAG = BBUtils.class.getSimpleName();
    /**
     * Preference key holding the cached CaptiraInfo as a JSON string.
     */
    private static final String PREF_CAPTIRA_INFO = "bail_bonds_captira_info";

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** A setting: the value stored under the resource's name in the default preferences, else the resource's. */
    public static String getSetting(Context context, int resId) {
        // The preference key is the resource's entry name, so a value saved under that name
        // overrides the packaged one. For example, R.string.bail_bonds_captira_url is looked up
        // under "bail_bonds_captira_url".
        return getPreferences(context).getString(context.getResources().getResourceEntryName(resId),
                context.getString(resId));
    }

    public static boolean isOsaMode(Context context) {
        // Same override scheme as getSetting, applied to a boolean resource.
        return getPreferences(context).getBoolean(context.getResources().getResourceEntryName(R.bool.bail_bonds_osa_mode),
                context.getResources().getBoolean(R.bool.bail_bonds_osa_mode));
    }

    public static CaptiraInfo getCaptiraInfo(Context context) {
        String json = getPreferences(context).getString(PREF_CAPTIRA_INFO, null);
        if (json != null) {
            try {
                // Unreadable JSON is logged and treated like absent data, so callers get a
                // CaptiraInfo object either way, possibly empty.
                return new CaptiraInfo().initFromJson(new JSONObject(json));
            } catch (JSONException e) {
                Log.w(TAG, "Stored Captira info is unreadable", e);
            }
        }
        return new CaptiraInfo();
    }

    public static void refreshCaptiraInfo(Context context) throws IOException, CaptiraApiException,
            XPathExpressionException {
        // The network call comes first; if it throws, the previously cached info is left as it
        // was.
        CaptiraInfo info = CaptiraApi.getInstance(context).getAllInfo();
        try {
            // commit writes synchronously, so a getCaptiraInfo call right after sees the new
            // value.
            getPreferences(context).edit().putString(PREF_CAPTIRA_INFO, info.toJson().toString()).commit();
        } catch (JSONException e) {
            // A serialization failure is reported as CaptiraApiException, so callers handle the
            // same exception types as for the fetch.
            throw new CaptiraApiException(e.getMessage());
        }
    }

    public static void clearCaptiraInfo(Context context) {
        getPreferences(context).edit().remove(PREF_CAPTIRA_INFO).commit();
    }

    public static boolean isValidLocation(Context context, Location location) {
        // Rejects null and fixes from mock providers; the context is not used.
        return location != null && !location.isFromMockProvider();
    }

    /** Sends the parameters form-encoded and returns the answer's body; an error status throws. */
    static String request(String method, String url, Map<String, String> params, int timeout)
            throws IOException, HttpResponseException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The same timeout, in milliseconds, bounds both connecting and each read.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod(method);
        // With null params no body is written and no content type is set.
        if (params != null) {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Example: {a=1, b=x y} becomes "a=1&b=x+y". Pairs follow the map's iteration
                // order, which for BBLocation's LinkedHashMap is insertion order.
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        try {
            int status = connection.getResponseCode();
            // Bodies of 4xx and 5xx answers come from getErrorStream, which can be null; the
            // answer then stays "".
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = "";
            if (in != null) {
                // The pattern \A matches only at the start of input, so the scanner's single token
                // is the whole stream; an empty stream gives "".
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                answer = scanner.hasNext() ? scanner.next() : "";
            }
            // 3xx statuses count as failures too, and the exception carries both the status and
            // the body read above.
            if (status >= 300) {
                throw new HttpResponseException(status, answer);
            }
            return answer;
        } finally {
            // Runs on success and on every throw, so the connection is always disconnected.
            connection.disconnect();
        }
    }
}
