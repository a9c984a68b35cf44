/*
 * Calls MainActivity's withdrawInterface bridge directly, confirms the dialog, and checks the
 * outcome with BackendStandIn acting as the server. Each test seeds brand_pref with the member's
 * appKey1 and appKey2, then sets an "id". A matching id withdraws the member, shows a completion
 * message, loads the agreement page and clears the stored app key and shop member id. An unknown
 * id leaves the member in place, shows a failure message, stays on the history page and keeps the
 * app key.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valrevex.members.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: the site's withdrawal page ends the membership through withdrawInterface. */
@RunWith(RobolectricTestRunner.class)
public class WithdrawalTest {

	private BackendStandIn standIn;
	private SharedPreferences brand;
	private BackendStandIn.Member member;

	@Before
	public void setUp() throws Exception {
		standIn = BackendStandIn.start();
		brand = RuntimeEnvironment.getApplication().getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
		// addMember returns the new member's id; the record fetched with it supplies the keys
		// copied into preferences.
		member = standIn.member(standIn.addMember("hanako@example.com", "hanako-pass"));
		brand.edit().putString("appKey1", member.appKey1).putString("appKey2", member.appKey2).commit();
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	/** Starts logged in, asks to withdraw and confirms; returns the dialog that tells the result. */
	private AlertDialog withdrawConfirmed(MainActivity main) {
		MainActivity.WithdrawInterface withdraw =
				(MainActivity.WithdrawInterface) shadowOf(main.webView).getJavascriptInterface("withdrawInterface");
		// Passes reason code 2 and text with an HTML line break, the way a page script would call
		// the bridge.
		withdraw.invokeWithdraw(2, "引っ越し<br />のため");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation must be the latest dialog here; its title is compared by escape
		// sequence.
		assertEquals("\u9000\u4f1a", shadowOf(confirm).getTitle());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the withdrawal request and its reply finish before the result dialog is read.
		AppHost.settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void confirmedWithdrawalEndsMembershipAndLogsOut() {
		// The id matches the member created in setUp, so the backend accepts the withdrawal.
		brand.edit().putString("id", member.id).commit();
		MainActivity main = AppHost.launch(new Intent());
		AppHost.settle();

		AlertDialog result = withdrawConfirmed(main);

		assertTrue(standIn.member(member.id).withdrawn);
		assertEquals("\u9000\u4f1a\u51e6\u7406\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f", shadowOf(result).getMessage());
		assertEquals(AutoLoginTest.AGREEMENT_PAGE, shadowOf(main.webView).getLastLoadedUrl());
		assertNull(CommonUtilities.getAppKey(brand));
		// After logout the shop member id reads back as an empty string, not null.
		assertEquals("", CommonUtilities.getNetShopMemberId(brand));
	}

	@Test
	public void unknownMemberIdFailsAndKeepsTheMemberLoggedIn() {
		// "99999" matches no member, while the app keys stay those of the real member.
		brand.edit().putString("id", "99999").commit();
		MainActivity main = AppHost.launch(new Intent());
		AppHost.settle();

		AlertDialog result = withdrawConfirmed(main);

		assertFalse(standIn.member(member.id).withdrawn);
		assertEquals("\u9000\u4f1a\u51e6\u7406\u304c\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u901a\u4fe1\u74b0\u5883\u3092\u78ba\u8a8d\u306e\u4e0a\u3001\u518d\u5ea6\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002", shadowOf(result).getMessage());
		// The page stays the one loaded at start; a failure triggers no reload to the agreement
		// page.
		assertEquals(AutoLoginTest.HISTORY_PAGE, shadowOf(main.webView).getLastLoadedUrl());
		assertNotNull(CommonUtilities.getAppKey(brand));
	}
}
