/*
 * Shows a bail-bond defendant's next check-in date and court appointments from the locally stored
 * CaptiraInfo, and lets the user refresh that data or unregister the device. Loading runs through
 * RefreshCaptiraInfoAsyncTask, which updates the stored info and then calls
 * setRefreshInProgress(false) and refreshUi to switch visibility and rebuild the views. The
 * mRefreshInProgress flag is shared by both tasks, the refresh menu item and refreshData, so only
 * one refresh starts at a time. In Osa mode no data is fetched; the screen shows only the Osa
 * status message and the unregister action. A successful unregister is reported to the host
 * through Listener.
 */
package com.wellario.modules.bailbonds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.wellario.modules.bailbonds.background.BBAlarmReceiver;
import com.wellario.modules.bailbonds.model.CaptiraCourtAppointment;
import com.wellario.modules.bailbonds.model.CaptiraInfo;
import com.wellario.scapi.HttpResponseException;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.FragmentInfo;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragment;
import com.wellario.util.DeviceUtil;
import com.wellario.util.StringUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.json.JSONException;

public class MainFragment extends SCFragment {
    /**
     * Callback the host receives once unregistering succeeds, so it can leave this screen.
     */
    interface Listener {
        void onDeviceUnregistered();
    }

    /**
     * Set by both tasks on start and cleared when they end; refreshData and the refresh menu item
     * check it to avoid overlapping refreshes.
     */
    private boolean mRefreshInProgress = false;
    // When true, it means the last refresh was interrupted by no Internet connection,
    // so it most likely failed to retrieve all the data.
    private boolean mRefreshFailedOffline = false;
    /**
     * Taken from the constructor argument, or from the host activity in onAttach when the
     * no-argument constructor was used.
     */
    private Listener mListener;
    /**
     * Null until onCreateOptionsMenu runs, which is why setRefreshInProgress checks it before use.
     */
    private MenuItem mRefreshItem;

    private View mProgressView;
    private TextView mEmptyView;
    private View mContentView;
    private View mCheckinCard;
    private TextView mCheckinDueDateText;
    private LinearLayout mCourtsContainer;
    private View mNoInternetCard;
    private TextView mNoInternetTextView;
    private View mCourtsCard;

    /**
     * Lets the framework recreate the fragment; onAttach then supplies the listener from the
     * activity.
     */
    public MainFragment() {
    }

    public MainFragment(Listener listener) {
        // A listener is required here; the fallback in onAttach applies only to the no-argument
        // constructor.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        mListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A listener given to the constructor wins; otherwise the activity must implement
        // Listener, or the cast throws ClassCastException.
        if (mListener == null) {
            mListener = (Listener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bail_bonds, container, false);
        mNoInternetCard = v.findViewById(R.id.no_internet_card);
        mNoInternetTextView = (TextView) v.findViewById(R.id.no_internet_text);
        

        // Opens the check-in page only if the stored info has a check-in, passing its id to
        // DefendantCheckinFragment.
        v.findViewById(R.id.check_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do not trigger check-in click if we don't have check-in info
                if (BBUtils.getCaptiraInfo(getActivity()).getCheckIn() != null) {
                    Bundle params = new Bundle();
                    params.putString(DefendantCheckinFragment.ARG_CHECK_IN_ID,
                            BBUtils.getCaptiraInfo(getActivity()).getCheckIn().getId());

                    FragmentInfo fi = new FragmentInfo(DefendantCheckinFragment.class.getName(), params);
                    App.showPage(fi, MainFragment.this);
                }
                 
                 
            }
        });
        
        mProgressView = v.findViewById(R.id.progress);
        mEmptyView = (TextView) v.findViewById(R.id.empty);
        mContentView = v.findViewById(R.id.content);

        mCheckinCard = v.findViewById(R.id.check_in_card);
        mCheckinDueDateText = (TextView) v.findViewById(R.id.check_in_due_date);
        mCourtsCard = v.findViewById(R.id.courts_card);
        mCourtsContainer = (LinearLayout) v.findViewById(R.id.courts_container);

        // In Osa mode nothing is fetched: setting the Osa message and calling
        // setRefreshInProgress(false) shows the empty view in place of content. Otherwise
        // refreshData starts the task, whose onPreExecute shows the progress view.
        if (BBUtils.isOsaMode(getActivity())) {
            mEmptyView.setText(R.string.bail_bonds_osa_status_message);
            setRefreshInProgress(false);
        } else {
            refreshData();
        }

        return v;
    }

    @Override
    public void onActiveChanged(boolean active) {
        super.onActiveChanged(active);
        if (active) {
            // Re-activation is skipped while a task is running, so the no-internet text and the
            // staleness check wait for that task's own UI update.
            if (!BBUtils.isOsaMode(getActivity()) && !mRefreshInProgress) {
                refreshLastUpdatedDate();
                Date last = BBUtils.getCaptiraInfo(getActivity()).getLastUpdateDate();
                // Refreshes if nothing has been stored yet or the last update is over 8 hours old;
                // for example, 9 hours ago triggers a refresh, exactly 8 hours does not.
                if (last == null || System.currentTimeMillis() - last.getTime() > 8 * DateUtils.HOUR_IN_MILLIS) {
                	// 8 hours since last update
                    refreshData();
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bail_bonds_main, menu);

        mRefreshItem = menu.findItem(R.id.refresh);
        // The menu can be built while a task is already running, so it starts in the matching
        // enabled state.
        mRefreshItem.setEnabled(!mRefreshInProgress);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Refresh is hidden in Osa mode; this assumes onCreateOptionsMenu has already set
        // mRefreshItem.
        mRefreshItem.setVisible(!BBUtils.isOsaMode(getActivity()));
        mRefreshItem.setEnabled(!BBUtils.isOsaMode(getActivity()) && !mRefreshInProgress);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                refreshData();
                break;

            case R.id.unregister:
                // The confirmation text depends on the mode; only OK starts the unregister task,
                // and Cancel just closes the dialog.
                new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bail_bonds_unregister)
                .setMessage(BBUtils.isOsaMode(getActivity()) ?
                		R.string.bail_bonds_unregister_confirmation_osa : R.string.bail_bonds_unregister_confirmation).setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	new DeviceUnregisterAsyncTask(MainFragment.this).execute();
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void refreshData() {
        // Guards against a second concurrent refresh from the menu, first display or
        // re-activation.
        if (!mRefreshInProgress) {
            new RefreshCaptiraInfoAsyncTask(MainFragment.this).execute();
        }
    }
    /**
     * Rebuilds the visible data from the stored CaptiraInfo; setRefreshInProgress decides which
     * cards are visible.
     */
    private void refreshUi() {
        Context ctx = getActivity();
        // The fragment may have been detached by the time a task finishes.
        if (ctx != null) {
            refreshLastUpdatedDate();

            CaptiraInfo info = BBUtils.getCaptiraInfo(ctx);
            
            // Without check-in info the due date reads "Unknown"; setRefreshInProgress hides the
            // check-in card in that case anyway.
            if (info.getCheckIn() == null) {
                mCheckinDueDateText.setText("Unknown");
            } else {
                DateFormat f = SimpleDateFormat.getDateInstance(DateFormat.FULL);
                // The full date format in some locales starts with a lowercase weekday, hence the
                // capitalization.
                mCheckinDueDateText.setText(StringUtil.capitalizeFirstLetter(f.format(info.getCheckIn().getDate())));
            }

            DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.FULL);
            DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
            
            LayoutInflater inflater = LayoutInflater.from(ctx);
            
            // Clearing first keeps repeated refreshes from stacking duplicate rows.
            mCourtsContainer.removeAllViews();
            
            List<CaptiraCourtAppointment> courts = info.getCourts();
            for (int i = 0; i < courts.size(); i++) {
                final CaptiraCourtAppointment court = courts.get(i);
                View v = inflater.inflate(R.layout.view_bail_bonds_court_appointment, mCourtsContainer, false);
                TextView name = (TextView) v.findViewById(R.id.name);
                name.setText(court.getName());

                TextView date = (TextView) v.findViewById(R.id.date);
                // Puts the full date on the first line and the short time on the second.
                date.setText(StringUtil.capitalizeFirstLetter(dateFormat.format(court.getDate())) + "\n" + timeFormat.format(court.getDate()));

                // this is the last court date
                if(i == (courts.size()-1)) {
                    //hide separator
                    View separator = v.findViewById(R.id.separator);
                    if(separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }

                }
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Joins address, city and state with commas and URL-encodes the result as
                        // the directions destination for a map view intent.
                        String query = court.getAddress()+", "+court.getCity()+", "+court.getState();
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?daddr="+Uri.encode(query)));
                        startActivity(intent);

                    }
                });
                mCourtsContainer.addView(v);
            }
        }
    }

    /**
     * Updates the no-internet card text only after a refresh that failed offline; otherwise the
     * card is hidden and its text is left as it was.
     */
    private void refreshLastUpdatedDate() {
        if (mRefreshFailedOffline) {
            Date lastUpdated = BBUtils.getCaptiraInfo(getActivity()).getLastUpdateDate();
            // With no stored date, or an update within the last 60 seconds, the generic message is
            // used, since a relative time would say little.
            if (lastUpdated == null || System.currentTimeMillis() - lastUpdated.getTime() <= DateUtils.MINUTE_IN_MILLIS) {
                // Unknown or updated less than 1 minute ago
                mNoInternetTextView.setText(getString(R.string.bail_bonds_no_internet_card));
            } else {
                // Minute resolution, so the text reads as a number of minutes, hours or days ago.
                String relativeDate = (String) DateUtils.getRelativeTimeSpanString(lastUpdated.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                mNoInternetTextView.setText(getString(R.string.bail_bonds_no_internet_card_with_date, relativeDate));
            }
        }
    }

    /**
     * Central switch between the progress, empty and content views; the flag is stored even when
     * detached, so later checks still see it.
     */
    private void setRefreshInProgress(boolean inProgress) {
        mRefreshInProgress = inProgress;

        Context ctx = getActivity();
        if (ctx != null) {
            if (mRefreshItem != null) {
                mRefreshItem.setEnabled(!inProgress);   
            }

            if (inProgress) {
                mProgressView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                mContentView.setVisibility(View.GONE);
            } else {
                mProgressView.setVisibility(View.GONE);
                // In Osa mode only the empty view (the Osa status message) is shown after loading.
                if (BBUtils.isOsaMode(ctx)) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mContentView.setVisibility(View.GONE);
                } else {
                    CaptiraInfo info = BBUtils.getCaptiraInfo(ctx);

                    // Empty means neither a check-in nor any court appointment; if either exists,
                    // only the cards that have data are shown.
                    if (info.getCheckIn() == null && info.getCourts().size() == 0) {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mContentView.setVisibility(View.GONE);
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                        mContentView.setVisibility(View.VISIBLE);

                        mCheckinCard.setVisibility(info.getCheckIn() != null ? View.VISIBLE : View.GONE);
                        mCourtsCard.setVisibility(info.getCourts().size() != 0 ? View.VISIBLE : View.GONE);
                    }

                    // The offline flag is set by the last refresh; the card is only managed
                    // outside Osa mode.
                    mNoInternetCard.setVisibility(mRefreshFailedOffline ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    private class RefreshCaptiraInfoAsyncTask extends ApiRequestAsyncTask<String, Void, String> {
        public RefreshCaptiraInfoAsyncTask(Fragment fragment) {
            super(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setRefreshInProgress(true);
        }

        @Override
        protected String performRequest(String... params) throws XPathExpressionException, IOException, CaptiraApiException {
            Context ctx = getActivity();
            if (ctx == null) {
                // Fragment detached from the activity
                return null;
            }

            // Reset each run so an earlier offline failure is not reported after a successful
            // refresh.
            mRefreshFailedOffline = false;
            try {
                BBUtils.refreshCaptiraInfo(ctx);
            } catch(IOException e) {
                // An IOException while connected is a real failure and is rethrown; while
                // disconnected it is recorded in the flag, and the task still returns "ok" with
                // the old stored data.
                if (DeviceUtil.isConnectedToInternet(ctx)) {
                    // We got connection but still couldn't retrieve the data
                    throw e;
                } else {
                    // Probably no Internet, that's ok, we just mark the refresh as failed offline
                    mRefreshFailedOffline = true;
                }
            }

            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Result is not checked: the progress state ends and the UI is rebuilt from whatever
            // info is stored, failed or not.
            if (getActivity() == null) {
                // Fragment detached from the activity
                return;
            }

            // Visibility is set first, then refreshUi fills in the text and rows.
            setRefreshInProgress(false);
            refreshUi();
        }
    }

    private class DeviceUnregisterAsyncTask extends ApiRequestAsyncTask<String, Void, String> {
        public DeviceUnregisterAsyncTask(Fragment fragment) {
            super(fragment);
        }

        @Override
        protected void onPreExecute() {
            // Shows progress and sets the in-progress flag, which also blocks refreshes while
            // unregistering.
            setRefreshInProgress(true);
            super.onPreExecute();
        }

        @Override
        protected String performRequest(String... params) throws IOException,
                CaptiraApiException, XPathExpressionException, JSONException, HttpResponseException, OsaApiException {
            Context context = getActivity();
            if (context == null) {
                // Fragment detached from activity
                return null;
            }

            // Osa mode unregisters through OsaApi only; otherwise CaptiraApi unregisters and the
            // stored Captira info is then cleared. If either call throws, clearing and alarm
            // cancellation are skipped.
            if (BBUtils.isOsaMode(context)) {
                OsaApi.getInstance(context).unregisterDevice();
            } else {
                CaptiraApi.getInstance(context).unregisterDevice();
                BBUtils.clearCaptiraInfo(context);
            }

            // Scheduled alarms are cancelled in both modes once the server call succeeds.
            BBAlarmReceiver.cancelAllAlarms(context);

            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                // Fragment detached from the activity
                return;
            }

            // Only "ok" means unregistering finished; otherwise the screen leaves the progress
            // state and stays usable.
            if ("ok".equals(result)) {
                mListener.onDeviceUnregistered();
            } else {
                setRefreshInProgress(false);
            }
        }
    }

}
