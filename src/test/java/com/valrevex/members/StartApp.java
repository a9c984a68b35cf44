package com.valrevex.members;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.valrevex.members.standin.BackendStandIn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start (not part of the test run): launches the launcher activity Splash under
 * Robolectric (the host) with the backend stand-in running on stubs/standin-data.json, lets the
 * splash delay pass and prints what the screen then holds. With -Dstart.member=AppID the member's
 * AppKey pair is stored first, as on a device where that member logged in before.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendStandIn server = BackendStandIn.start();
		try {
			server.loadData(new File("stubs/standin-data.json"));
			// Empty by default, so no key pair is stored and the app starts as for a member who
			// never logged in.
			String memberId = System.getProperty("start.member", "");
			if (!memberId.isEmpty()) {
				BackendStandIn.Member member = server.member(memberId);
				// The pair is stored before launch, so start-up already finds it in brand_pref.
				CommonUtilities.setAppKey(RuntimeEnvironment.getApplication()
						.getSharedPreferences("brand_pref", Context.MODE_PRIVATE), new AppKey(member.appKey1, member.appKey2));
			}
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			// The launcher intent goes through Splash, and launch returns the MainActivity it
			// leads to.
			MainActivity main = AppHost.launch(launcher);
			AppHost.settle();

			System.out.println("Resumed activity: " + main.getClass().getName());
			System.out.println("WebView URL: " + shadowOf(main.webView).getLastLoadedUrl());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// getLatestAlertDialog can return a dialog already dismissed, so only one still
			// showing is printed.
			if (dialog != null && dialog.isShowing()) {
				ShadowAlertDialog shown = shadowOf(dialog);
				System.out.println("Dialog: " + shown.getTitle() + " / " + shown.getMessage());
			}
		} finally {
			// Stops the backend even when loading the data or the launch throws.
			server.stop();
		}
	}
}
