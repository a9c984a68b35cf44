/*
 * Checks how RegionNotificationContent turns a control id and an action id into an action type, a
 * page URL and the texts it shows. Every case is built through action, so shop 12, member 56 and
 * the fixed position feed each expected URL. An action id of 0 gives the list page, and 7 or 9
 * give the detail page for that id.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valrevex.members.RegionNotificationContent.ActionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a shop or beacon action (control 1 news, 2 coupon) shows and opens. */
@RunWith(RobolectricTestRunner.class)
public class RegionNotificationContentRulesTest {

	/**
	 * Start of every expected page URL; each assertion appends the page path and query to it.
	 */
	private static final String SITE = "https://loyalty-app.example/myPoint/";

	/**
	 * Fixes every argument except the two ids. 12 shows up as shopId, 56 as memberId, and
	 * 35.5/139.25 as latitude/longitude in the coupon URLs. The constructor takes actionId before
	 * controlId, the reverse of this helper's own parameter order.
	 */
	private static RegionNotificationContent action(int controlId, int actionId) {
		return new RegionNotificationContent(12, 34, 56, actionId, controlId, 35.5, 139.25);
	}

	@Test
	public void newsActionsOpenTheNewsPages() {
		RegionNotificationContent list = action(1, 0);
		assertEquals(ActionType.NewsList, list.getActionType());
		assertEquals(SITE + "news/viewNewsList?memberId=56&t=YOUR_CONTRACT_NUMBER", list.getActionUrl());
		RegionNotificationContent detail = action(1, 7);
		assertEquals(ActionType.NewsDetail, detail.getActionType());
		assertEquals(SITE + "news/viewNewsDetail?newsId=7&memberId=56&t=YOUR_CONTRACT_NUMBER", detail.getActionUrl());
		assertEquals("お知らせがあります。", detail.getStatusMessage());
		// The dialog message is the status message, then a newline, then a confirm question.
		assertEquals("お知らせがあります。\nお知らせを確認しますか？", list.getDialogMessage());
	}

	@Test
	public void couponActionsOpenTheCouponPagesAtTheShop() {
		RegionNotificationContent list = action(2, 0);
		assertEquals(ActionType.CouponList, list.getActionType());
		// Unlike news URLs, coupon URLs carry the shop id and the position as well as the member
		// id.
		assertEquals(SITE + "couponList/viewCouponList?shopId=12&memberId=56&latitude=35.5&longitude=139.25"
				+ "&t=YOUR_CONTRACT_NUMBER", list.getActionUrl());
		RegionNotificationContent detail = action(2, 9);
		assertEquals(ActionType.CouponDetail, detail.getActionType());
		assertEquals(SITE + "couponDetail/viewCouponDetail?shopId=12&memberId=56&eventId=9&latitude=35.5"
				+ "&longitude=139.25&t=YOUR_CONTRACT_NUMBER", detail.getActionUrl());
		assertEquals("クーポンがあります。", list.getStatusMessage());
		assertEquals("クーポンがあります。\nクーポンを確認しますか？", detail.getDialogMessage());
	}

	@Test
	public void otherControlsHaveNoContent() {
		RegionNotificationContent visitPoint = action(3, 1);
		// Control 3 has neither page nor message, so both getters must throw a RuntimeException;
		// fail is reached only if one of them returns.
		try {
			visitPoint.getActionUrl();
			fail("control 3 opens no page");
		} catch (RuntimeException expected) {
		}
		try {
			visitPoint.getDialogMessage();
			fail("control 3 has no message");
		} catch (RuntimeException expected) {
		}
	}
}
