/*
 * Records a scheduled check-in: the user photographs themselves with the camera app while the
 * fragment tracks location in the background, and confirming sends the check-in id, the best
 * location fix and a Base64 JPEG of the photo to the API. Location tracking starts once the view
 * exists and keeps the most accurate recent fix. A 20-second timer ends the locating state if no
 * fix is accurate enough by then. A captured photo is scaled, orientation-corrected and
 * timestamped on a background thread, then shown. While the upload runs, location fixes are
 * ignored; after a failed or empty result the form returns and tracking restarts.
 */
package com.wellario.modules.bailbonds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellario.location.AsyncGeocoder;
import com.wellario.location.SimpleLocationManager;
import com.wellario.modules.bailbonds.model.BBLocation;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragment;
import com.wellario.seattleclouds.SCFragmentHelper;
import com.wellario.util.AsyncTaskListener;
import com.wellario.util.DialogUtil;
import com.wellario.util.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPathExpressionException;

public class DefendantCheckinFragment extends SCFragment {
    private static final String TAG = DefendantCheckinFragment.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Lets onActivityResult tell the camera result apart from other activity results.
     */
    private static final int REQUEST_CODE_CAMERA = 1001;
    public static final String ARG_CHECK_IN_ID = "ARG_CHECK_IN_ID";
    /**
     * In seconds; it is scheduled with TimeUnit.SECONDS.
     */
    private static final int LOCATING_TIMEOUT = 20;
    /**
     * In metres, compared with Location.getAccuracy(); a fix this good or better ends the search.
     */
    private static final float DESIRED_ACCURACY = 20;
    /**
     * Milliseconds: at check-in the best fix may be at most 60 s old.
     */
    private static final int LOCATION_MAX_AGE = 60000;
    /**
     * Milliseconds: the processed photo may be at most 5 minutes old at check-in.
     */
    private static final int PHOTO_MAX_AGE = 300000;
    /**
     * Used as both target dimensions when the captured photo is scaled down.
     */
    private static final int PHOTO_SIZE = 512;

    private View mContentView;
    private View mProgressView;
    private View mLocationProgressView;
    private TextView mLocationText;

    /**
     * The camera app writes the full-size image here, and each new capture overwrites it.
     */
    private File mTempPhotoFile;
    private String mScheduledCheckInId;
    private ImageView mPhotoView;
    /**
     * Written by ProcessPhotoAsyncTask on a background thread, then read on the UI thread for
     * display and upload.
     */
    private Bitmap mPhotoBitmap;
    private Location mBestLocation;
    private int mTotalMeasurements;
    /**
     * Becomes true the first time showLocationFound runs and is never reset; checkIn requires it.
     */
    private boolean mLocationFound = false;
    private SimpleLocationManager mLocationManager;
    /**
     * A single thread that only waits out the timeout; the task it runs posts its UI work back to
     * the UI thread.
     */
    private ScheduledThreadPoolExecutor mLocatingTimeoutExecutor = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture<?> mLocatingTimeoutFuture = null;
    private long mPhotoTimestamp;
    /**
     * While true, location callbacks are dropped, so mBestLocation cannot change during an upload.
     */
    private boolean mStartedCheckInProcess = false;
    private AsyncGeocoder mGeocoder;
    /**
     * Set when a lookup starts; the geocoder callback or the 1.5 s fallback clears it, and only
     * that first one writes the location text.
     */
    private boolean mGeocodingInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After shutdown in onDestroy, a pending timeout task is discarded and does not run.
        mLocatingTimeoutExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The app-specific external directory is created before the camera app is asked to write
        // into it.
        File photosDir = activity.getExternalFilesDir(null);
        photosDir.mkdirs();
        mTempPhotoFile = new File(photosDir, "checkin.jpg");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bail_bonds_defendant_checkin, container, false);

        // Get arguments
        Bundle params = getArguments();
        if (params != null) {
            mScheduledCheckInId = params.getString(ARG_CHECK_IN_ID);
        }
        // Without a check-in id, the page closes and the view fields are never bound.
        if (mScheduledCheckInId == null) {
            App.closePage(this);
        } else {
            mPhotoView = (ImageView) v.findViewById(R.id.photo);
            mPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCamera();
                }
            });

            v.findViewById(R.id.check_in).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkIn();
                }
            });

            mContentView = v.findViewById(R.id.content);
            mProgressView = v.findViewById(R.id.progress);
            mLocationProgressView = v.findViewById(R.id.location_progress);
            mLocationText = (TextView) v.findViewById(R.id.location);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Location tracking starts at once, before any photo, so a fix may be ready by the time
        // the user confirms.
        startUpdatingLocation();
    }

    @Override
    public void onActiveChanged(boolean active) {
        super.onActiveChanged(active);
        if (active) {
            SCFragmentHelper.setActionBarTitle(this, getString(R.string.bail_bonds_record_check_in_title));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves any earlier photo and its timestamp in place.
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            new ProcessPhotoAsyncTask().execute();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops updates and the timeout when the view goes, so their callbacks no longer touch it.
        stopUpdatingLocation("onDestroy");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the bitmap's pixel memory as soon as the fragment is destroyed.
        if (mPhotoBitmap != null) mPhotoBitmap.recycle();
        mLocatingTimeoutExecutor.shutdown();
    }

    private void startCamera() {
        try {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera app save the full image to the temp file, which
            // ProcessPhotoAsyncTask later reads.
            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempPhotoFile));
            startActivityForResult(i, REQUEST_CODE_CAMERA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.feature_cant_take_photos, Toast.LENGTH_LONG).show();
            App.closePage(this);
        }
    }

    /**
     * The checks run in order and only the first one that fails shows its alert. For example, a
     * photo processed at t and confirmed at t + 301000 ms gives 301000 > 300000, so the too-old
     * alert appears even if location is also missing.
     */
    private void checkIn() {
        if (mPhotoBitmap == null) {
            DialogUtil.showAlert(getActivity(), null, getString(R.string.bail_bonds_record_check_in_no_photo));
        } else if (System.currentTimeMillis() - mPhotoTimestamp > PHOTO_MAX_AGE) {
            DialogUtil.showAlert(getActivity(), null, getString(R.string.bail_bonds_record_check_in_photo_too_old));
        } else if (!mLocationFound) {
            DialogUtil.showAlert(getActivity(), null, getString(R.string.bail_bonds_record_check_in_no_location));
        } else if (System.currentTimeMillis() - mBestLocation.getTime() > LOCATION_MAX_AGE) {
            DialogUtil.showAlert(getActivity(), null, getString(R.string.bail_bonds_record_check_in_location_too_old));
        } else if (!BBUtils.isValidLocation(getActivity(), mBestLocation)) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.bail_bonds_location_invalid)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            App.closePage(DefendantCheckinFragment.this);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            App.closePage(DefendantCheckinFragment.this);
                        }
                    })
                    .show();
        } else {
            new CaptiraCheckinAsyncTask(this).execute();
        }
    }

    /**
     * Progress and content are shown one at a time, never both.
     */
    private void setUiInProgress(boolean inProgress) {
        mProgressView.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(inProgress ? View.GONE : View.VISIBLE);
    }

    private void startUpdatingLocation() {
        if (getActivity() != null) {
            startLocatingTimeoutTimer();
            mLocationManager = new SimpleLocationManager(getActivity(),
                    new SimpleLocationManager.BestLocationEstimateListenerAdapter(false) {
                        @Override
                        public void onBestLocationEstimateChanged(Location newLocation) {
                            super.onBestLocationEstimateChanged(newLocation);
                            // Fixes that arrive after detach or once the upload has begun are
                            // ignored.
                            if (getActivity() != null && !mStartedCheckInProcess) {
                                mTotalMeasurements++;
                                // A fix is taken only if it is at most 5 s old and no more than
                                // 0.5 m less accurate than the current best. With a best of 12.0
                                // m, 12.4 m is taken and 12.6 m is not. A taken fix of 20 m or
                                // better marks the location found and cancels the timeout; after
                                // that, any later taken fix refreshes the shown address.
                                if (System.currentTimeMillis() - newLocation.getTime() <= 5000 &&
                                        (mBestLocation == null
                                                || newLocation.getAccuracy() <= mBestLocation.getAccuracy() + 0.5f)) {
                                    mBestLocation = newLocation;
                                    if (newLocation.getAccuracy() <= DESIRED_ACCURACY) {
                                        showLocationFound();
                                        stopLocatingTimeoutTimer();
                                    } else if (mLocationFound) {
                                        showLocationFound();
                                    }
                                }
                            }
                        }
                    });
            // Asks for updates at least 2 s apart and skips the cached last-known fix, so only
            // live fixes count.
            mLocationManager.setMinTime(2000).setNotifiesLastKnownLocation(false).startUpdatingLocation();
        }
    }

    private void stopUpdatingLocation(String reason) {
        // The timer is cancelled too, so a stale timeout cannot show found or not found after
        // tracking stops.
        stopLocatingTimeoutTimer();
        if (mLocationManager != null) {
            mLocationManager.stopUpdatingLocation();
            // Clearing the manager lets startUpdatingLocation make a new one after a failed
            // upload.
            mLocationManager = null;
        }
    }

    private void startLocatingTimeoutTimer() {
        // Cancels any earlier timer so that only one timeout is pending.
        stopLocatingTimeoutTimer();
        // When the 20 s run out, the best fix so far is shown as found even if it is less accurate
        // than DESIRED_ACCURACY, which enables checkIn; with no fix at all the failure text
        // appears.
        mLocatingTimeoutFuture = mLocatingTimeoutExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                if (mBestLocation != null) {
                                    showLocationFound();
                                } else {
                                    showLocationNotFound();
                                }
                                mLocatingTimeoutFuture = null;
                            }
                        }
                    });
                }
            }
        }, LOCATING_TIMEOUT, TimeUnit.SECONDS);
    }

    private void stopLocatingTimeoutTimer() {
        if (mLocatingTimeoutFuture != null) {
            // Passing false leaves a timeout task that has already started to finish.
            mLocatingTimeoutFuture.cancel(false);
            mLocatingTimeoutFuture = null;
        }
    }

    private void showLocationFound() {
        if (getActivity() != null) {
            mLocationFound = true;

            // One geocoder is made on first use and reused for every later lookup.
            if (mGeocoder == null) {
                mGeocoder = new AsyncGeocoder(getActivity(), new AsyncTaskListener() {
                    @Override
                    public void asyncTaskFinished(Object address) {
                        // A null address leaves mGeocodingInProgress set, so the fallback shows
                        // the coordinates instead.
                        if (address != null) {
                            mGeocodingInProgress = false;
                            mLocationText.setText((String) address);
                            mLocationProgressView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
            mGeocodingInProgress = true;
            mGeocoder.getAddress(mBestLocation);
            // Handler() binds to the calling thread's looper, here the UI thread. If no address
            // has come back after 1.5 s, raw latitude and longitude are shown instead.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && mGeocodingInProgress) {
                        mGeocodingInProgress = false;
                        mLocationText.setText(mBestLocation.getLatitude() + ", " + mBestLocation.getLongitude());
                        mLocationProgressView.setVisibility(View.INVISIBLE);
                    }
                }
            }, 1500);
        }
    }

    private void showLocationNotFound() {
        mLocationText.setText(R.string.bail_bonds_record_check_in_locating_failed);
        mLocationProgressView.setVisibility(View.INVISIBLE);
    }

    private class ProcessPhotoAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // A detached fragment yields null, which onPostExecute ignores without a message.
            Context context = getActivity();
            String result = null;
            if (context == null) {
                result = null;
            } else {
                if (!mTempPhotoFile.exists()) {
                    // This text is shown to the user as a toast.
                    result = "no_photo";
                } else {
                    mPhotoBitmap = ImageUtil.getScaledExternalBitmap(mTempPhotoFile.getAbsolutePath(), PHOTO_SIZE, PHOTO_SIZE, false);
                    if (mPhotoBitmap != null) {
                        // Orientation is corrected from the image file, and only when scaling
                        // succeeded.
                        mPhotoBitmap = ImageUtil.correctImageOrientation(mTempPhotoFile.getAbsolutePath(), mPhotoBitmap);
                    }
                    if (mPhotoBitmap != null) {
                        // The timestamp marks when processing finished, not when the shutter
                        // fired; checkIn measures PHOTO_MAX_AGE from here.
                        mPhotoTimestamp = System.currentTimeMillis();
                    }
                    result = mPhotoBitmap != null ? "ok" : "Error converting photo";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // "ok" shows the bitmap; any other non-null result is error text shown as a toast.
            if (getActivity() != null && result != null) {
                if (result.equals("ok")) {
                    mPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    mPhotoView.setImageBitmap(mPhotoBitmap);
                } else {
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Uploads the check-in through ApiRequestAsyncTask, with this fragment as the parent it is
     * given.
     */
    private class CaptiraCheckinAsyncTask extends ApiRequestAsyncTask<String, Void, String> {

        public CaptiraCheckinAsyncTask(Fragment parentFragment) {
            super(parentFragment);
        }

        @Override
        protected void onPreExecute() {
            // Tracking stops and the flag is set before the request, so the location sent is the
            // one checkIn validated.
            stopUpdatingLocation("Started check-in");
            setUiInProgress(true);
            mStartedCheckInProcess = true;
            super.onPreExecute();
        }

        @Override
        protected String performRequest(String... params) throws IOException, CaptiraApiException,
                XPathExpressionException {
            Context context = getActivity();

            if (context == null) {
                return null;
            }

            ByteArrayOutputStream captureBuffer = new ByteArrayOutputStream();
            // JPEG at quality 90, Base64-encoded with NO_WRAP so the text has no line breaks.
            mPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, captureBuffer);
            byte[] photoData = captureBuffer.toByteArray();
            boolean result = CaptiraApi.getInstance(context).checkIn(mScheduledCheckInId,
                    new BBLocation(mBestLocation), Base64.encodeToString(photoData, Base64.NO_WRAP));
            // The API's boolean becomes "ok" or "fail" for onPostExecute.
            return result ? "ok" : "fail";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (getActivity() != null) {
                if (result != null) {
                    // On success the page closes; on "fail" the form comes back, tracking restarts
                    // and an alert is shown; on null it comes back without an alert.
                    if (result.equals("ok")) {
                        Toast.makeText(getActivity(), R.string.bail_bonds_record_check_in_success,
                                Toast.LENGTH_SHORT).show();
                        App.closePage(DefendantCheckinFragment.this);
                    } else {
                        setUiInProgress(false);
                        mStartedCheckInProcess = false;
                        // After a failed upload a new fix must be found, because tracking restarts
                        // from scratch.
                        startUpdatingLocation();
                        showError(getString(R.string.bail_bonds_record_check_in_failed));
                    }
                } else {
                    setUiInProgress(false);
                    mStartedCheckInProcess = false;
                    startUpdatingLocation();
                }
            }
        }

        @Override
        protected void showError(String errorMessage) {
            DialogUtil.showAlert(getActivity(), null, errorMessage);
        }
    }
}
