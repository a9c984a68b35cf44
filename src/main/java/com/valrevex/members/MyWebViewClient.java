/*
 * Decides where each link in the member-site WebView goes. tel links ask before dialing, mailto
 * links go to a mail app, http(s) links to hosts outside SITE_HOSTS open in SubWebViewActivity,
 * and everything else loads in place. After each page finishes, the client caches the my-page
 * content, records in the default preferences whether the my-page is showing, and tells the
 * listener when the start page has loaded. The listener must be set before a start page finishes
 * loading.
 */
package com.valrevex.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.List;

/**
 * メンバーズサイト用のWebViewClient
 */
public class MyWebViewClient extends WebViewClient {

	private static final String TAG = "MyWebViewClient";

	/** メンバーズサイトのホスト(アプリ内のWebViewで開く) */
	private static final List<String> SITE_HOSTS = Arrays.asList("points.example", "members.example", "loyalty-app.example");

	private Activity activity;
	private OnLoadPageListener onLoadPageListener;

	public MyWebViewClient(Activity activity, Window window) {
		this.activity = activity;
	}

	public void setOnLoadStartPageListener(OnLoadPageListener listener) {
		this.onLoadPageListener = listener;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, final String url) {
		Log.d(TAG, "shouldOverrideUrlLoading: " + url);
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();

		if ("tel".equals(scheme)) {
			// 電話をかける前に確認する
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("この番号に電話しますか？");
			// substring(4) drops the "tel:" prefix, so "tel:123" shows "123".
			builder.setMessage(url.substring(4));
			builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
				}
			});
			builder.setNegativeButton("いいえ", null);
			builder.create().show();
			return true;
		}
		if ("mailto".equals(scheme)) {
			// メールアプリを起動する
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "Activity Not Found");
			}
			return true;
		}
		// The host must equal a listed host exactly, so a subdomain of a listed host opens in the
		// sub activity.
		if (("http".equals(scheme) || "https".equals(scheme)) && !SITE_HOSTS.contains(uri.getHost())) {
			// メンバーズサイト外のページはサブアクティビティで開く
			Intent intent = new Intent(activity, SubWebViewActivity.class);
			intent.putExtra("IntentURLKey", url);
			activity.startActivity(intent);
			return true;
		}
		// Other schemes and the listed site hosts fall through to the default handling, which lets
		// the WebView load the URL itself.
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		String path = Uri.parse(url).getPath();
		// Uri.getPath can return null, for example for opaque URIs. Using "" instead keeps the
		// endsWith checks below from throwing.
		if (path == null) {
			path = "";
		}

		// マイページを表示したらキャッシュを保存する
		boolean myPage = path.endsWith("viewMyPage");
		if (myPage) {
			new MyPageCache().saveCache(activity, view);
		}
		// This runs on every finished page, so any page other than the my-page sets the flag back
		// to false.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("opendMmberPage", myPage).commit();

		// スタートページの読み込み完了を通知する
		if (path.endsWith("/top.html")) {
			onLoadPageListener.onPostLoadStartPage();
		}
	}

	/**
	 * 規約ページを読み込む
	 */
	public void loadAgreementPage(WebView webView) {
		webView.loadUrl("https://points.example/t/7032/design" + CommonUtilities.getMultiBrandFolderPath() + "/ap/template/agreement.html?app=1&t=b4007f39f33acdca" + CommonUtilities.getMultiBrandAppIdRequestParameter());
	}

	/**
	 * アカウントが利用できなくなったことを通知する
	 */
	public void showNotificationAccountUnavailable() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("このアカウントはご利用いただけなくなりました。");
		builder.setPositiveButton(R.string.ok, null);
		builder.create().show();
	}
}
