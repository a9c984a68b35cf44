/*
 * Exercises the JavaScript bridges that MainActivity exposes on its WebView, calling them as the
 * site would, and tests how the back key is handled. One MainActivity is launched against a fresh
 * BackendStandIn for each test. The back key has two outcomes. It may pass navigation to the page
 * by loading a javascript: URL. On entry pages it instead opens a confirm dialog whose positive
 * button finishes the activity. back(String) and confirmFinish(int) capture these two outcomes.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.valrevex.members.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 16: the site's small bridges and the back key on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BridgesJobTest {

	private BackendStandIn standIn;
	private MainActivity main;

	@Before
	public void startApp() throws Exception {
		standIn = BackendStandIn.start();
		main = AppHost.launch(new Intent());
		AppHost.settle();
	}

	@After
	public void stopBackend() {
		standIn.stop();
	}

	@Test
	public void smallBridgesDoTheirWork() throws Exception {
		MainActivity.Brightness brightness = (MainActivity.Brightness) js("brightness");
		brightness.maximize();
		AppHost.settle();
		// 1.0 is full brightness.
		assertEquals(1.0f, main.getWindow().getAttributes().screenBrightness, 0f);
		brightness.initialize();
		AppHost.settle();
		// -1 is BRIGHTNESS_OVERRIDE_NONE, which hands brightness back to the system setting.
		assertEquals(-1.0f, main.getWindow().getAttributes().screenBrightness, 0f);

		int toasts = ShadowToast.shownToastCount();
		((MainActivity.Clipboard) js("clipboard")).copy("https://points.example/myPoint/item?id=7");
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("https://points.example/myPoint/item?id=7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Copying also shows exactly one toast, counted against the total taken before the copy.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		MainActivity.Message message = (MainActivity.Message) js("message");
		message.toast("保存しました");
		assertEquals("保存しました", ShadowToast.getTextOfLatestToast());
		message.dialog("ポイントが付きました");
		assertEquals("ポイントが付きました", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		assertEquals("1.0.0", ((MainActivity.Package) js("package")).versionName());

		// The bridge method is called by name through reflection. The market URI is built from the
		// package name it is given.
		call("startMarket", "appname", String.class, "com.example.shop");
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.example.shop"), market.getData());

		// マイページの戻る: 戻れるなら前のページへ、戻れなければ終了の確認
		call("backViewMyPage", "onGoBackViewMyPage", boolean.class, true);
		AppHost.settle();
		// true (the page can go back) makes the app load window.goBack() into the page instead of
		// asking to finish.
		assertEquals("javascript:window.goBack()", shadowOf(main.webView).getLastLoadedUrl());
		// false opens the finish confirmation, and its positive button finishes the activity.
		call("backViewMyPage", "onGoBackViewMyPage", boolean.class, false);
		confirmFinish(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backKeyConfirmsFinishOnlyOnEntryPages() {
		// 入口でないページでは戻るだけ
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Item pages get window.goBack() and the my page gets goBackViewMyPage(). Neither opens a
		// dialog, which is why the latest dialog must be unchanged.
		assertEquals("javascript:window.goBack()", back("https://points.example/myPoint/itemDetail/viewItemDetail?t=b4007f39f33acdca&itemId=I7"));
		assertEquals("javascript:goBackViewMyPage();", back("https://points.example/myPoint/mypage/viewMyPage?app=1&t=b4007f39f33acdca"));
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		// The top page, the agreement page and the purchase history are entry pages, and each
		// opens the confirmation. The negative button keeps the app running.
		back(StartTest.TOP_PAGE);
		confirmFinish(DialogInterface.BUTTON_NEGATIVE);
		back("https://points.example/t/7032/design/ap/template/agreement.html?app=1&t=b4007f39f33acdca");
		confirmFinish(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		back("https://points.example/myPoint/purchaseHis/viewPurchaseHisList?t=b4007f39f33acdca");
		confirmFinish(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	/** ページを表示した状態で戻るキーを押し、WebView に最後に読み込まれた URL を返す */
	private String back(String page) {
		// Loading the page first makes it the WebView's current page when the key is pressed.
		main.webView.loadUrl(page);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.settle();
		// If the key only opened a dialog, this still returns the page loaded above.
		return shadowOf(main.webView).getLastLoadedUrl();
	}

	private void confirmFinish(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The title tells the finish confirmation apart from other alert dialogs.
		assertEquals(main.getString(R.string.confirm), shadowOf(dialog).getTitle());
		dialog.getButton(button).performClick();
		AppHost.settle();
	}

	private Object js(String name) {
		// Each interface is looked up on the shadow WebView by the name the site uses for it.
		return shadowOf(main.webView).getJavascriptInterface(name);
	}

	/** サイトの JavaScript と同じく、インターフェイスのメソッドを名前で呼ぶ */
	private <T> void call(String name, String method, Class<T> type, T value) {
		// ClassParameter passes the declared parameter type, so a method taking a primitive
		// boolean is still found.
		ReflectionHelpers.callInstanceMethod(js(name), method, ClassParameter.from(type, value));
	}
}
