/*
 * Tests the main page against the data file's defendants: the check-in date and the court list for
 * code 12345, an empty page for 67890 that fills after a refresh, the error toast and no-internet
 * card when refreshes fail, the OSA-mode page, and the maps intent from tapping a court. The
 * expected names, dates and addresses come from the data file.
 */
package com.wellario.modules.bailbonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellario.seattleclouds.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends ServerTestBase {

    private BailBondsActivity startRegistered(String code) throws Exception {
        CaptiraApi.getInstance(mContext).registerDevice(code);
        return start();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void showsCheckInAndCourtsInDateOrder() throws Exception {
        BailBondsActivity activity = startRegistered("12345");
        // The check-in date is shown in the full long form, weekday and month spelled out.
        assertEquals("Monday, December 21, 2026", text(view(activity, R.id.check_in_due_date)));
        LinearLayout courts = (LinearLayout) view(activity, R.id.courts_container);
        assertEquals(2, courts.getChildCount());
        // Court rows follow date order, not the order in the data file.
        assertEquals("Seattle Municipal Court", text(courts.getChildAt(0).findViewById(R.id.name)));
        assertEquals("King County District Court", text(courts.getChildAt(1).findViewById(R.id.name)));
        // Only the rows between courts show the separator, so the last row hides it.
        assertEquals(View.VISIBLE, courts.getChildAt(0).findViewById(R.id.separator).getVisibility());
        assertEquals(View.GONE, courts.getChildAt(1).findViewById(R.id.separator).getVisibility());
    }

    @Test
    public void refreshShowsWhatChangedOnTheServer() throws Exception {
        BailBondsActivity activity = startRegistered("67890");
        assertEquals(View.VISIBLE, view(activity, R.id.empty).getVisibility());

        // Changes the server's live data; the app can see the new court only after a refresh asks
        // for AllInfo again.
        mServer.defendants.get("67890").courts.add(
                new String[] {"Juvenile Court", "01/05/2027 10:00 AM", "1211 E Alder St", "Seattle", "WA"});
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runTasks();
        // With a court but no check-in, both the empty view and the check-in card are hidden.
        assertEquals(View.GONE, view(activity, R.id.empty).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.check_in_card).getVisibility());
        assertEquals("Juvenile Court", text(view(activity, R.id.name)));
    }

    @Test
    public void failedRefreshShowsErrorOnlineAndNoInternetCardOffline() throws Exception {
        CaptiraApi.getInstance(mContext).registerDevice("12345");
        // Fetches and caches the info once while the server is up, then stops the server, so the
        // started page shows the cached info while its own refresh fails.
        BBUtils.refreshCaptiraInfo(mContext);
        mServer.stop();

        BailBondsActivity activity = start();
        // While the network is connected, a failed refresh shows a toast and keeps the no-internet
        // card hidden.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(activity, R.id.no_internet_card).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, DeviceUtil.isConnectedToInternet gives false, and the failed
        // refresh shows the card instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runTasks();
        assertEquals(View.VISIBLE, view(activity, R.id.no_internet_card).getVisibility());
        assertEquals(activity.getString(R.string.bail_bonds_no_internet_card), text(view(activity, R.id.no_internet_text)));
        // The two cached courts stay on screen through the failure.
        assertEquals(2, ((LinearLayout) view(activity, R.id.courts_container)).getChildCount());
    }

    @Test
    public void osaModeShowsOnlyTheStatusMessage() throws Exception {
        setOsaMode();
        OsaApi.getInstance(mContext).registerDevice("12345");
        BailBondsActivity activity = start();
        // In OSA mode, the page shows only the status message in the empty view and hides the
        // content.
        assertEquals(activity.getString(R.string.bail_bonds_osa_status_message), text(view(activity, R.id.empty)));
        assertEquals(View.VISIBLE, view(activity, R.id.empty).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.content).getVisibility());
    }

    @Test
    public void tappingCourtOpensItsAddressInMaps() throws Exception {
        BailBondsActivity activity = startRegistered("12345");
        ((LinearLayout) view(activity, R.id.courts_container)).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The daddr query holds the first court's address, city and state, joined with ", ".
        assertEquals("600 5th Ave, Seattle, WA", intent.getData().getQueryParameter("daddr"));
    }
}
