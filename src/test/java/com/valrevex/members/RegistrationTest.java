/*
 * Drives the regist JavaScript bridge of a launched MainActivity against BackendStandIn. Each test
 * then checks what the call leaves behind: member data and keys in brand_pref, the session cookie,
 * the URL the WebView loaded last, and the requests the backend logged. After every bridge call,
 * AppHost.settle runs the background work and its callbacks before anything is asserted. One test
 * stops the backend to force the error dialog. Another checks that site cookies come back through
 * createSession after the cookie store is wiped.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.valrevex.members.standin.BackendStandIn;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: the site's registration page registers the member through the regist bridge. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * Started before each test and stopped after it; its member records and request log are what
	 * the assertions read.
	 */
	private BackendStandIn standIn;
	private SharedPreferences brand;

	@Before
	public void setUp() throws Exception {
		standIn = BackendStandIn.start();
		// The preferences file where the app stores the member id, the AppKey pair, the session id
		// and the session expiry.
		brand = RuntimeEnvironment.getApplication().getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	private static RegistMember regist(MainActivity main) {
		// Fetches the object MainActivity registered on its WebView under the name regist, so
		// tests call the bridge the way page script does.
		return (RegistMember) shadowOf(main.webView).getJavascriptInterface("regist");
	}

	@Test
	public void insMemberRegistersLogsInAndTellsTheSite() throws Exception {
		MainActivity main = AppHost.launch(new Intent());
		// The prefecture goes into the JSON URL-encoded as UTF-8, and the assertions expect the
		// decoded text, so insMember decodes it before registering.
		regist(main).insMember("{\"prefName\":\"" + URLEncoder.encode("東京都", "UTF-8") + "\",\"push\":\"1\"}");
		AppHost.settle();

		// The new member id is read back from the preferences and used to look the member up in
		// the backend.
		String id = brand.getString("id", "");
		BackendStandIn.Member m = standIn.member(id);
		assertEquals("東京都", m.prefName);
		assertEquals("東京都", brand.getString("prefName", null));
		assertEquals(m.appKey1, brand.getString("appKey1", null));
		assertEquals(m.appKey2, brand.getString("appKey2", null));
		String session = brand.getString("JSESSIONID", null);
		// The session id kept in preferences must equal the JSESSIONID cookie set for the site's
		// myPoint path.
		assertTrue(CookieManager.getInstance().getCookie("https://members.example/myPoint").contains("JSESSIONID=" + session));
		// The site learns of the success through a javascript: URL that calls its success function
		// with the page to open next.
		assertEquals("javascript:java2JsRegistSuccess('https://members.example/myPoint/staticpage/staticPage"
				+ "?page=uWd5eceVm&app=1&t=APP_TOKEN_PLACEHOLDER');", shadowOf(main.webView).getLastLoadedUrl());
		// logged in: the session is kept from here
		assertTrue(MyApplication.getInstance().isLoggedIn());
		// Only the presence of the expiry is checked here; SessionJobTest checks its value.
		assertTrue(brand.contains("SESSION_EXPIRES"));
		// the registration listener fetches the keys again for the new member id
		assertTrue(standIn.requests.stream().anyMatch(r -> r.startsWith("GET s2api.point-service.jp/cpapi/getAppKey?")
				&& r.contains("netShopMemberId=" + id + "&")));
	}

	@Test
	public void unreachableServiceOffersRetryOfTheTopPage() {
		MainActivity main = AppHost.launch(new Intent());
		// Stopping the backend after launch makes the registration request fail, which produces
		// the error dialog below.
		standIn.stop();
		regist(main).insMember("{\"prefName\":\"Osaka\",\"push\":\"1\"}");
		AppHost.settle();

		// A failed registration stores no AppKey.
		assertNull(CommonUtilities.getAppKey(brand));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("通信エラーが発生しました。", shadowOf(dialog).getTitle());
		// Confirming the dialog loads the site's top page.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertEquals("https://loyalty-app.example/t/7032/design/ap/template/top.html?app=1&t=YOUR_CONTRACT_NUMBER",
				shadowOf(main.webView).getLastLoadedUrl());
	}

	@Test
	public void siteCookiesAreKeptAndRestoredBySession() {
		MainActivity main = AppHost.launch(new Intent());
		// setCookie takes a JSON object of cookie names and values and keeps them, so
		// removeAllCookie below empties only CookieManager.
		regist(main).setCookie("{\"SHOP_SESSION\":\"s-42\"}");
		CookieManager.getInstance().removeAllCookie();

		// createSession writes the kept cookies back, and they are expected under the loyalty-app
		// host.
		regist(main).createSession();

		assertTrue(CookieManager.getInstance().getCookie("https://loyalty-app.example").contains("SHOP_SESSION=s-42"));
	}
}
