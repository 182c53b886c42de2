/*
 * Drives the check-in page end to end against the local BailBondsServer. The flow opens the page
 * from a registered main page, takes a photo through a faked camera result, feeds a location fix
 * and presses check in. The helpers must run in that order, openCheckIn, takePhoto, then locate,
 * because each acts on the page the previous one left on top. The tests cover the fields sent, a
 * retry after a failed send that picks up a newer fix, and refusals without a photo or with a mock
 * location.
 */
package com.wellario.modules.bailbonds;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellario.seattleclouds.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CheckinTest extends ServerTestBase {

    /** The phone's media provider, which scans the camera's output file before the camera starts. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Whatever method is called, the answer carries the argument back as a file Uri under
         * EXTRA_STREAM; every other operation below returns null or zero.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private BailBondsActivity openCheckIn() throws Exception {
        // Registering under the MediaStore authority routes the app's media-store calls to the
        // class above, and it has to happen before the activity starts.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Code 12345 has a scheduled check-in in the data file; the first test expects its id to
        // be 77.
        CaptiraApi.getInstance(mContext).registerDevice("12345");
        BailBondsActivity activity = start();
        view(activity, R.id.check_in).performClick();
        // Lets the check-in page's background work and its posted results finish before the test
        // looks at it.
        runTasks();
        return activity;
    }

    private void takePhoto(BailBondsActivity activity) throws Exception {
        view(activity, R.id.photo).performClick();
        // Pressing the photo view has to start the camera for a result; the shadow queues that
        // start instead of running it.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 1024x768 JPEG at the path the app named, as a camera app would.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the app has to read the file it named in EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        runTasks();
    }

    /**
     * Builds a GPS fix at the given latitude, a fixed longitude of -122.33, 10 m accuracy and the
     * current time, flagged as mock or not, and feeds it to the app's location listeners.
     */
    private Location locate(double latitude, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-122.33);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setMock(mock);
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        runTasks();
        return location;
    }

    @Test
    public void checkInSendsPhotoAndLocation() throws Exception {
        BailBondsActivity activity = openCheckIn();
        assertEquals(activity.getString(R.string.bail_bonds_record_check_in_title), activity.getSupportActionBar().getTitle());
        takePhoto(activity);
        Bitmap photo = ((BitmapDrawable) ((ImageView) view(activity, R.id.photo)).getDrawable()).getBitmap();
        // The 1024x768 photo is shown at half size in each dimension.
        assertEquals(512, photo.getWidth());
        assertEquals(384, photo.getHeight());
        locate(47.6, false);
        // Advances the paused main looper's clock by 1.5 s so that work the page posts with a
        // delay runs before the location text is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("47.6, -122.33", ((TextView) view(activity, R.id.location)).getText().toString());

        view(activity, R.id.check_in).performClick();
        runTasks();
        // The server records a check-in only when its ScheduledCheckInId matches the defendant's,
        // so an entry here means the id was right.
        Map<String, String> checkIn = mServer.checkIns.get(0);
        assertEquals("77", checkIn.get("ScheduledCheckInId"));
        assertEquals("47.6", checkIn.get("Latitude"));
        assertTrue(Base64.decode(checkIn.get("Photo"), Base64.DEFAULT).length > 0);
        assertEquals(activity.getString(R.string.bail_bonds_record_check_in_success), ShadowToast.getTextOfLatestToast());
        // After success, the main page is back on top.
        assertNotNull(view(activity, R.id.check_in_card));
    }

    @Test
    public void checkInRetryUsesTheNewLocation() throws Exception {
        BailBondsActivity activity = openCheckIn();
        takePhoto(activity);
        locate(47.6, false);
        String captiraUrl = BBUtils.getSetting(mContext, R.string.bail_bonds_captira_url);
        // Port 1 on localhost refuses connections, so the first send fails and the server records
        // nothing; the real URL is kept to restore it.
        BBUtils.getPreferences(mContext).edit().putString("bail_bonds_captira_url", "http://127.0.0.1:1/").commit();
        view(activity, R.id.check_in).performClick();
        runTasks();
        assertTrue(mServer.checkIns.isEmpty());

        BBUtils.getPreferences(mContext).edit().putString("bail_bonds_captira_url", captiraUrl).commit();
        // A second fix after the failure; the retry has to send 47.7, not the 47.6 the first try
        // used.
        locate(47.7, false);
        view(activity, R.id.check_in).performClick();
        runTasks();
        assertEquals("47.7", mServer.checkIns.get(0).get("Latitude"));
    }

    @Test
    public void checkInRefusesWithoutPhotoAndWithMockLocation() throws Exception {
        BailBondsActivity activity = openCheckIn();
        // With no photo, the alert comes up before any background task runs, so the request is
        // refused on the phone.
        view(activity, R.id.check_in).performClick();
        assertEquals(activity.getString(R.string.bail_bonds_record_check_in_no_photo),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        takePhoto(activity);
        locate(47.6, true);
        view(activity, R.id.check_in).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.bail_bonds_location_invalid), shadowOf(dialog).getMessage());
        // Even after the mock-location alert is confirmed, nothing is sent and the page closes
        // back to the main page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runTasks();
        assertTrue(mServer.checkIns.isEmpty());
        assertNotNull(view(activity, R.id.check_in_card));
    }
}
