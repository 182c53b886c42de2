/*
 * Talks to the server whose base URL is the bail_bonds_captira_url setting. Each call POSTs form
 * parameters to that URL plus a resource name and parses the answer as XML. The token returned by
 * registerDevice is kept in default preferences, request adds it to every later call, and
 * unregisterDevice removes it; isRegistered only checks that it exists. HTTP errors surface as
 * IOException, while unparsable XML and Error roots surface as CaptiraApiException.
 */
package com.wellario.modules.bailbonds;

import android.content.Context;

import com.wellario.modules.bailbonds.model.BBLocation;
import com.wellario.modules.bailbonds.model.CaptiraInfo;
import com.wellario.scapi.HttpResponseException;
import com.wellario.seattleclouds.R;
import com.wellario.util.DeviceIdentifier;
import com.wellario.util.XmlUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Client of the Captira server: form-encoded POSTs, XML answers; a refusal is an Error element. */
public class CaptiraApi {
    /**
     * Preference key of the device token; its presence alone is what isRegistered tests.
     */
    private static final String PREF_TOKEN = "bail_bonds_captira_token";
    /**
     * 30 seconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 30000;

    private final Context mContext;

    public static CaptiraApi getInstance(Context context) {
        // Each call builds a fresh instance holding the application context, so no Activity is
        // kept alive by it.
        return new CaptiraApi(context.getApplicationContext());
    }

    private CaptiraApi(Context context) {
        mContext = context;
    }

    public boolean isRegistered() {
        return BBUtils.getPreferences(mContext).getString(PREF_TOKEN, null) != null;
    }

    public void registerDevice(String registrationCode) throws IOException, CaptiraApiException,
            XPathExpressionException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("RegistrationCode", registrationCode);
        params.put("DeviceId", DeviceIdentifier.get(mContext));
        Element answer = request("RegisterDevice", params).getDocumentElement();
        // Reached only after request accepted the code, since it throws on any refusal, so the
        // token is stored only for a successful registration.
        BBUtils.getPreferences(mContext).edit()
                .putString(PREF_TOKEN, XmlUtils.readAttribute(answer, "Token", null)).commit();
    }

    public void unregisterDevice() throws IOException, CaptiraApiException, XPathExpressionException {
        // The token is still stored at this point, so request sends it with the unregister call;
        // it is removed only after the server accepts.
        request("UnregisterDevice", new HashMap<String, String>());
        BBUtils.getPreferences(mContext).edit().remove(PREF_TOKEN).commit();
    }

    public CaptiraInfo getAllInfo() throws IOException, CaptiraApiException, XPathExpressionException {
        return CaptiraInfo.fromXml(request("AllInfo", new HashMap<String, String>()));
    }

    public boolean checkIn(String scheduledCheckInId, BBLocation location, String photoBase64)
            throws IOException, CaptiraApiException, XPathExpressionException {
        // toParameters returns a new map on every call, so adding the check-in fields leaves the
        // location untouched.
        Map<String, String> params = location.toParameters();
        params.put("ScheduledCheckInId", scheduledCheckInId);
        params.put("Photo", photoBase64);
        // True only when the answer's root has Result exactly "OK"; any other value gives false
        // rather than an exception.
        return "OK".equals(XmlUtils.readAttribute(request("CheckIn", params).getDocumentElement(), "Result", null));
    }

    public void sendLocation(BBLocation location) throws IOException, CaptiraApiException, XPathExpressionException {
        request("Location", location.toParameters());
    }

    private Document request(String resource, Map<String, String> params) throws IOException, CaptiraApiException {
        // The token is put into the caller's map itself, which is therefore changed by the call.
        String token = BBUtils.getPreferences(mContext).getString(PREF_TOKEN, null);
        if (token != null) {
            params.put("Token", token);
        }
        String url = BBUtils.getSetting(mContext, R.string.bail_bonds_captira_url) + resource;
        Document document;
        try {
            String answer = BBUtils.request("POST", url, params, TIMEOUT);
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(answer)));
        } catch (HttpResponseException e) {
            // The status and the answer body of an HTTP error are folded into an IOException
            // message.
            throw new IOException("HTTP " + e.getStatusCode() + ": " + e.getMessage());
        } catch (SAXException e) {
            throw new CaptiraApiException("Invalid answer: " + e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new CaptiraApiException(e.getMessage());
        }
        Element root = document.getDocumentElement();
        // A well-formed answer whose root element is Error is a refusal; its Message attribute, or
        // "Request refused", becomes the exception message.
        if ("Error".equals(root.getTagName())) {
            throw new CaptiraApiException(XmlUtils.readAttribute(root, "Message", "Request refused"));
        }
        return document;
    }
}
