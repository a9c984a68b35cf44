/*
 * Checks which store versions bring up the update notice on both start paths: a start where push
 * was asked before, and a first start where the push dialog's positive button leads into the
 * check. Each case sets the backend's store version and required OS, writes firstPushAsked, clears
 * recorded dialogs, launches and lets pending work finish, then counts as the notice only a
 * showing dialog whose positive button reads "PlayStore".
 */
package com.valrevex.members;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.valrevex.members.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The store-version check (device OS here: Android 15) run by MainActivity's start once push was
 * asked before, and by the push dialog's buttons on the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckRulesTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private BackendStandIn standIn;

	@Before
	public void startBackend() throws Exception {
		standIn = BackendStandIn.start();
	}

	@After
	public void stopBackend() {
		standIn.stop();
	}

	/** Starts the app (the manifest's 1.0.0) with the given store version; returns the notice if one shows. */
	private AlertDialog start(boolean firstStart, String store, String requiredOs) {
		standIn.setAppVersion(app.getPackageName(), store, requiredOs);
		// The stored flag is the inverse of firstStart; commit() writes at once, so the flag is in
		// place before the launch reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstPushAsked", !firstStart).commit();
		// Dropping earlier cases' dialogs means the latest dialog can only come from this launch.
		ShadowAlertDialog.reset();
		AppHost.launch(new Intent(Intent.ACTION_MAIN));
		if (firstStart) {
			// On a first start the latest dialog is the push dialog, and its positive button is
			// what runs the check.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		AppHost.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null, dismissed or other dialog, such as a push dialog left open, yields null.
		boolean notice = dialog != null && dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null
				&& "PlayStore".contentEquals(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		return notice ? dialog : null;
	}

	@Test
	public void startNoticesOnlyANewerStoreVersionForThisOs() {
		// Against the installed 1.0.0: "1.0.10" is newer and shows the notice; "1.0.0" is equal;
		// "1.0" counts as equal too; "1.1" is newer but needs OS 16, above the device's 15, so it
		// is not offered.
		assertTrue(start(false, "1.0.10", "4.4") != null);
		assertFalse(start(false, "1.0.0", "4.4") != null);
		assertFalse(start(false, "1.0", "4.4") != null);
		assertFalse(start(false, "1.1", "16") != null);
	}

	@Test
	public void pushDialogNoticesOnlyANewerStoreVersionForThisOs() {
		assertTrue(start(true, "1.0.10", "4.4") != null);
		assertFalse(start(true, "1.0.0", "4.4") != null);
		assertFalse(start(true, "1.0", "4.4") != null);
		assertFalse(start(true, "1.1", "16") != null);
	}
}
