/*
 * Follows the update notice across several launches with push already asked, so each start goes
 * straight to the version check. The notice's positive button opens the store page for the
 * package. Closing it with the negative button while the checkbox is ticked stops that same
 * version from being offered again, while a newer store version brings a new notice. A version
 * that needs a newer Android shows nothing and leaves "latestVersion" unset.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.valrevex.members.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 14: at start the app compares its version with the store page and tells of a newer one. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

	private BackendStandIn standIn;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		standIn = BackendStandIn.start();
		// push permission asked on an earlier start, so the start checks the version; the manifest says 1.0.0
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstPushAsked", true).commit();
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	/**
	 * The shadow keeps the newest dialog ever shown, so after a launch that shows nothing this
	 * returns the previous dialog; the assertSame and assertNotSame checks below rest on that.
	 */
	private static AlertDialog startAndGetLatestDialog() {
		AppHost.launch(new Intent());
		AppHost.settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerStoreVersionIsToldUntilClosedWithTheBoxTicked() {
		standIn.setAppVersion(app.getPackageName(), "1.2.0", "5.0");

		AlertDialog notice = startAndGetLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals("\u304a\u77e5\u3089\u305b", shadowOf(notice).getTitle());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click's posted work so the store intent is queued on the application before it
		// is read.
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=com.valrevex.members", store.getDataString());

		// not closed yet: told again at the next start; closing with the box ticked stops it for 1.2.0
		AlertDialog again = startAndGetLatestDialog();
		// A different instance means the notice really showed again; the box already arrives
		// ticked.
		assertNotSame(notice, again);
		assertTrue(((CheckBox) again.findViewById(R.id.checkbox)).isChecked());
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// No new dialog after the ticked close, so the latest one is still the closed notice.
		assertSame(again, startAndGetLatestDialog());

		standIn.setAppVersion(app.getPackageName(), "1.3.0", "5.0");
		// 1.3.0 differs from the declined 1.2.0, so a new notice appears.
		assertNotSame(again, startAndGetLatestDialog());
	}

	@Test
	public void versionNeedingANewerAndroidIsNotOffered() {
		standIn.setAppVersion(app.getPackageName(), "1.2.0", "99.0");

		assertNull(startAndGetLatestDialog());
		// Nothing is stored when the version is skipped for the OS.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("latestVersion"));
	}
}
