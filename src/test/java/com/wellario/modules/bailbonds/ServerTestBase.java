/*
 * Shared setup for the Robolectric tests. Each test gets a fresh BailBondsServer loaded from the
 * data file, with the app's server URLs in preferences pointing at it. AsyncTasks are held on a
 * paused executor, so tests decide when background work runs. The helpers start the activity, run
 * pending work, find views on the page on top and register a code.
 */
package com.wellario.modules.bailbonds;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.wellario.seattleclouds.R;

import bailbondsserver.BailBondsServer;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the Captira and OSA stand-in on a free port and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected BailBondsServer mServer;
    protected Context mContext;
    private PausedExecutorService mExecutor = new PausedExecutorService();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reports; the data path is
        // relative to the working directory.
        mServer = new BailBondsServer(0, Paths.get("stubs/server/bailbonds-data.txt"));
        mContext = RuntimeEnvironment.getApplication();
        String base = "http://127.0.0.1:" + mServer.getPort();
        // commit writes synchronously, so the URLs are in place before any activity reads them.
        BBUtils.getPreferences(mContext).edit().putString("bail_bonds_captira_url", base + "/captira/")
                .putString("bail_bonds_osa_url", base + "/osa/").commit();
        // From here on, AsyncTasks wait in mExecutor until runTasks runs them.
        ShadowPausedAsyncTask.overrideExecutor(mExecutor);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    protected void setOsaMode() {
        BBUtils.getPreferences(mContext).edit().putBoolean("bail_bonds_osa_mode", true).commit();
    }

    /** Runs the background tasks and what they post, until none is left. */
    protected void runTasks() {
        shadowOf(getMainLooper()).idle();
        // A finished task can post to the main looper, and that can start another task, so this
        // repeats until a pass runs no task.
        while (mExecutor.runAll() > 0) {
            shadowOf(getMainLooper()).idle();
        }
    }

    protected BailBondsActivity start() {
        BailBondsActivity activity = Robolectric.buildActivity(BailBondsActivity.class).setup().get();
        runTasks();
        return activity;
    }

    /** A view of the page on top. */
    protected View view(BailBondsActivity activity, int id) {
        // The content area holds the page last put there by showScreen; findViewById gives null
        // when that page has no such view.
        Fragment top = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return top.getView().findViewById(id);
    }

    protected void register(BailBondsActivity activity, String code) {
        ((EditText) view(activity, R.id.registration_code)).setText(code);
        view(activity, R.id.register).performClick();
        runTasks();
    }
}
