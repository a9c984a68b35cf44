/*
 * Calls the authentication bridge of a launched MainActivity the way the login page script does,
 * and checks three outcomes. First, mail and password store the AppKey pair and a session cookie
 * and load the purchase history page. Second, a login from a stored pair opens the page named by
 * the login page's accessPage. Third, a rejected password reports a message back to the form.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowDialog;

/** Job 4: the site's login form logs the member in through the authentication bridge. */
@RunWith(RobolectricTestRunner.class)
public class SiteLoginTest {

	/**
	 * Started before each test and stopped after it.
	 */
	private BackendStandIn standIn;
	private SharedPreferences brand;

	@Before
	public void setUp() throws Exception {
		standIn = BackendStandIn.start();
		brand = RuntimeEnvironment.getApplication().getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	private static MainActivity.Authentication authentication(MainActivity main) {
		// The object MainActivity registered on its WebView under the name authentication.
		return (MainActivity.Authentication) shadowOf(main.webView).getJavascriptInterface("authentication");
	}

	@Test
	public void mailAndPasswordLogInAndShowPurchaseHistory() {
		BackendStandIn.Member m = standIn.member(standIn.addMember("hanako@example.com", "hanako-pass"));
		MainActivity main = AppHost.launch(new Intent());

		// Mail and password go to the backend login; settle lets the request and its callbacks
		// finish.
		authentication(main).login("hanako@example.com", "hanako-pass");
		AppHost.settle();

		assertEquals(m.appKey1, brand.getString("appKey1", null));
		assertEquals(m.appKey2, brand.getString("appKey2", null));
		// Only that a session cookie is set is checked, not its value.
		assertTrue(CookieManager.getInstance().getCookie("https://points.example/myPoint").contains("JSESSIONID="));
		// The expected page is the one AutoLoginTest defines.
		assertEquals(AutoLoginTest.HISTORY_PAGE, shadowOf(main.webView).getLastLoadedUrl());
	}

	@Test
	public void storedPairLogsInToThePageTheSiteAsksFor() {
		BackendStandIn.Member m = standIn.member(standIn.addMember("hanako@example.com", "hanako-pass"));
		MainActivity main = AppHost.launch(new Intent());
		// with no stored pair the call leaves no spinner behind
		authentication(main).login();
		// A dialog was shown and must already be closed when no pair is stored.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The pair is stored directly before the login page loads, as an earlier login would have
		// stored it.
		brand.edit().putString("appKey1", m.appKey1).putString("appKey2", m.appKey2).commit();
		// accessPage=HOME on the loaded page chooses the page opened after login, here the my-page
		// view.
		main.webView.loadUrl("https://points.example/t/7032/design/ap/template/login.html?accessPage=HOME");

		authentication(main).login();
		AppHost.settle();

		assertEquals("https://points.example/myPoint/mypage/viewMyPage?app=1&t=b4007f39f33acdca",
				shadowOf(main.webView).getLastLoadedUrl());
	}

	@Test
	public void wrongPasswordIsReportedToTheForm() {
		standIn.addMember("hanako@example.com", "hanako-pass");
		MainActivity main = AppHost.launch(new Intent());

		authentication(main).login("hanako@example.com", "hanako-typo");
		AppHost.settle();

		// A rejected password stores no AppKey.
		assertNull(CommonUtilities.getAppKey(brand));
		// The error text goes to the form's onFailure through a javascript: URL.
		assertEquals("javascript:loginForm.onFailure('\u5165\u529b\u3055\u308c\u305f\u30ed\u30b0\u30a4\u30f3\u60c5\u5831\u306b\u8aa4\u308a\u304c\u3042\u308a\u307e\u3059\u3002')",
				shadowOf(main.webView).getLastLoadedUrl());
	}
}
