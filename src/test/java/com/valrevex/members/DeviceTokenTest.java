/*
 * Checks when the push token is sent to the member's record with an updMember request, counted
 * from BackendStandIn's request log. Push permission is marked as already granted in the default
 * preferences before each test. The regist bridge's updateMemberId sets the member id that
 * triggers a send. A second launch with nothing changed must add no request. The retry test shows
 * that a failed token send waiting to retry does not block a coupon upload. It then wakes the
 * waiting thread so its retry can finish.
 */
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

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
		// Only GET requests to the updMember path are counted; any other traffic in the log is
		// ignored.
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
		// The token itself is already stored; only the member id is missing.
		assertFalse(brand.getString("tokenId", "").isEmpty());
		assertEquals(0, updMemberRequests());

		// The id is taken out of the text around it, so brand_pref ends up holding just the bare
		// id.
		regist.updateMemberId("m-" + id + "-x");
		AppHost.settle();
		assertEquals(id, brand.getString("id", ""));
		assertEquals(brand.getString("tokenId", null), standIn.member(id).deviceToken);
		assertTrue(brand.getBoolean("lastTokenUpdateSuccess", false));

		AppHost.launch(new Intent());
		AppHost.settle();
		// Still one request after a relaunch, so the unchanged token was not sent again.
		assertEquals(1, updMemberRequests());
	}

	@Test
	public void aSendWaitingToRetryHoldsUpNoOtherTask() throws Exception {
		String member = standIn.addMember("hanako@example.com", "hanako-pass");
		// a member id the service does not know yet: the send fails and waits five minutes to retry
		String unknown = String.valueOf(Integer.parseInt(member) + 1);
		SharedPreferences brand = RuntimeEnvironment.getApplication().getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
		brand.edit().putString("id", unknown).commit();
		try {
			MainActivity main = AppHost.launch(new Intent());
			MainActivity.Coupon coupon = (MainActivity.Coupon) shadowOf(main.webView).getJavascriptInterface("coupon");
			coupon.saveCouponInfo("31", "7", "0", "2", member);
			coupon.useCoupon("31", "7", member);
			long deadline = System.currentTimeMillis() + 10000;
			// Polls for up to ten seconds, idling the main looper, until the coupon use reaches
			// the server while the token send is still waiting.
			while (standIn.couponUseCount(member, "31", "7") == 0 && System.currentTimeMillis() < deadline) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			assertEquals(1, standIn.couponUseCount(member, "31", "7"));
		} finally {
			// the member now exists: the waiting send is woken and its retry goes through
			standIn.addMember("taro@example.com", "taro-pass");
			// Interrupting every thread inside SendDeviceTokenAsyncTask.retry cuts its wait short.
			// This repeats until a second updMember request (the retry) appears or ten seconds
			// pass.
			for (long end = System.currentTimeMillis() + 10000; updMemberRequests() < 2 && System.currentTimeMillis() < end; ) {
				Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.toString(t.getStackTrace())
						.contains("SendDeviceTokenAsyncTask.retry")).forEach(Thread::interrupt);
				Thread.sleep(50);
			}
			AppHost.settle();
		}
		// The retry stored the token on the member that the id now matches.
		assertEquals(brand.getString("tokenId", null), standIn.member(unknown).deviceToken);
	}
}
