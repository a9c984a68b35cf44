package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valrevex.members.standin.BackendStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: coupons the site shows are kept in coupon.json and their use is sent to the service. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

	private BackendStandIn standIn;
	private String memberId;
	private File couponFile;

	@Before
	public void setUp() throws Exception {
		standIn = BackendStandIn.start();
		memberId = standIn.addMember("hanako@example.com", "hanako-pass");
		couponFile = RuntimeEnvironment.getApplication().getFileStreamPath("coupon.json");
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	private static MainActivity.Coupon coupon(MainActivity main) {
		return (MainActivity.Coupon) shadowOf(main.webView).getJavascriptInterface("coupon");
	}

	@Test
	public void usedCouponIsSentAndStoredOnesGoUpOnResume() {
		MainActivity.Coupon coupon = coupon(AppHost.launch(new Intent()));
		// Arguments are event, shop, used count, maximum and member; 0 means it was stored.
		assertEquals(0, coupon.saveCouponInfo("31", "7", "1", "2", memberId));
		assertTrue(couponFile.exists());

		// The used count was 1 and the maximum 2, so this use reaches the limit and returns 1. The
		// service then counts 2, and the coupon leaves the file.
		assertEquals(1, coupon.useCoupon("31", "7", memberId)); // the second of two uses reaches the limit
		AppHost.settle();
		assertEquals(2, standIn.couponUseCount(memberId, "31", "7"));
		assertFalse(couponFile.exists());

		// a coupon kept locally goes up when the app next resumes
		assertEquals(0, coupon.saveCouponInfo("32", "7", "1", "5", memberId));
		// Launching again resumes the app, and the stored used count of 1 is what reaches the
		// service.
		AppHost.launch(new Intent());
		AppHost.settle();
		assertEquals(1, standIn.couponUseCount(memberId, "32", "7"));
		assertFalse(couponFile.exists());
	}

	@Test
	public void badCouponInputIsRefusedAndRefusedUseIsKeptWithItsCount() throws Exception {
		MainActivity.Coupon coupon = coupon(AppHost.launch(new Intent()));

		// An empty shop id or a non-numeric count returns -1 and writes nothing.
		assertEquals(-1, coupon.saveCouponInfo("31", "", "0", "2", memberId));
		assertEquals(-1, coupon.saveCouponInfo("31", "7", "one", "2", memberId));
		// Using a coupon that was never saved returns -1.
		assertEquals(-1, coupon.useCoupon("31", "7", memberId));
		assertFalse(couponFile.exists());

		// a member the service does not know: the use is refused and kept locally with its new count
		assertEquals(0, coupon.saveCouponInfo("33", "7", "0", "3", "99999"));
		// 1 of 3 is below the limit, so 0 is returned.
		assertEquals(0, coupon.useCoupon("33", "7", "99999"));
		AppHost.settle();
		JSONObject kept = new JSONObject(new String(Files.readAllBytes(couponFile.toPath()), StandardCharsets.UTF_8))
				.getJSONArray("items").getJSONObject(0);
		assertEquals("33", kept.getString("EVENT_ID"));
		// The saved 0 plus the refused use gives 1.
		assertEquals(1, kept.getInt("COUPON_COUNT"));
	}
}
