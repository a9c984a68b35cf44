package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valrevex.members.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8 (device token): the push token goes to the member's record once the member is known, and only once. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTokenTest {

	private BackendStandIn standIn;

	@Before
	public void setUp() throws Exception {
		standIn = BackendStandIn.start();
		// push allowed on an earlier start
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("firstPushAsked", true).putBoolean("canReceivePush", true).commit();
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	private long updMemberRequests() {
		return standIn.requests.stream().filter(r -> r.startsWith("GET s2api.point-service.jp/cpapi/updMember?")).count();
	}

	@Test
	public void tokenIsSentWhenTheMemberIsKnownAndNotResentUnchanged() {
		String id = standIn.addMember("hanako@example.com", "hanako-pass");
		SharedPreferences brand = RuntimeEnvironment.getApplication().getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
		MainActivity main = AppHost.launch(new Intent());
		RegistMember regist = (RegistMember) shadowOf(main.webView).getJavascriptInterface("regist");

		// the site passes no usable member id: nothing is sent
		regist.updateMemberId("undefined");
		AppHost.settle();
		assertFalse(brand.getString("tokenId", "").isEmpty());
		assertEquals(0, updMemberRequests());

		regist.updateMemberId("m-" + id + "-x");
		AppHost.settle();
		assertEquals(id, brand.getString("id", ""));
		assertEquals(brand.getString("tokenId", null), standIn.member(id).deviceToken);
		assertTrue(brand.getBoolean("lastTokenUpdateSuccess", false));

		AppHost.launch(new Intent());
		AppHost.settle();
		assertEquals(1, updMemberRequests());
	}
}
