/*
 * Drives the sub browser end to end through Robolectric shadows. MainActivity's WebViewClient
 * keeps members' site URLs in its own view, passes mailto to a mail app, and starts
 * SubWebViewActivity for any other link, carrying the URL in the "IntentURLKey" extra. The test
 * builds that activity from the same intent and works its footer: the cancel and reload icon, back
 * and forward over history, the browser chooser, the tel confirmation and mail hand-off, and
 * closing by the back key or the close button. BackendStandIn is started before and stopped after
 * each test.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.valrevex.members.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 15: links that leave the members' site open in SubWebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class SubBrowserJobTest {

	/**
	 * SHOP is the outside page handed to the sub browser; SHOP_MAP is a second page pushed onto
	 * its history so back and forward have somewhere to go.
	 */
	static final String SHOP = "https://brand-portal.example/shops/tokyo";
	static final String SHOP_MAP = "https://brand-portal.example/shops/tokyo/map";

	private BackendStandIn standIn;

	@Before
	public void startBackend() throws Exception {
		standIn = BackendStandIn.start();
	}

	@After
	public void stopBackend() {
		standIn.stop();
	}

	@Test
	public void outsideLinkOpensInSubBrowser() {
		// Granted before the launch, so MainActivity starts with location already allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity main = AppHost.launch(new Intent());
		WebViewClient mainClient = shadowOf(main.webView).getWebViewClient();

		// 会員サイト内のリンクはそのまま MainActivity で開く
		assertFalse(mainClient.shouldOverrideUrlLoading(main.webView, "https://points.example/myPoint/mypage/viewMyPage?app=1"));
		assertFalse(mainClient.shouldOverrideUrlLoading(main.webView, "https://members.example/myPoint/staticpage/staticPage?page=uWd5eceVm&app=1"));
		// Neither site URL queued an activity; getNextStartedActivity removes what it returns, so
		// each later check sees only newer starts.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(mainClient.shouldOverrideUrlLoading(main.webView, "mailto:support@example.com"));
		assertEquals(Uri.parse("mailto:support@example.com"), shadowOf(main).getNextStartedActivity().getData());

		assertTrue(mainClient.shouldOverrideUrlLoading(main.webView, SHOP));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(SubWebViewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(SHOP, opened.getStringExtra("IntentURLKey"));

		// Registered before the sub activity is built so the chooser opened later lists exactly
		// this one app.
		installBrowser();
		SubWebViewActivity sub = Robolectric.buildActivity(SubWebViewActivity.class, opened).setup().get();
		WebView web = sub.findViewById(R.id.subWebView);
		WebViewClient client = shadowOf(web).getWebViewClient();
		ImageView left = sub.findViewById(R.id.footerLeft), right = sub.findViewById(R.id.footerRight);
		ImageView reload = sub.findViewById(R.id.footerReload);
		// setup() runs the activity through create, start and resume, by which time it has loaded
		// the URL from the extra.
		assertEquals(SHOP, shadowOf(web).getLastLoadedUrl());

		// 読み込み中は中止ボタン、戻る・進むは押せない
		assertEquals(R.drawable.footer_cancel, shadowOf(reload.getDrawable()).getCreatedFromResId());
		assertFalse(left.hasOnClickListeners() || right.hasOnClickListeners());
		// The shadow WebView fetches nothing, so history entries are pushed by hand and
		// onPageFinished is called to let the activity refresh its footer from them.
		shadowOf(web).pushEntryToHistory(SHOP);
		client.onPageFinished(web, SHOP);
		assertEquals(R.drawable.footer_reload, shadowOf(reload.getDrawable()).getCreatedFromResId());
		reload.performClick();
		// One reload is counted: the tap made after the icon switched from cancel to reload.
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// 次のページへ進んでから、戻る・進む・戻るキー
		shadowOf(web).pushEntryToHistory(SHOP_MAP);
		client.onPageFinished(web, SHOP_MAP);
		// With two history entries the back button has a listener; performClick returns true only
		// when one ran.
		assertTrue(left.performClick());
		client.onPageFinished(web, SHOP);
		assertTrue(right.performClick());
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		sub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Two goBack calls: one from the left footer button, one from the back key, both while
		// history still allowed going back, so the activity stays open.
		assertEquals(2, shadowOf(web).getGoBackInvocations());
		assertFalse(sub.isFinishing());

		// ブラウザアプリの一覧から選んで開く
		sub.findViewById(R.id.footerBrowser).performClick();
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Index 0 is the app installed above, listed under its label.
		assertEquals("Browser", list.getItems()[0].toString());
		list.clickOnItem(0);
		Intent browser = shadowOf(sub).getNextStartedActivity();
		// The chosen app is targeted by its explicit component, with the current page as data.
		assertEquals(new ComponentName("com.example.browser", "com.example.browser.Main"), browser.getComponent());
		assertEquals(Uri.parse(SHOP), browser.getData());

		// 電話は確認してから、メールはメールアプリで
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:0312345678"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("0312345678", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.settle();
		// Cancelling the confirmation starts nothing, even after pending work has run.
		assertNull(shadowOf(sub).getNextStartedActivity());
		client.shouldOverrideUrlLoading(web, "tel:0312345678");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		// Confirming starts an ACTION_CALL intent for the number.
		assertEquals(Intent.ACTION_CALL, shadowOf(sub).getNextStartedActivity().getAction());
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:shop@example.com"));
		assertEquals(Uri.parse("mailto:shop@example.com"), shadowOf(sub).getNextStartedActivity().getData());
		// with no mail app on the device the mail link is let go; neither view keeps passwords
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:shop@example.com"));
		assertTrue(mainClient.shouldOverrideUrlLoading(main.webView, "mailto:support@example.com"));
		assertFalse(web.getSettings().getSavePassword() || main.webView.getSettings().getSavePassword());

		// 履歴の先頭では戻るキーで閉じる。閉じるボタンも閉じる
		sub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(sub.isFinishing());
		// A second instance built from the same intent checks the close button on its own.
		SubWebViewActivity again = Robolectric.buildActivity(SubWebViewActivity.class, opened).setup().get();
		again.findViewById(R.id.footerClose).performClick();
		assertTrue(again.isFinishing());
	}

	/** http を開けるブラウザアプリを端末に入れる */
	private static void installBrowser() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.browser";
		info.activityInfo.name = "com.example.browser.Main";
		// nonLocalizedLabel supplies the "Browser" text the chooser shows.
		info.nonLocalizedLabel = "Browser";
		info.isDefault = true;
		// The entry answers an ACTION_VIEW intent on a bare http URI, the intent a query for
		// browsers is resolved against.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), info);
	}
}
