/*
 * Tests the register page against the local BailBondsServer in Captira and OSA modes. A known code
 * stores a registration of code and device id, schedules one alarm and opens the main page, while
 * an empty or unknown code keeps the register page. Unregistering removes the server registration,
 * the cached info and the alarms. The last test checks that both callbacks still swap pages after
 * the activity is re-created.
 */
package com.wellario.modules.bailbonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.wellario.seattleclouds.R;
import com.wellario.util.DeviceIdentifier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends ServerTestBase {

    private AlarmManager alarmManager() {
        return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void startShowsRegisterScreenWhenNotRegistered() {
        BailBondsActivity activity = start();
        assertNotNull(view(activity, R.id.registration_code));
    }

    @Test
    public void registerWithCaptiraCode() {
        BailBondsActivity activity = start();
        register(activity, "12345");

        // The server keys each registration by a random token and stores {code, device id}; only
        // one exists here, so the first value is taken.
        String[] registration = mServer.registrations.values().iterator().next();
        assertEquals("12345", registration[0]);
        assertEquals(DeviceIdentifier.get(mContext), registration[1]);
        // The one alarm is the heartbeat, scheduled as soon as registration succeeds.
        assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());
        assertNotNull(view(activity, R.id.check_in_card));
    }

    @Test
    public void emptyOrUnknownCodeKeepsRegisterScreen() {
        BailBondsActivity activity = start();
        view(activity, R.id.register).performClick();
        // The toast is there before any background task runs, so an empty code is rejected on the
        // phone without a request.
        assertEquals(activity.getString(R.string.bail_bonds_error_registration_code), ShadowToast.getTextOfLatestToast());

        EditText code = (EditText) view(activity, R.id.registration_code);
        code.setText("00000");
        // The keyboard's Done action submits the code just as the register button does.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        runTasks();
        // The toast shows the server's own message, and the register button is enabled again for
        // another try.
        assertEquals("Unknown registration code", ShadowToast.getTextOfLatestToast());
        assertTrue(view(activity, R.id.register).isEnabled());
        assertTrue(mServer.registrations.isEmpty());
    }

    @Test
    public void registerInOsaMode() {
        setOsaMode();
        BailBondsActivity activity = start();
        register(activity, "00000");
        // In OSA mode the message comes from the JSON answer but reads the same.
        assertEquals("Unknown registration code", ShadowToast.getTextOfLatestToast());

        register(activity, "67890");
        assertEquals("67890", mServer.registrations.values().iterator().next()[0]);
        assertNotNull(view(activity, R.id.empty));
    }

    @Test
    public void unregisterForgetsThePhone() {
        BailBondsActivity activity = start();
        register(activity, "12345");
        assertNotNull(BBUtils.getCaptiraInfo(mContext).getCheckIn());

        shadowOf(activity).clickMenuItem(R.id.unregister);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.bail_bonds_unregister_confirmation), shadowOf(dialog).getMessage());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        runTasks();

        assertTrue(mServer.registrations.isEmpty());
        // The cached CaptiraInfo is cleared along with the server registration.
        assertNull(BBUtils.getCaptiraInfo(mContext).getCheckIn());
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
        assertNotNull(view(activity, R.id.registration_code));
        // A fresh activity also opens on the register page, so unregistering is kept in the app's
        // saved state and not only on screen.
        assertNotNull(view(start(), R.id.registration_code));
    }

    @Test
    public void registerAndUnregisterAfterTheScreenIsRecreated() {
        ActivityController<BailBondsActivity> controller = Robolectric.buildActivity(BailBondsActivity.class).setup();
        // The register page here was restored by the fragment manager, not built in onCreate, yet
        // registering must still switch the new activity to the main page.
        register(controller.recreate().get(), "12345");
        assertNotNull(view(controller.get(), R.id.check_in_card));

        BailBondsActivity activity = controller.recreate().get();
        // Lets the restored main page finish loading before its menu is used.
        runTasks();
        shadowOf(activity).clickMenuItem(R.id.unregister);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        runTasks();
        assertNotNull(view(activity, R.id.registration_code));
    }
}
