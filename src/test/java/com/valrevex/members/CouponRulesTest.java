/*
 * Checks that CouponUtils keeps coupons in coupon.json, keyed by event id and shop id. Each change
 * made through one instance is verified by building a new CouponUtils, which reads the file again.
 * This proves the file is written, not only the in-memory list. Deleting the last coupon, or all
 * of them, removes the file.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CouponUtils: coupon.json follows the list, one coupon per event and shop, deletes. */
@RunWith(RobolectricTestRunner.class)
public class CouponRulesTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** What a later CouponUtils (e.g. CouponStackAsyncTask on resume) reads back from the file. */
	private CouponUtils reread() {
		return new CouponUtils(app);
	}

	@Test
	public void fileFollowsTheListAndDuplicatesAreRefused() {
		CouponUtils coupons = new CouponUtils(app);
		assertEquals(0, coupons.getSize());
		assertTrue(coupons.addCoupon("E1", "S1", "M1", 0, 3));
		assertTrue(coupons.addCoupon("E1", "S2", "M1", 1, 5));
		// Same event and shop as the first coupon, so it is refused even with different counts.
		// The first coupon keeps used 0 and max 3.
		assertFalse(coupons.addCoupon("E1", "S1", "M1", 2, 9));
		// updateCoupon sets the used count. An event and shop pair that was never added returns
		// false.
		assertTrue(coupons.updateCoupon("E1", "S2", 4));
		assertFalse(coupons.updateCoupon("E9", "S1", 1));

		CouponUtils stored = reread();
		assertEquals(2, stored.getSize());
		CouponInfo first = stored.searchCoupon("E1", "S1");
		assertEquals("M1", first.mMemberId);
		assertEquals(0, first.mUsedCount);
		assertEquals(3, first.mMaxCount);
		assertEquals(4, stored.searchCoupon("E1", "S2").mUsedCount);
		assertEquals(5, stored.searchCoupon("E1", "S2").mMaxCount);
		assertNull(stored.searchCoupon("E1", "S3"));
	}

	@Test
	public void deleteOneThenTheLastThenAll() {
		CouponUtils coupons = new CouponUtils(app);
		coupons.addCoupon("E1", "S1", "M1", 0, 3);
		coupons.addCoupon("E2", "S1", "M1", 0, 3);

		assertTrue(coupons.deleteCoupon("E1", "S1"));
		assertEquals(1, reread().getSize());
		assertEquals("E2", reread().getCouponInfo(0).mEventId);

		assertTrue(coupons.deleteCoupon("E2", "S1"));
		assertEquals(0, coupons.getSize());
		// Deleting the last coupon removes the file rather than writing an empty list.
		assertFalse(app.getFileStreamPath("coupon.json").exists());

		coupons.addCoupon("E3", "S1", "M1", 0, 3);
		coupons.addCoupon("E4", "S2", "M1", 0, 3);
		coupons.deleteAll();
		assertEquals(0, coupons.getSize());
		assertEquals(0, reread().getSize());
		assertFalse(app.getFileStreamPath("coupon.json").exists());
		// Adding a coupon after deleteAll creates the file again.
		assertTrue(coupons.addCoupon("E3", "S1", "M1", 0, 3));
		assertEquals(1, reread().getSize());
	}
}
