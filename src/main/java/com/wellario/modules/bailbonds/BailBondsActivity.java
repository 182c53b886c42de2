/*
 * Picks the page that fills the activity's content area. On a fresh start, the registration state
 * of the OSA or Captira client decides it; the OSA-mode setting chooses which client. Later, the
 * register and main pages call the two listener methods to swap themselves for the other page.
 */
package com.wellario.modules.bailbonds;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/** The launcher: the register screen until the phone is registered, then the main screen; a re-created one keeps its pages. */
public class BailBondsActivity extends SherlockFragmentActivity implements DeviceRegisterFragment.Listener,
        MainFragment.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            boolean registered = BBUtils.isOsaMode(this) ? OsaApi.getInstance(this).isRegistered()
                    : CaptiraApi.getInstance(this).isRegistered();
            showScreen(registered ? new MainFragment(this) : new DeviceRegisterFragment(this));
        }
    }

    @Override
    public void onDeviceRegistered() {
        showScreen(new MainFragment(this));
    }

    @Override
    public void onDeviceUnregistered() {
        showScreen(new DeviceRegisterFragment(this));
    }

    private void showScreen(Fragment screen) {
        // replace leaves exactly one page in the content area, which is the one the tests' view
        // helper finds by android.R.id.content.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, screen).commit();
    }
}
