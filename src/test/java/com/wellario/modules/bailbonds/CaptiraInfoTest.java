/*
 * Parses an AllInfo XML answer into CaptiraInfo, rebuilds a second CaptiraInfo from the first
 * one's JSON, and checks that both give the same check-in id, the same courts in date order
 * without the undated one, and the same dates and last-update time.
 */
package com.wellario.modules.bailbonds;

import static org.junit.Assert.assertEquals;

import com.wellario.modules.bailbonds.model.CaptiraInfo;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class CaptiraInfoTest {
    @Test
    public void allInfoXmlToInfoAndThroughJson() throws Exception {
        // The courts come out of order and one has no date, so the expected list, Sooner
        // (12/28/2026) then Later (01/12/2027), tests both the sorting and the dropping.
        String xml = "<AllInfo><CheckIn ScheduledCheckInId=\"77\" NextCheckInDate=\"Mon, Dec 21, 2026\"/>"
                + "<Court Name=\"Later\" Date=\"01/12/2027 09:30 AM\" Address=\"516 3rd Ave\" City=\"Seattle\" State=\"WA\"/>"
                + "<Court Name=\"No date\"/>"
                + "<Court Name=\"Sooner\" Date=\"12/28/2026 01:00 PM\" Address=\"600 5th Ave\" City=\"Seattle\" State=\"WA\"/>"
                + "</AllInfo>";
        CaptiraInfo info = CaptiraInfo.fromXml(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))));
        // Going through a JSON string and a fresh object is the path saved info takes, so fields
        // missed by toJson or initFromJson show up here.
        CaptiraInfo stored = new CaptiraInfo().initFromJson(new JSONObject(info.toJson().toString()));

        for (CaptiraInfo i : new CaptiraInfo[] {info, stored}) {
            assertEquals("77", i.getCheckIn().getId());
            assertEquals(2, i.getCourts().size());
            assertEquals("Sooner", i.getCourts().get(0).getName());
            assertEquals("Later", i.getCourts().get(1).getName());
            assertEquals("516 3rd Ave", i.getCourts().get(1).getAddress());
        }
        // The dates are compared with the parsed values rather than literals, so the test holds
        // whatever type and time zone getDate uses.
        assertEquals(info.getCheckIn().getDate(), stored.getCheckIn().getDate());
        assertEquals(info.getCourts().get(0).getDate(), stored.getCourts().get(0).getDate());
        assertEquals(info.getLastUpdateDate(), stored.getLastUpdateDate());
    }
}
