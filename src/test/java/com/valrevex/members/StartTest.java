/*
 * Launches MainActivity from a deep link through AppHost and checks what reaches it: the link's
 * itemId and coordinateId query values arrive as intent extras with runMasterDownload set, the top
 * page is loaded into the WebView, and the push-permission dialog is showing.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: Splash hands on to MainActivity, which shows the top page and asks for push permission. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Compared with the WebView's last loaded URL as a whole string, so the query must match
	 * character for character.
	 */
	static final String TOP_PAGE = "https://points.example/t/7032/design/ap/template/top.html?app=1&t=b4007f39f33acdca";

	@Test
	public void splashHandsOnToTopPageAndAsksForPush() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("valrevexmembers://open?itemId=I7&coordinateId=C9"));
		MainActivity main = AppHost.launch(link);

		Intent handedOn = main.getIntent();
		assertEquals("I7", handedOn.getStringExtra("itemId"));
		assertEquals("C9", handedOn.getStringExtra("coordinateId"));
		assertTrue(handedOn.getBooleanExtra("runMasterDownload", false));
		assertEquals(TOP_PAGE, shadowOf(main.webView).getLastLoadedUrl());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog's OK text is looked for on the negative button, not the positive one.
		assertEquals(main.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
	}
}
