/*
 * Checks how MainActivity logs a member in at start-up, against a BackendStandIn that is started
 * fresh for each test and stopped after it. Each test seeds the "brand_pref" SharedPreferences
 * with what a returning member would have stored: app keys, a member id, or both. It then launches
 * MainActivity and settles it. Finally it reads the WebView's last loaded URL, its cookies, the
 * stored preferences and any dialogs. The three cases are: keys already stored, an id whose keys
 * must be fetched first, and an account the members' site has marked unusable.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.valrevex.members.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 2: a stored member logs in at start and sees the purchase history. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

	/**
	 * The URL expected after a successful automatic login. It is compared as an exact string, so
	 * the whole query must match.
	 */
	static final String HISTORY_PAGE = "https://points.example/myPoint/purchaseHis/viewPurchaseHisList?t=b4007f39f33acdca";
	/**
	 * The URL expected once an unavailable account has been logged out.
	 */
	static final String AGREEMENT_PAGE = "https://points.example/t/7032/design/ap/template/agreement.html?app=1&t=b4007f39f33acdca";

	private BackendStandIn standIn;
	private SharedPreferences brand;

	@Before
	public void setUp() throws Exception {
		standIn = BackendStandIn.start();
		// The tests write to this preference file with commit, so the values are on disk before
		// MainActivity is launched.
		brand = RuntimeEnvironment.getApplication().getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	@Test
	public void storedKeysLogInAndShowPurchaseHistory() {
		// addMember returns the new member's id and member(id) gives its record. The record's app
		// keys are copied into preferences as if an earlier login had saved them.
		BackendStandIn.Member m = standIn.member(standIn.addMember("hanako@example.com", "pw"));
		brand.edit().putString("appKey1", m.appKey1).putString("appKey2", m.appKey2).commit();

		MainActivity main = AppHost.launch(new Intent());
		AppHost.settle();

		assertEquals(HISTORY_PAGE, shadowOf(main.webView).getLastLoadedUrl());
		// The JSESSIONID cookie shows that a session was opened for the points site, not only that
		// the page was requested.
		assertTrue(CookieManager.getInstance().getCookie("https://points.example/myPoint").contains("JSESSIONID="));
	}

	@Test
	public void memberIdWithoutKeysFetchesKeysFirst() {
		// keys that can't be fetched leave no spinner over the app
		brand.edit().putString("id", "99999").commit();
		// An id with no matching member, so the key fetch fails. The assertion then checks that no
		// progress dialog is left showing.
		AppHost.launch(new Intent());
		AppHost.settle();
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));

		BackendStandIn.Member m = standIn.member(standIn.addMember("hanako@example.com", "pw"));
		// Only the id is stored, with no keys. After launch the keys must have been fetched and
		// written back to brand_pref.
		brand.edit().putString("id", m.id).commit();

		MainActivity main = AppHost.launch(new Intent());
		AppHost.settle();

		assertEquals(m.appKey1, brand.getString("appKey1", null));
		assertEquals(m.appKey2, brand.getString("appKey2", null));
		assertEquals(HISTORY_PAGE, shadowOf(main.webView).getLastLoadedUrl());
	}

	@Test
	public void unavailableAccountIsLoggedOutToAgreementPage() {
		String id = standIn.addMember("taro@example.com", "pw");
		// the members' site leaves this lasting cookie in the WebView for an account that can no longer be used
		CookieManager.getInstance().setCookie("https://members.example/myPoint", "ACCOUNT_AVAILABLE=0; Expires=Fri, 31 Dec 2100 23:59:59 GMT");
		// The cookie is set on members.example while the expected pages are on points.example. The
		// account check must still find it and log the member out.
		BackendStandIn.Member m = standIn.member(id);
		brand.edit().putString("id", id).putString("appKey1", m.appKey1).putString("appKey2", m.appKey2).commit();

		MainActivity main = AppHost.launch(new Intent());
		AppHost.settle();

		assertEquals(AGREEMENT_PAGE, shadowOf(main.webView).getLastLoadedUrl());
		// Logout clears the stored app key (to null) and the net shop member id (to an empty
		// string), as well as changing the page.
		assertNull(CommonUtilities.getAppKey(brand));
		assertEquals("", CommonUtilities.getNetShopMemberId(brand));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("このアカウントはご利用いただけなくなりました。", shadowOf(dialog).getMessage());
		// the account check logs the cookies' names, never their values
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogoutService")) {
			// Each LogoutService log line is checked for '=', which any name=value pair would
			// contain.
			assertFalse(item.msg, item.msg.contains("="));
		}
	}
}
