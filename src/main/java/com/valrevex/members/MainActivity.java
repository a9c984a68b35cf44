/*
 * Hosts the member site in a single WebView and ties it to native login, session renewal,
 * push-driven navigation, location and beacon monitoring, coupon records and update checks.
 * onCreate configures the WebView, registers the JavaScript bridge objects and picks one of three
 * startup paths from the stored member id and app key. Each successful login copies the returned
 * cookies into the WebView, and navigatePages then chooses a page from the bound intent extras. A
 * Timer-driven task renews the session once the stored expiry passes, and the connectivity
 * receiver retries login when the network comes back. The default preferences and the brand_pref
 * file are the state shared between the activity, its bridge objects and the asynchronous
 * callbacks.
 */
package com.valrevex.members;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that drives the whole web-based member UI. It implements the fragment listener
 * interface so it can host RegionMonitoringFragment, which is added by tag without a container and
 * does the beacon monitoring.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements RegionMonitoringFragment.OnFragmentInteractionListener {

	private final String TAG = "MainActivity";

	/**
	 * Set from the launching intent in onCreate. onStart consumes it, and only when the user is
	 * logged in, to force one beacon-setting check and master download.
	 */
	private boolean runMasterDownload = false;

	private GoogleApiClient mGoogleApiClient;

	/**
	 * Shared login helper used by onResume, the connectivity receiver and login(). Its isLoggingIn
	 * and isLoggedIn flags stop the receiver from starting a second login while one is running or
	 * done.
	 */
	private AppKeyLogin mAppKeyLogin = new AppKeyLogin();

	MyWebViewClient webClient;
	/**
	 * Exists only between onResume and onPause. The connectivity receiver dereferences it, so the
	 * receiver is registered after it is created and unregistered before it is set to null.
	 */
	ConnectionCheck connectionCheck;
	WebView webView;
	private FrameLayout root;
	/**
	 * Raw push payload from the intent extras. When present together with the push data extra, it
	 * takes precedence as the JSON source for navigation.
	 */
	private String pushData;
	/**
	 * JSON text that bindIntentExtras parses into the navigation fields below, and that
	 * navigatePages passes to buildPushContentUrl.
	 */
	private String userSettingValue;
	/**
	 * Created on the main thread in onCreate. JavaScript bridge methods run on a WebView
	 * background thread, so they post UI work through this handler.
	 */
	private Handler handler;

	// 再ログイン処理用タイマー
	private Timer mTimer = new Timer(true);
	/**
	 * The pending session-check task, or null when none is scheduled. startTimer and stopTimer are
	 * synchronized on the activity, so at most one task is pending on mTimer.
	 */
	private SessionExpiredTimerTask mTimerTask;
	private LogoutService.Listener logoutListener;

	/**
	 * Non-null while a master download runs. It doubles as the guard against starting a second
	 * download in parallel.
	 */
	private ProgressBar mProgress;

	/**
	 * Navigation parameters bound from the intent and its push JSON by bindIntentExtras.
	 * navigatePages and login read them, and unbindIntentExtras clears them all after onNewIntent
	 * so each intent steers navigation once.
	 */
	private String webUrl;
	private String type;
	private String itemId;
	private String coordinateId;
	private String searchType;
	private String areaId;
	private String brandId;
	private String shopId;
	private String categoryId;
	private String keyword;
	private String genderId;
	private String userId;
	private String noLoginRequiredPage;
	private String effectivePoint;
	private String mostRecentLostPoint;
	private String mostRecentPointLostDate;
	private String currentRank;
	private String nextRank;
	private String nextAmount;
	private String nextCount;
	private String rankUpPattern;
	private String nextAppraiseDate;

	/**
	 * Created anew by each startMonitoring call that passes its checks. It stays null until
	 * geofencing has been started once, which is why stopMonitoring and onDestroy test it first.
	 */
	private GeofenceHandler mGeofenceHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		MyApplication.getInstance().setMainActivity(this);
		
		final Intent intent = getIntent();
		// Extras are bound before any login starts because navigatePages, reached from the login
		// callbacks, reads the bound fields to choose the first page.
		bindIntentExtras(intent);
		runMasterDownload = intent.getBooleanExtra("runMasterDownload", false);

		// Window features must be requested before setContentView; requesting them afterwards
		// throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);

		root = (FrameLayout) this.findViewById(R.id.viewRoot);

		//位置情報
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.build();
		// Connected early because startMonitoring later hands this same client to each
		// GeofenceHandler it creates.
		mGoogleApiClient.connect();

		// Webviewの設定
		webView = (WebView) findViewById(R.id.webView);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollbarOverlay(true);
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setPluginState(WebSettings.PluginState.ON);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setSaveFormData(true);
		ws.setSavePassword(false);

		// Gives the page's DOM storage a database directory that is private to the app, so
		// localStorage data persists across launches.
		String databasePath = getApplicationContext().getDir("localstorage", Activity.MODE_PRIVATE).getPath();
		ws.setDomStorageEnabled(true); // HTML5 localStorageを利用可にする
		ws.setDatabasePath(databasePath);

		// 履歴をクリアする
		webView.clearHistory();

		Window window = getWindow();
		webClient = new MyWebViewClient(this, window);
		// Opening the start page while logged in logs out through the shared LogoutService. That
		// service in turn calls the didLogout listener registered below.
		webClient.setOnLoadStartPageListener(new OnLoadPageListener() {
			@Override
			public void onPostLoadSmStartPage() {
			}
			@Override
			public void onPostLoadStartPage() {
				Log.d(TAG, "onPostLoadStartPage");
				if (MyApplication.getInstance().isLoggedIn()) {
					// StartPageにアクセスしたらログアウトする
					MyApplication.getInstance().getLogoutService().logout();
				}
			}
		});
		webView.setWebViewClient(webClient);
		webView.setWebChromeClient(new WebChromeClient());

		RegistMember registMember = new RegistMember(this, webView);
		// A newly registered member gets an app key, which is stored for later automatic logins.
		// On failure the key is only logged as missing, so the next launch goes through the
		// onCreate branch that fetches the key before logging in.
		registMember.setOnRegistrationListener(new OnRegistrationMemberListener() {

			@Override
			public void onRegistration(String netShopMemberId) {
				Log.d(TAG, "onRegistration");
				Log.d(TAG, "netShopMemberId: " + netShopMemberId);
				GetAppKeyAsyncTask getAppKeyAsyncTask = new GetAppKeyAsyncTask(netShopMemberId);
				getAppKeyAsyncTask.setOnResultListener(new GetAppKeyAsyncTask.OnResultListener() {
					@Override
					public void onResult(boolean success, AppKey result) {
						if (success) {
							// AppKeyを設定に保存
							SharedPreferences preferences = getSharedPreferences(
									"brand_pref", Activity.MODE_PRIVATE);
							CommonUtilities.setAppKey(preferences, result);
						} else {
							Log.w(TAG, "AppKey acquisition failure");
						}
					}
				});
				getAppKeyAsyncTask.execute();
			}
		});

		// Runs when the page reports a login. It records the location permission, runs the
		// beacon-setting check only on the first transition to logged in, and then schedules the
		// session timer.
		registMember.setOnLoginListener(new OnLoginListener() {
			@Override
			public void onLogin() {
				Log.d(TAG, "MainActivity.onLogin()");

				SharedPreferences spl = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				// From Android 6.0 on, location is a runtime permission and checkPermission may
				// prompt for it. Older versions grant it at install time, so the flag is simply
				// recorded as true.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					checkPermission();
				} else {
					CommonUtilities.setLocationPermisson(spl, true);
				}

				boolean locationPermission = CommonUtilities.getLocationPermission(spl);
				Log.d(TAG, "setOnLoginListener locationPermission: " + locationPermission);

				// The logged-in flag is set right after this block, without waiting for the HTTP
				// result. Later logins in the same process therefore skip the beacon check.
				if (!MyApplication.getInstance().isLoggedIn()) {
					// ビーコン機能利用設定チェック処理
					HttpAsyncTask task = new HttpAsyncTask() {
						@Override
						protected void onPostExecute(String result) {
							Log.d(TAG, "HttpAsyncTask#onPostExecute: " + result);

							boolean beaconFunctionSetting = CommonUtilities.checkBeaconFunctionSetting(result);
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
							CommonUtilities.setBeaconFunctionSetting(sp, beaconFunctionSetting);

							boolean locationPermissonSetting = CommonUtilities.getLocationPermission(sp);
							Log.d(TAG, "locationPermissionSetting: " + locationPermissonSetting);

							// The beacon setting on and location permission granted starts the
							// master download, whose completion starts geofence and beacon
							// monitoring. Beacon off with permission stops both. Without the
							// permission, nothing changes here.
							if (result != null && beaconFunctionSetting && locationPermissonSetting) {
								Log.d(TAG, "\u30d3\u30fc\u30b3\u30f3\u6a5f\u80fd\u5229\u7528\u8a2d\u5b9a: ON");
								downloadMasterIfNotRunning();
							} else if (locationPermissonSetting) {
								Log.d(TAG, "\u30d3\u30fc\u30b3\u30f3\u6a5f\u80fd\u5229\u7528\u8a2d\u5b9a: OFF");
								// 会員がログインした後、設定なしと決した場合はジオフェンシングOFF、ビーコンモニタリングOFF
								stopMonitoring();
								stopBeaconMonitoring();
							}
							updateMemberBrandAppStartUsingDate();
						}
					};
					task.execute(new String[] { "https://points.example/myPoint/coupon/getBeaconFunctionSetting?t=b4007f39f33acdca" });
				}
				MyApplication.getInstance().setLoggedIn(true);

				// Reads the session timeout cookie into a stored expiry time first, because
				// startTimer schedules its check from that stored value.
				updateSessionExpires();
				startTimer();
			}
		});
		registMember.setOnFinishListener(new OnFinishListener() {
			@Override
			public void onFinish() {
				Log.d(TAG, "MainActivity.onFinish()");
				finish();
			}
		});
		// Kept in a field so onDestroy can remove the same listener instance from the shared
		// logout service.
		logoutListener = new LogoutService.Listener() {
			@Override
			public void didLogout() {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				boolean locationPermissionSetting = CommonUtilities.getLocationPermission(sp);
				if (locationPermissionSetting) {
					stopMonitoring();
					stopBeaconMonitoring();
				}
			}
		};
		MyApplication.getInstance().getLogoutService().addListener(logoutListener);
		// Each bridge object becomes a global JavaScript object under the given name, so page
		// scripts can call, for example, regist or listener.onSessionError().
		webView.addJavascriptInterface(registMember, "regist");


		handler = new Handler();


		webView.addJavascriptInterface(new Brightness(), "brightness");
		webView.addJavascriptInterface(new PushNotification(), "pushNotification");
		webView.addJavascriptInterface(new Clipboard(), "clipboard");
		webView.addJavascriptInterface(new Message(), "message");
		webView.addJavascriptInterface(new Package(), "package");
		webView.addJavascriptInterface(new WithdrawInterface(), "withdrawInterface");
		webView.addJavascriptInterface(new Authentication(), "authentication");
		webView.addJavascriptInterface(new RegionMonitoring(), "regionMonitoring");
		// Bridge calls arrive on a WebView background thread, so the session error is handed to
		// the main thread before the login state changes.
		webView.addJavascriptInterface(new OnJsEventListener() {
			@Override
			@JavascriptInterface
			public void onSessionError() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.onSessionError();
					}
				});
			}
		}, "listener");
		webView.addJavascriptInterface(new OptionSetting(), "optionSetting");

		webView.addJavascriptInterface(new Coupon(), "coupon");

		webView.addJavascriptInterface(new BackViewMyPage(), "backViewMyPage");

		webView.addJavascriptInterface(new startMarket(), "startMarket");

		webView.getSettings().setGeolocationEnabled(true);
		// This replaces the plain WebChromeClient set earlier, so only this one is active. Every
		// origin that asks for geolocation is allowed at once, and the third argument false means
		// the grant is not retained.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				callback.invoke(origin, true, false);
			}
		});

		// CookieSyncManager.getInstance throws IllegalStateException unless createInstance ran
		// first. onResume, onPause and setCookiesToWebView all call getInstance.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		// セッションクッキーと期限切れクッキーを削除
		cookieManager.removeSessionCookie();
		cookieManager.removeExpiredCookie();

		SharedPreferences preferences = getSharedPreferences(
				"brand_pref", Activity.MODE_PRIVATE);
		String netShopMemberId = CommonUtilities.getNetShopMemberId(preferences);
		AppKey appKey = CommonUtilities.getAppKey(preferences);
		Log.d(TAG, "netShopMemberId: " + netShopMemberId);

		// One non-cancelable spinner shared by whichever startup branch logs in. Each branch
		// either dismisses it or passes it on to login, which owns dismissing it.
		final ProgressDialog loginProgressDialog = new ProgressDialog(this);

		// 自動ログイン
		loginProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loginProgressDialog.setIndeterminate(true);
		loginProgressDialog.setCancelable(false);

		// netShopMemberIdがありappKeyがない場合はappKeyを取得してからログイン
		if (!CommonUtilities.isEmpty(netShopMemberId) && appKey == null) {
			Log.d(TAG, "!CommonUtilities.isEmpty(netShopMemberId) && appKey == null");
			loginProgressDialog.show();
			loginProgressDialog.setContentView(R.layout.mprogressdialog);
			try {
				GetAppKeyAsyncTask getAppKeyAsyncTask = new GetAppKeyAsyncTask(netShopMemberId);
				getAppKeyAsyncTask.setOnResultListener(new GetAppKeyAsyncTask.OnResultListener() {
					@Override
					public void onResult(boolean success, AppKey result) {
						if (success) {
							// AppKeyを設定に保存
							SharedPreferences preferences = getSharedPreferences(
									"brand_pref", Activity.MODE_PRIVATE);
							CommonUtilities.setAppKey(preferences, result);

							// Reads the key back from preferences after saving it. If that yields
							// null, the dialog is dismissed and no login is attempted.
							AppKey appKey = CommonUtilities.getAppKey(preferences);
							if (appKey != null) {
								Log.d(TAG, "appKey != null");
								login(appKey, loginProgressDialog, false);
							} else {
								Log.d(TAG, "appKey == null");
								loginProgressDialog.dismiss();
							}
						} else {
							Log.w(TAG, "AppKey acquisition failure");
							loginProgressDialog.dismiss();
						}
					}
				});
				getAppKeyAsyncTask.execute();
			} catch (Exception e) {
				loginProgressDialog.dismiss();
			}
		} else if (appKey != null) {
			Log.d(TAG, "appKey != null");
			loginProgressDialog.show();
			loginProgressDialog.setContentView(R.layout.mprogressdialog);
			login(appKey, loginProgressDialog, false);
		} else {
			// With neither a member id nor a key, the template top page is loaded, built from the
			// multi-brand folder path and app id parameter.
			webView.loadUrl("https://points.example/t/7032/design" + CommonUtilities.getMultiBrandFolderPath() + "/ap/template/top.html?app=1&t=b4007f39f33acdca" + CommonUtilities.getMultiBrandAppIdRequestParameter());
		}

		NCMBHelper.init(this);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		// On first launch, the push-consent dialog is shown and the device token is sent. The
		// store update check runs only on later launches.
		if (!sp.getBoolean("firstPushAsked", false)) {
			DialogManarger.getInstance().showUsePushNotificationDialog(this, MainActivity.this);
			SharedPreferences membersPreferences =
					getSharedPreferences("brand_pref", Activity.MODE_PRIVATE);
			Log.d("SendDeviceToken", "execute from onCreate");
			new SendDeviceToken(membersPreferences, "SEND_6,7").execute();
		} else {
			try {
				 // checkUpdate throws a RuntimeException when store information cannot be fetched.
				 // Catching it here lets startup continue without the update check.
				 checkUpdate();
			} catch (Exception e) {
				Log.d(TAG, "\u66f4\u65b0\u30c1\u30a7\u30c3\u30af\u30a8\u30e9\u30fc");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stays false for the back key, and true for the menu key so the key press is swallowed.
		// Other keys get the default handling.
		boolean result = false;

	    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			// Last path segments at which the back key offers to close the app instead of going
			// back a page.
			ArrayList<String> finishablePageList = new ArrayList<String>();
			finishablePageList.add("top.html");
			finishablePageList.add("agreement.html");
			finishablePageList.add("viewPurchaseHisList");

	        try {
				String url = webView.getUrl();
				// A WebView with no loaded URL has nothing to go back to, so the app offers to
				// close.
				if(url == null){
		    		confirmFinish();
				} else {
					URI uri = new URI(url);
					// The limit -1 keeps trailing empty strings. For example,
					// "/myPoint/mypage/viewMyPage" ends in "viewMyPage", while a path ending in
					// "/" ends in "" and falls through to window.goBack().
					String[] paths = uri.getPath().split("/", -1);

					if ("viewMyPage".equals(paths[paths.length-1])) {
		    			// On the my-page, the page script decides; it answers through
		    			// BackViewMyPage.onGoBackViewMyPage with either a page back or the exit
		    			// dialog.
		    			webView.loadUrl("javascript:goBackViewMyPage();");
					} else if (finishablePageList.contains(paths[paths.length-1])) {
			    		confirmFinish();
			    	} else {
		    			webView.loadUrl("javascript:window.goBack()");
			    	}
				}
	        } catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}

	    } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU) {
	    	result = true;
	    } else {
		    result = super.onKeyDown(keyCode, event);
	    }


		return result;
	}

	@Override
	protected void onStart() {
		// Location permission is checked on every start, so a permission withdrawn in system
		// settings is noticed when the user returns.
		super.onStart();
		SharedPreferences spl = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Log.d(TAG, "Build >= 23");
			checkPermission();
		} else {
			CommonUtilities.setLocationPermisson(spl, true);
		}
		MyApplication app = (MyApplication) getApplication();
		if (MyApplication.getInstance().isLoggedIn()) {

			Intent intent = getIntent();
			String from = intent.getStringExtra("from");
			// The beacon setting is re-checked only after a real return from the background, or
			// once when the launching intent asked for a master download.
			if (app.getApplicationState() == ApplicationState.RETURNED_TO_FOREGROUND || runMasterDownload) {

				// ビーコン機能利用設定チェック処理
				HttpAsyncTask task = new HttpAsyncTask() {
					@Override
					protected void onPostExecute(String result) {
						Log.d(TAG, "HttpAsyncTask#onPostExecute: " + result);

						boolean beaconFunctionSetting = CommonUtilities.checkBeaconFunctionSetting(result);
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
						CommonUtilities.setBeaconFunctionSetting(sp, beaconFunctionSetting);

						boolean locationPermissonSetting = CommonUtilities.getLocationPermission(sp);
						Log.d(TAG, "locationPermissionSetting2: " + locationPermissonSetting);

						// Same decision as in the login listener: on with permission downloads the
						// master, and off with permission stops geofence and beacon monitoring.
						if (result != null && beaconFunctionSetting && locationPermissonSetting) {
							Log.d(TAG, "\u30d3\u30fc\u30b3\u30f3\u6a5f\u80fd\u5229\u7528\u8a2d\u5b9a: ON");
							downloadMasterIfNotRunning();

						} else if (locationPermissonSetting) {
							Log.d(TAG, "\u30d3\u30fc\u30b3\u30f3\u6a5f\u80fd\u5229\u7528\u8a2d\u5b9a: OFF");
							stopMonitoring();
							stopBeaconMonitoring();
						}

						updateMemberBrandAppStartUsingDate();

					}
				};
				task.execute(new String[] { "https://points.example/myPoint/coupon/getBeaconFunctionSetting?t=b4007f39f33acdca" });
			}
			// Cleared so the forced download happens once per launching intent. The flag is
			// cleared only inside the logged-in branch.
			runMasterDownload = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resumes WebView timers and scripts. This pairs with webView.onPause in onPause and
		// onStop.
		webView.onResume();
		// Cookie syncing runs only while the activity is in the foreground; onPause stops it.
		CookieSyncManager.getInstance().startSync();

		MyApplication app = (MyApplication) getApplication();

		SharedPreferences preferences = getSharedPreferences("brand_pref", Activity.MODE_PRIVATE);
		AppKey appKey = CommonUtilities.getAppKey(preferences);
		// Silent re-login happens only when a key is stored and the app came back from the
		// background. It passes no progress dialog, plus the session time left so AppKeyLogin gets
		// the current expiry.
		if (appKey != null) {
			if (app.getApplicationState() == ApplicationState.RETURNED_TO_FOREGROUND) {
				// 以前ログインしており, バックグランドからフォアグランドに戻った時のみ 再ログイン処理を行う.
				mAppKeyLogin.login(appKey, null, true, getSessionRemaining(), new AppKeyLogin.OnResultListener() {
					@Override
					public void onResult(boolean success, CookieStore cookieStore) {
						if(success){
							setCookiesToWebView(cookieStore);
						}
						// Runs whatever the login result. An account reported unavailable with an
						// active network logs out, shows the agreement page and notifies the user.
						// Without a network the check is skipped, so being offline does not log
						// anyone out.
						if(	getApplicationContext() != null && !(MyApplication.getInstance().getLogoutService().checkAccountAvailable()) ){
							ConnectivityManager cm =
									(ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
							if(cm.getActiveNetworkInfo() != null){
								MyApplication.getInstance().getLogoutService().logout();
								webClient.loadAgreementPage(webView);
								webClient.showNotificationAccountUnavailable();
							}
						}
					}
				});
			}
		}
		// Restarts the session check that onPause stopped.
		if (MyApplication.getInstance().isLoggedIn()) {
			startTimer();
		}

		// 画面の輝度を元に戻す処理
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		// While this preference is set, screen brightness is left as it is, for example at the
		// maximum set through the brightness bridge. Otherwise it goes back to the system setting.
		boolean openedMemberPage = sp.getBoolean("opendMmberPage", false);

		// 画面輝度
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (!openedMemberPage) {
			// 輝度をシステム設定に戻す
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			getWindow().setAttributes(lp);
		}

		// ネットワーク接続確認表示
		connectionCheck = new ConnectionCheck(this, root, getWindow());
		// Registered after connectionCheck is created, since onReceive dereferences
		// connectionCheck. onPause unregisters the receiver before clearing it.
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Used only to log the class name of the top activity.
		String className = ((ActivityManager) getSystemService(
				ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getClassName();
		Log.d(TAG, "TopActive ClassName = " + className);

		// pushデバイストークン更新・送信処理
		boolean canPush = sp.getBoolean("canReceivePush", false);

		// Only users who allowed push through the bridge re-register their device and send the
		// token on every resume.
		if (canPush) {
			NCMBHelper.init(this).setupRegistrationId();
			SharedPreferences membersPreferences =
					getSharedPreferences("brand_pref", Activity.MODE_PRIVATE);
			Log.d("SendDeviceToken", "execute from onResume");
			new SendDeviceToken(membersPreferences, "SEND_6,7").execute();
		}

		// クーポン情報配信
		Log.d("--- splash ---", "stack coupon info send.");
		// The sending flag is written before the coupon task starts, so it is already set when the
		// task runs.
		sp.edit().putBoolean("pref_now_sending", true).commit();
		new CouponStackAsyncTask(this).execute();

	}

	@Override
	protected void onStop() {
		Log.d(TAG, "-- onStop --");
		super.onStop();
		// Pauses the WebView again on stop; onPause has already done so by this point.
		webView.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "-- onDestroy --");


		if (webView != null) {
			// The WebView is detached from its parent before destroy, so no view still holds it
			// when it is torn down.
			root.removeView(webView);
			webView.clearHistory();
			webView.destroy();
		}

		if (mGeofenceHandler != null) {
			mGeofenceHandler.stopUsingGPS();
		}

		// Beacon monitoring keeps running while Geofencing reports that the device is inside a
		// region.
		if (!Geofencing.getInstance().isEntering()) {
			stopBeaconMonitoring();
		}
		// A cancelled Timer cannot take new tasks. startTimer checks isDestroyed so it never
		// schedules on it again.
		mTimer.cancel();
		MyApplication.getInstance().getLogoutService().removeListener(logoutListener);
		
		super.onDestroy();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	}

	@Override
	protected void onPause() {
		super.onPause();

		webView.onPause();
		CookieSyncManager.getInstance().stopSync();

		// No session check runs in the background; onResume restarts the timer when the user is
		// logged in.
		stopTimer();

		// Must come before connectionCheck is set to null, because the receiver dereferences it.
		unregisterReceiver(connectivityReceiver);
		// ネットワーク接続確認表示を初期化
		connectionCheck.destroyErrorView();
		connectionCheck = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		super.onNewIntent(intent);
		// Replacing the stored intent makes the next onStart read this intent's extras instead of
		// the launching one's.
		setIntent(intent);
		bindIntentExtras(intent);
		if (MyApplication.getInstance().hasAppKey()) {
			// Navigation runs right away because the page builders read the fields synchronously.
			// unbindIntentExtras then clears them, so later logins fall back to the default page.
			navigatePages();
		} else {
			webView.loadUrl("https://points.example/t/7032/design" + CommonUtilities.getMultiBrandFolderPath() + "/ap/template/top.html?app=1&t=b4007f39f33acdca" + CommonUtilities.getMultiBrandAppIdRequestParameter());
		}
		unbindIntentExtras();
	}

	public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("connectivityReceiver", "run");

			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// No active network counts as disconnected.
			boolean connected = (ni != null) ? ni.isConnected() : false;
			connectionCheck.connectivityReceieved(connected);

			Log.d(TAG, String.format("connected: %s, isLoggedIn: %s, loggingIn: %s, LoggedIn: %s",
					String.valueOf(connected),
					String.valueOf(MyApplication.getInstance().isLoggedIn()),
					String.valueOf(mAppKeyLogin.isLoggingIn()),
					String.valueOf(mAppKeyLogin.isLoggedIn())));

			// Automatic login happens only when the network is up and neither the application flag
			// nor AppKeyLogin reports being logged in or busy. This keeps a reconnect from
			// starting a duplicate login.
			if (connected && !MyApplication.getInstance().isLoggedIn()
					&& !mAppKeyLogin.isLoggingIn() && !mAppKeyLogin.isLoggedIn()) {
				Log.d(TAG, "\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u5fa9\u5e30\u306b\u3088\u308b\u81ea\u52d5\u30ed\u30b0\u30a4\u30f3");
				SharedPreferences preferences = getSharedPreferences("brand_pref", Activity.MODE_PRIVATE);
				AppKey appKey = CommonUtilities.getAppKey(preferences);
				if (appKey != null) {
					final ProgressDialog loginProgressDialog = new ProgressDialog(MainActivity.this);

					// 自動ログイン
					loginProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loginProgressDialog.setIndeterminate(true);
					loginProgressDialog.setCancelable(false);
					loginProgressDialog.show();
					loginProgressDialog.setContentView(R.layout.mprogressdialog);
					login(appKey, loginProgressDialog, false);
				}
			}
		}
	};


	private void checkUpdate() {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

		// 最新バージョン情報等取得
		GooglePlayApplication app;
		try {
			// Any failure to build the store information becomes an unchecked exception, which the
			// caller in onCreate catches.
			app = new GooglePlayApplication(this, this.getPackageName());
		} catch(Exception e) {
			Log.d(TAG,"PlayStore\u306e\u60c5\u5831\u53d6\u5f97\u30a8\u30e9\u30fc");
			e.printStackTrace();
			throw new RuntimeException();
		}

		Log.d("version", android.os.Build.VERSION.RELEASE);

		boolean notificationFlag;

		String latestVersion = sp.getString("latestVersion",null);

		// プレイストアバージョンの取得
		String psVersion = app.getVersion();
		psVersion = "" + psVersion;

		//プレイストアの最小動作OSバージョンと機種のOSバージョンのチェック
		String psRequiredOSVersion =  app.getRequiredOSVersion();

		Log.d("version","playstoreVersion: " + psVersion);
		Log.d("version","playstoreVersion: " + psRequiredOSVersion);

		// 端末のOSバージョンが動作可能であるかの確認
		boolean checkLowRequireOsVersion = false;
		// Compares the device OS release with the store's minimum, for example "8.1.0" against
		// "4.1" gives 1. A device below the minimum sees no update notice at all.
		checkLowRequireOsVersion = (compareVersion(android.os.Build.VERSION.RELEASE, psRequiredOSVersion) >= 0 ? true : false);
		if(!checkLowRequireOsVersion){
			return ;
		}

		// An unknown or older stored store version means a new release. The notice flag is reset
		// to true and the store version saved, so a user who muted the previous release is
		// notified again.
		if (latestVersion == null || compareVersion(latestVersion, psVersion) < 0) {
			// ローカル上にバージョンがないか, 新しいバージョンが存在した場合は、最新版通知フラグをクリアする.
			Log.d("version","\u901a\u77e5\u30d5\u30e9\u30b0\u30af\u30ea\u30a2");
			sp.edit().putBoolean("latestVersionNotification",true).commit();
			sp.edit().putString("latestVersion", psVersion).commit();
		}
		notificationFlag = sp.getBoolean("latestVersionNotification",true);

		// アプリバージョンの取得
		PackageManager packageManager = this.getPackageManager();

		String versionName= "";
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);

			versionName = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Shows the notice only when it is not muted and the installed version is lower, for
		// example installed "2.1" against store "2.3" gives -1.
		if(notificationFlag){
			if(compareVersion(versionName, psVersion) < 0) {
				// 最新版通知ダイアログを出す
				DialogManarger.getInstance().notifyLatestVersion(this);

			}
		}
	}

	// バージョンチェック
	private int compareVersion(String version1, String version2){
		// Returns -1, 0 or 1 by comparing the dot-separated integer parts from left to right;
		// identical strings return 0 at once. The side that runs out of parts first is lower, so
		// "1.2" against "1.2.0" gives -1, and "2.10" against "2.9" gives 1 because 10 > 9. A
		// non-numeric part makes Integer.parseInt throw NumberFormatException to the caller.
		if( version1.equals(version2) )  return  0;

		String[] numbers1 = version1.split("\\.", 0);
		String[] numbers2 = version2.split("\\.", 0);
		// Loops over the longer part count so that a missing part can decide the result.
		int length = numbers1.length;
		if(numbers1.length < numbers2.length){
			length = numbers2.length;
		}


		for(int i = 0; i < length; i++){

			if(numbers1.length <= i){
				return -1;
			}

			if(numbers2.length <= i){
				return 1;
			}else if(Integer.parseInt(numbers1[i]) > Integer.parseInt(numbers2[i])){
				return 1;
			}else if(Integer.parseInt(numbers1[i]) < Integer.parseInt(numbers2[i])){
				return -1;
			}
		}
		return 0;
	}

	// 最新版アプリ通知ダイアログの処理
	private void notifyLatestVersion(){
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.latest_version_notification_dialog, (ViewGroup)findViewById(R.id.alertdialog_layout));
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("\u304a\u77e5\u3089\u305b");
		dialog.setView(layout);

		CheckBox checkbox = (CheckBox)layout.findViewById(R.id.checkbox);
		checkbox.setChecked(true);


		dialog.setPositiveButton("PlayStore",
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    Uri uri = Uri.parse("market://details?id=" + getPackageName());
				    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    startActivity(intent);
				}
				});
		dialog.setNegativeButton("\u9589\u3058\u308b",
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					//チェックボックスにチェックがあるか取得
					CheckBox checkbox = (CheckBox)layout.findViewById(R.id.checkbox);
					if(checkbox.isChecked()){
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
						sp.edit().putBoolean("latestVersionNotification", false).commit();
					}
				}
				});

		dialog.create().show();
	}

	private void bindIntentExtras(Intent intent){

		Log.d(TAG, "bindIntentExtras");

		// itemId and coordinateId are first taken from plain extras, and are overwritten below
		// when a push JSON payload is present.
		pushData = intent.getStringExtra("pushData");
		webUrl = intent.getStringExtra("webUrl");
		itemId = intent.getStringExtra("itemId");
		coordinateId = intent.getStringExtra("coordinateId");

		Log.d(TAG,"pushData " + pushData);
		Log.d(TAG,"webUrl " + webUrl);
		Log.d(TAG,"itemId " + itemId);
		Log.d(TAG,"coordinateId " + coordinateId);

		// pushData takes precedence only when the push data extra is also present. Otherwise the
		// push data extra's own string is used, and without it there is no JSON to parse.
		if (pushData != null && intent.hasExtra("com.nifcloud.mbaas.Data")) {
			userSettingValue = pushData;
		} else if (intent.hasExtra("com.nifcloud.mbaas.Data")) {
			userSettingValue = intent.getStringExtra("com.nifcloud.mbaas.Data");
		} else {
			userSettingValue = null;
		}

		Log.d(TAG,"userSettingValue" + userSettingValue);

		if (userSettingValue != null) {
			try {
				// optString returns "" for missing keys, so after parsing every field is non-null,
				// and absent values are empty strings.
				final JSONObject json = new JSONObject(userSettingValue);
				type = json.optString("type");
				itemId = json.optString("itemId");
				coordinateId = json.optString("coordinateId");
				searchType = json.optString("searchType");
				areaId = json.optString("areaId");
				brandId = json.optString("brandId");
				shopId = json.optString("shopId");
				categoryId = json.optString("categoryId");
				keyword = json.optString("keyword");
				genderId = json.optString("genderId");
				userId = json.optString("userId");
				noLoginRequiredPage = json.optString("noLoginRequiredPage");
				effectivePoint = json.optString("effectivePoint");
				mostRecentLostPoint = json.optString("mostRecentLostPoint");
				mostRecentPointLostDate = json.optString("mostRecentPointLostDate");
				currentRank = json.optString("currentRank");
				nextRank = json.optString("nextRank");
				nextAmount = json.optString("nextAmount");
				nextCount = json.optString("nextCount");
				rankUpPattern = json.optString("rankUpPattern");
				nextAppraiseDate = json.optString("nextAppraiseDate");


			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void unbindIntentExtras(){

		// Resets every field that bindIntentExtras or the push JSON can set, so a stale itemId or
		// type cannot redirect a later navigation.
		pushData = null;
		webUrl = null;
		type = null;
		itemId = null;
		coordinateId = null;
		searchType = null;
		areaId = null;
		brandId = null;
		shopId = null;
		categoryId = null;
		keyword = null;
		genderId = null;
		userId = null;
		userSettingValue = null;
		noLoginRequiredPage = null;
		effectivePoint = null;
		mostRecentLostPoint = null;
		mostRecentPointLostDate = null;
		currentRank = null;
		nextRank = null;
		nextAmount = null;
		nextCount = null;
		rankUpPattern = null;
		nextAppraiseDate = null;

	}

	private void navigatePages()
	{
		Log.d(TAG, "navigatePages");
		// Checks are tried in a fixed order: item detail, style detail, the coordinateList,
		// itemList, recentLostPoint and rankUp/rankDown types, then webUrl, then the push URL,
		// then purchase history.
		if (MyApplication.getInstance().hasAppKey()) {
			
			// Computed up front but read only by the final fallback branch.
			String pushUrl = CommonUtilities.buildPushContentUrl(this, userSettingValue);

			// Both null and "" mean absent, since the JSON parse yields "" for missing keys.
			if(itemId != null && !itemId.equals(""))
			{
				checkUrlProtocolToLoadUrl("https://points.example/myPoint/itemDetail/viewItemDetail?t=b4007f39f33acdca" + "&itemId=" + itemId + "&app=1" + CommonUtilities.getMultiBrandAppIdRequestParameter());
			}
			else if(coordinateId != null && !coordinateId.equals(""))
						{
							checkUrlProtocolToLoadUrl("https://points.example/myPoint/styleDetail/viewShareStyleDetail?t=b4007f39f33acdca" + "&coordinateId=" + coordinateId + "&app=1" + CommonUtilities.getMultiBrandAppIdRequestParameter());
						}

			else if("coordinateList".equals(type))
			{

				// Generate url
				final String url = String.format(
						"https://points.example/myPoint/styleList/viewStyleList?t=b4007f39f33acdca" +
						"&fromFlg=1" +
						"&search_type=%s" +
						"&areaId=%s" +
						"&brandId=%s" +
						"&shopId=%s" +
						"&categoryId=%s" +
						"&crdUserId=%s" +
						"&keyword=%s" +
						"&isSearchFlg=1%s",
						Uri.encode(searchType), Uri.encode(areaId), Uri.encode(brandId), Uri.encode(shopId), Uri.encode(categoryId), Uri.encode(userId), Uri.encode(keyword), CommonUtilities.getMultiBrandAppIdRequestParameter());
				checkUrlProtocolToLoadUrl(url);
			}
			else if("itemList".equals(type))
			{
				// Generate url
				final String url = String.format(
						"https://points.example/myPoint/itemList/viewItemList?t=b4007f39f33acdca" +
						"&fromFlg=2" +
						"&search_type=%s" +
						"&genderId=%s" +
						"&brandId=%s" +
						"&categoryId=%s" +
						"&keyword=%s" +
						"&isSearchFlg=1%s",
						Uri.encode(searchType), Uri.encode(genderId), Uri.encode(brandId), Uri.encode(categoryId), Uri.encode(keyword), CommonUtilities.getMultiBrandAppIdRequestParameter());
				checkUrlProtocolToLoadUrl(url);
			}
		    else if("recentLostPoint".equals(type))
		    {
			    // クッキーからtを取得して未ログインか判定する
			    String t = "";
			    String cookies = CookieManager.getInstance().getCookie("https://points.example/myPoint");
					       if(cookies != null){
						       for( String cookie : cookies.split(";")){
							   Log.d(TAG, "Cookie: " + cookie.trim().split("=")[0]);
							   String key = cookie.trim().split("=")[0];
							   String val = "";
							   if(cookie.trim().split("=").length > 1){
								val = cookie.trim().split("=")[1];
							   }
					       // Takes the text between the first and second "=" of the first cookie
					       // named t, then stops scanning.
					       if ("t".equals(key)) {
						    t = val;
									break;
							   }
						   }
						}

				// Generate url
				final String url;
			    // Guest access goes to the template page with appSts=1; any other case goes to the
			    // logged-in page with appSts=2.
			    if (noLoginRequiredPage != null && noLoginRequiredPage.equals("1") && t.isEmpty() ) {
					url = String.format(
							"https://points.example/t/7032/design/ap/template/viewPointLapseNotice.html?app=1&t=b4007f39f33acdca" +
							   "&noLoginRequiredPage=%s" +
							   "&effectivePoint=%s" +
							   "&mostRecentLostPoint=%s" +
							   "&mostRecentPointLostDate=%s" +
							   "&from=push" +
							"&appSts=1%s",
							noLoginRequiredPage, effectivePoint, mostRecentLostPoint, mostRecentPointLostDate,
							CommonUtilities.getMultiBrandAppIdRequestParameter());
				} else {
					url = String.format(
							"https://points.example/myPoint/pointLapseNotice/viewPointLapseNotice?t=b4007f39f33acdca&app=1" +
							"&noLoginRequiredPage=%s" +
							"&effectivePoint=%s" +
							"&mostRecentLostPoint=%s" +
							"&mostRecentPointLostDate=%s" +
							"&from=push" +
							"&appSts=2%s",
							noLoginRequiredPage, effectivePoint, mostRecentLostPoint, mostRecentPointLostDate,
							CommonUtilities.getMultiBrandAppIdRequestParameter());
			    }
				checkUrlProtocolToLoadUrl(url);
		    }
		    else if("rankUp".equals(type) || "rankDown".equals(type))
		    {
		    		// クッキーからtを取得して未ログインか判定する
				    String t = "";
				    String cookies = CookieManager.getInstance().getCookie("https://points.example/myPoint");
				       if(cookies != null){
				    	   for( String cookie : cookies.split(";")){
					    	   Log.d(TAG, "Cookie: " + cookie.trim().split("=")[0]);
					    	   String key = cookie.trim().split("=")[0];
						String val = "";
					    	   if(cookie.trim().split("=").length > 1){
					    		val = cookie.trim().split("=")[1];
						   }
				    		   if ("t".equals(key)) {
						    t = val;
						   break;
				    		   }
					   }
				    }

			    String rankType;
							// Any type other than rankUp here is rankDown, which the enclosing
							// condition guarantees.
							if ("rankUp".equals(type)) {
							        rankType = "viewRankUpPreNotice";
							} else {
							        rankType = "viewRankDownPreNotice";
							}

				// Generate url
				final String url;
								// Same guest test as for lost points. Both URLs carry the same
								// rank parameters and differ only in base path and appSts.
								if (noLoginRequiredPage != null && noLoginRequiredPage.equals("1") && t.isEmpty()) {
					url = String.format(
							"https://points.example/t/7032/design/ap/template/" + // ゲストアクセス先
							rankType + ".html?app=1&t=b4007f39f33acdca" +
							"&noLoginRequiredPage=%s" +
							"&currentRank=%s" +
							"&nextRank=%s" +
							"&nextAmount=%s" +
							"&nextCount=%s" +
							"&rankUpPattern=%s" +
							"&nextAppraiseDate=%s" +
							"&from=push" +
							"&appSts=1%s",
							noLoginRequiredPage, currentRank, nextRank, nextAmount, nextCount, rankUpPattern, nextAppraiseDate,
							CommonUtilities.getMultiBrandAppIdRequestParameter());

				} else {
					// ログイン済み
					url = String.format(
							"https://points.example/myPoint/rank/" + // ログイン時アクセス先
							rankType +
							"?t=b4007f39f33acdca&app=1" +
							"&noLoginRequiredPage=%s" +
							"&currentRank=%s" +
							"&nextRank=%s" +
							"&nextAmount=%s" +
							"&nextCount=%s" +
							"&rankUpPattern=%s" +
							"&nextAppraiseDate=%s" +
							"&from=push" +
							"&appSts=2%s",
							noLoginRequiredPage, currentRank, nextRank, nextAmount, nextCount, rankUpPattern, nextAppraiseDate,
							CommonUtilities.getMultiBrandAppIdRequestParameter());
				}

				checkUrlProtocolToLoadUrl(url);
		    }
		    else {
			// An explicit webUrl wins over the URL built from the push payload. With neither,
			// purchase history loads directly, without the scheme check.
			if (webUrl != null) {
				checkUrlProtocolToLoadUrl(webUrl);
			} else if(pushUrl != null){
				checkUrlProtocolToLoadUrl(pushUrl);
			}
			else {
				String url = "https://points.example/myPoint/purchaseHis/viewPurchaseHisList?t=b4007f39f33acdca" + CommonUtilities.getMultiBrandAppIdRequestParameter();
				webView.loadUrl(url);
			}
		    }
		}
	}

	private void navigatePages(String url){
		Log.d(TAG, "navigatePages(url)");
		// Does nothing without an app key. The accessPage markers are tested in this order by
		// substring, and an unmatched URL falls back to the extras-driven navigatePages.
		if (MyApplication.getInstance().hasAppKey()) {
			if(url.contains("accessPage=HOME")){
				checkUrlProtocolToLoadUrl("https://points.example/myPoint/mypage/viewMyPage?app=1&t=b4007f39f33acdca" + CommonUtilities.getMultiBrandAppIdRequestParameter());
			}else if(url.contains("accessPage=MEMBERS")){
				checkUrlProtocolToLoadUrl("https://points.example/myPoint/purchaseHis/viewPurchaseHisList?app=1&t=b4007f39f33acdca" + CommonUtilities.getMultiBrandAppIdRequestParameter());
			}else if(url.contains("accessPage=STYLE")){
				checkUrlProtocolToLoadUrl("https://points.example/myPoint/styleList/viewStyleList?app=1&t=b4007f39f33acdca" + CommonUtilities.getMultiBrandAppIdRequestParameter());
			}else if(url.contains("accessPage=ITEM")){
				checkUrlProtocolToLoadUrl("https://points.example/myPoint/itemList/viewItemList?app=1&t=b4007f39f33acdca" + CommonUtilities.getMultiBrandAppIdRequestParameter());
			}else if(url.contains("accessPage=FAVORITE")){
				checkUrlProtocolToLoadUrl("https://points.example/myPoint/favoriteList/viewFavoriteList?app=1&t=b4007f39f33acdca" + CommonUtilities.getMultiBrandAppIdRequestParameter());
			}else{
				navigatePages();
			}
		}
	}

	// http/https以外のURLは読み込まない
	private void checkUrlProtocolToLoadUrl(String urlStr) {
		// Loads only http and https. Any other scheme that URL can parse, such as file, is
		// rejected through the same catch that receives unparseable strings, so both are only
		// logged.
		URL url = null;
		try {
			url = new URL(urlStr);
			String protocol = url.getProtocol();
			if ("http".equals(protocol) || "https".equals(protocol)) {
				webView.loadUrl(urlStr);
			} else {
				throw new MalformedURLException("protocol is file");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	private void login(AppKey appKey,final ProgressDialog loginProgressDialog, final Boolean isReturnedToForeGround) {

		// 未ログイン画面なら、ログインしないでそのままページ遷移
		if (noLoginRequiredPage != null && noLoginRequiredPage.equals("1")){
			loginProgressDialog.dismiss();

			if (!isReturnedToForeGround) {
				navigatePages();
			}
		} else {

			// On success, cookies are copied into the WebView before navigation so the first page
			// request carries the session. A foreground return keeps the current page.
			mAppKeyLogin.login(appKey, loginProgressDialog, isReturnedToForeGround, getSessionRemaining(),
					new AppKeyLogin.OnResultListener() {
						@Override
						public void onResult(boolean success, CookieStore cookieStore) {
							if (success) {
								setCookiesToWebView(cookieStore);

								if (!isReturnedToForeGround) {
									navigatePages();
								}
							}
							else if (getApplicationContext() != null && !(MyApplication.getInstance().getLogoutService().checkAccountAvailable())) {
								ConnectivityManager cm =
										(ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
								if(cm.getActiveNetworkInfo() != null){
									MyApplication.getInstance().getLogoutService().logout();
									webClient.loadAgreementPage(webView);
									webClient.showNotificationAccountUnavailable();
								}
							}
						}
					});
		}
	}

	// JavaScriptインターフェイス
	public interface OnJsEventListener {
		/**
		 * Implemented inline in onCreate and exposed as the listener bridge, through which the
		 * page reports a session error.
		 */
		void onSessionError();
	}

	/**
	 * セッションエラー時の処理
	 */
	private void onSessionError() {
		Log.d(TAG, "onSessionError");
		// Clearing the flag lets the connectivity receiver log in again on a network change, and
		// it makes the pending session task stop rescheduling.
		MyApplication.getInstance().setLoggedIn(false);
	}

	private void setCookiesToWebView(CookieStore cookieStore) {
		// Clears all cookies first, so only the cookies from this login reach the WebView.
		CookieManager.getInstance().removeAllCookie();

		List<Cookie> cookies = cookieStore.getCookies();
		for (Cookie cookie : cookies) {
			Log.d(TAG, "cookie.: " + cookie.getName());
			CookieManager.getInstance()
					.setCookie("https://points.example/myPoint", cookie.getName() + "=" + cookie.getValue() + "; Secure");

			CookieSyncManager.getInstance().sync();
		}
	}

	// ビーコン機能利用設定に応じた処理
	public class RegionMonitoring {
		/**
		 * Bridge for the page's location and beacon switches. Each switch is stored in default
		 * preferences, which startMonitoring and startBeaconMonitoring read.
		 */
		private final String TAG = RegionMonitoring.class.getSimpleName();
		
		/**
		 * In-memory copies of the switches, used only as defaults when the preference has never
		 * been written.
		 */
		private boolean monitoring = true;
		private boolean beaconMonitoring = true;

		@JavascriptInterface
		public void enable() {
			Log.d(TAG, "enable");
			try {
				monitoring = true;
				// The preference is written before startMonitoring runs, because startMonitoring
				// reads the switch from preferences rather than from this field.
				update();
				startMonitoring();
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
		}

		@JavascriptInterface
		public void disable() {
			Log.d(TAG, "disable");
			try {
				monitoring = false;
				update();
				// Turning the switch off also removes the geofences at once, if a handler exists.
				stopMonitoring();
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
		}

		@JavascriptInterface
		public void enableBeacon() {
			Log.d(TAG, "enableBeacon");
			try {
				beaconMonitoring = true;
				// Same order as enable: the stored beacon switch must be true before
				// startBeaconMonitoring checks it.
				updateBeacon();
				startBeaconMonitoring();
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
		}

		@JavascriptInterface
		public void disableBeacon() {
			Log.d(TAG, "disableBeacon");
			try {
				beaconMonitoring = false;
				updateBeacon();
				stopBeaconMonitoring();
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
		}

		private void update() {
			Context context = getApplicationContext();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("pref_location_switch", monitoring);
			editor.commit();
		}

		private void updateBeacon() {
			Context context = getApplicationContext();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("pref_beacon_switch", beaconMonitoring);
			editor.commit();
		}

		@JavascriptInterface
		public boolean isEnabled() {
			Context context = getApplicationContext();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// The stored value wins; the field is only the fallback for a missing key.
			return sp.getBoolean("pref_location_switch", monitoring);
		}

		@JavascriptInterface
		public boolean isEnabledBeacon() {
			Context context = getApplicationContext();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			return sp.getBoolean("pref_beacon_switch", beaconMonitoring);
		}
	}

	/**
	 * Bridge that reads and writes the same location switch key as RegionMonitoring, but as
	 * "on"/"off" strings and without starting or stopping monitoring.
	 */
	public class OptionSetting{

		@JavascriptInterface
		public void set(String pSwitch) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			// Case-insensitive, so "ON" and "On" also count as on. Any other text turns the switch
			// off.
			if (pSwitch.toLowerCase(Locale.ENGLISH).equals("on")) {
				sp.edit().putBoolean("pref_location_switch", true).commit();
			} else {
				sp.edit().putBoolean("pref_location_switch", false).commit();
			}
		}

		@JavascriptInterface
		public String get() {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			// A switch that was never written counts as on.
			boolean aSwitch = sp.getBoolean("pref_location_switch", true);
			String aOnOff = "on";
			if (aSwitch != true) {
				aOnOff = "off";
			}
			return aOnOff;
		}
	}

	// マスターダウンロードの並行実行を防ぐ
	private boolean isRunningMasterDownload() {
		// mProgress is set just before a download starts and cleared when it finishes, so a
		// non-null value means a download is in progress.
		return mProgress != null;
	}

	private void downloadMasterIfNotRunning() {
		Log.d(TAG, "downloadMasterIfNotRunning");
		if (isRunningMasterDownload()){
			Log.d(TAG, "MasterDownload is already running...");
			return;
		}
		// Assigned before the task starts, so a second call arriving during the download sees the
		// guard already set.
		mProgress = (ProgressBar) findViewById(R.id.progressbar);
		MasterDownloadAsyncTask task = new MasterDownloadAsyncTask(this, mProgress);
		task.setOnDownloadListener(new OnDownloadListener() {
			@Override
			public void onPostDownload() {
				startMonitoring();
				startBeaconMonitoring();
				// Cleared only in the completion callback; if that callback never fires, later
				// downloads stay blocked.
				mProgress = null;
			}
		});
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// ビーコン機能利用設定と位置情報利用ON/OFFの設定に応じてジオフェンスを開始

	private void startMonitoring(){
		Log.d(TAG, "startMonitoring");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		// Geofencing needs both the server-side beacon setting and the user's location switch,
		// which defaults to on.
		if (CommonUtilities.getBeaconFunctionSetting(sp)) {
			Log.d(TAG, "\u30d3\u30fc\u30b3\u30f3\u6a5f\u80fd\u5229\u7528\u8a2d\u5b9a: ON");
			boolean aLocationSwitch = sp.getBoolean("pref_location_switch", true);
			Log.d(TAG, "Monitoring: \u30e6\u30fc\u30b6\u8a2d\u5b9a" + (aLocationSwitch?"ON":"OFF"));
			if (aLocationSwitch == true) {
				// A new handler replaces any earlier one, and the geofences are built from its
				// data.
				mGeofenceHandler = new GeofenceHandler(this, mGoogleApiClient);
				mGeofenceHandler.updateGeofence();
			}
		} else {
			Log.d(TAG, "\u30d3\u30fc\u30b3\u30f3\u6a5f\u80fd\u5229\u7528\u8a2d\u5b9a: OFF");
		}
	}

	private void startBeaconMonitoring() {
		Log.d(TAG, "startBeaconMonitoring");
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		// Uses the same two-level check as startMonitoring, with the beacon switch instead of the
		// location switch.
		if (CommonUtilities.getBeaconFunctionSetting(sp)) {
			Log.d(TAG, "\u30d3\u30fc\u30b3\u30f3\u6a5f\u80fd\u5229\u7528\u8a2d\u5b9a: ON");

			boolean aBeaconSwitch = sp.getBoolean("pref_beacon_switch", true);
			Log.d(TAG, "Monitoring: \u30e6\u30fc\u30b6\u8a2d\u5b9a" + (aBeaconSwitch?"ON":"OFF"));
			if (aBeaconSwitch == true) {
				final String tag = RegionMonitoringFragment.class.getSimpleName();
				FragmentManager fragmentManager = getFragmentManager();
				// The fragment is added once, by tag and without a view, and does the monitoring
				// itself. When it already exists, it is asked to start monitoring again instead.
				if (fragmentManager.findFragmentByTag(tag) == null) {
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					RegionMonitoringFragment fragment = new RegionMonitoringFragment();
					fragmentTransaction.add(fragment, tag);
					// commitAllowingStateLoss allows the commit after onSaveInstanceState. This
					// matters because the call can come from an async callback while the activity
					// is stopped.
					fragmentTransaction.commitAllowingStateLoss();
				} else {
					RegionMonitoringFragment fragment = (RegionMonitoringFragment) fragmentManager.findFragmentByTag(tag);
					fragment.startMonitoringBeacon();
				}
			}
		} else {
			Log.d(TAG, "\u30d3\u30fc\u30b3\u30f3\u6a5f\u80fd\u5229\u7528\u8a2d\u5b9a: OFF");
		}
	}
	
	private void stopMonitoring() {
		// Before any startMonitoring there is no handler, and so no geofence to remove.
		if (mGeofenceHandler != null) {
			mGeofenceHandler.offAllGeofences();
		}
	}

	private void stopBeaconMonitoring() {
		Log.d(TAG, "stopBeaconMonitoring");
		// Errors from the fragment lookup or the stop call are only printed, so logout and destroy
		// keep going.
		try {

			String tag = RegionMonitoringFragment.class.getSimpleName();
			FragmentManager fragmentManager = getFragmentManager();
			RegionMonitoringFragment fragment = (RegionMonitoringFragment) fragmentManager.findFragmentByTag(tag);
			if (fragment != null) {
				fragment.stopMonitoringBeacon();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	public class Clipboard {

		@JavascriptInterface
		public void copy(String text) {
			// Puts the text on the system clipboard as plain text under a fixed label, then
			// confirms with a long toast.
			ClipData cd = ClipData.newPlainText("simple text", text);
	        ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
	        cm.setPrimaryClip(cd);
	        notify("URL\u3092\u30b3\u30d4\u30fc\u3057\u307e\u3057\u305f\u3002");
		}

		private void notify(String message) {
			Toast.makeText(
					MainActivity.this, message, Toast.LENGTH_LONG).show();
		}

	}

	public class Message {

		@JavascriptInterface
		public void toast(String message) {
			// Shows the page's text in a short toast; dialog below shows it in a dialog with an OK
			// button that only closes it.
			Toast.makeText(
					MainActivity.this, message, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void dialog(String message) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
			dialogBuilder.setMessage(message);
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialogBuilder.setCancelable(true);
			AlertDialog dialog = dialogBuilder.create();
			dialog.show();
		}

	}

	public class Package {

		@JavascriptInterface
		public String versionName() throws PackageManager.NameNotFoundException {
			PackageManager packageManager = MainActivity.this.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(MainActivity.this.getPackageName(), PackageManager.GET_ACTIVITIES);
			return packageInfo.versionName;
		}

	}

	private class startMarket {
		@JavascriptInterface
		public void appname(String pname) {
			// Opens the store details page for whatever package name the page passes, through the
			// market: scheme.
			Uri uri = Uri.parse("market://details?id=" + pname);
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        startActivity(intent);
		}
	}

	// ユーザー退会処理
	public class WithdrawInterface{

		/**
		 * Created on demand and kept until releaseProgress, so repeated showProgress calls reuse
		 * one dialog.
		 */
		ProgressDialog progress;

		@JavascriptInterface
		public void invokeWithdraw(final int leaveReasonId, final String leaveRemarks) {


			final String title = "\u9000\u4f1a";
			final String message = "\u5168\u3066\u3054\u5229\u7528\u3044\u305f\u3060\u3051\u306a\u304f\u306a\u308a\u307e\u3059\u3002\u672c\u5f53\u306b\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f";

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
			dialogBuilder.setTitle(title);
			dialogBuilder.setMessage(message);
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					execWithdraw(leaveReasonId, leaveRemarks);
				}
			});
			dialogBuilder.setNegativeButton("\u30ad\u30e3\u30f3\u30bb\u30eb", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialogBuilder.setCancelable(true);
			AlertDialog dialog = dialogBuilder.create();
			dialog.show();

		}

		private void execWithdraw(int leaveReasonId, String leaveRemarks) {

			// The spinner stays up until the async result arrives, which blocks further input.
			showProgress();

			// Turns the page's HTML line breaks back into the platform's line separator before the
			// remarks are sent.
			final String remarksText = leaveRemarks.replaceAll("<br />", System.getProperty("line.separator"));

			SharedPreferences preferences = getSharedPreferences(
					"brand_pref", Activity.MODE_PRIVATE);
			String netShopMemberId = CommonUtilities.getNetShopMemberId(preferences);


			// The task receives three strings in order: member id, reason id as text, and remarks.
			new WithdrawMembershipAsyncTask().setListener(new WithdrawMembershipAsyncTask.OnResultListener() {

				@Override
				public void onResult(boolean isSuccess) {
					releaseProgress();

					final String title = "\u9000\u4f1a";
					String message;
					if (isSuccess) {
						message = "\u9000\u4f1a\u51e6\u7406\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f";
					} else {
						message = "\u9000\u4f1a\u51e6\u7406\u304c\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u901a\u4fe1\u74b0\u5883\u3092\u78ba\u8a8d\u306e\u4e0a\u3001\u518d\u5ea6\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002";
					}

					Log.d(TAG, message);

					// Only a successful withdrawal logs out and shows the agreement page. The
					// result dialog appears in both cases.
					if(isSuccess){
						// 退会時にログアウト処理
						MyApplication.getInstance().getLogoutService().logout();
						webClient.loadAgreementPage(webView);
					}

					// 退会処理実行メッセージ表示
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
					dialogBuilder.setTitle(title);
					dialogBuilder.setMessage(message);
					dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					dialogBuilder.setCancelable(true);
					AlertDialog dialog = dialogBuilder.create();
					dialog.show();

				}
			}).execute(netShopMemberId, String.valueOf(leaveReasonId), remarksText);


		}

		private void showProgress() {
			if (progress == null) {
				progress = new ProgressDialog(MainActivity.this);
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.setIndeterminate(true);
				progress.setCancelable(false);
			}
			progress.show();
			progress.setContentView(R.layout.mprogressdialog);
		}

		private void releaseProgress() {
			// Warns instead of failing when no dialog is showing.
			if (progress == null) {
				Log.w(TAG, "progress == null");
			} else {
				progress.dismiss();
				progress = null;
			}
		}

	}

	// アプリ内ログイン実行クラス
	public class Authentication{

		/**
		 * Holds the most recent spinner, which the private login dismisses in its finally block.
		 */
		private ProgressDialog progressDialog;

		/**
		 * Guards against starting a second login while the first is still setting up.
		 */
		private boolean loggingIn = false;

		private String errorMessage = "\u5165\u529b\u3055\u308c\u305f\u30ed\u30b0\u30a4\u30f3\u60c5\u5831\u306b\u8aa4\u308a\u304c\u3042\u308a\u307e\u3059\u3002";

		@JavascriptInterface
		public void login() {
			if (!loggingIn) {
				loggingIn = true;
				try {
					progressDialog = new ProgressDialog(MainActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();
					progressDialog.setContentView(R.layout.mprogressdialog);
					SharedPreferences preferences = getSharedPreferences("brand_pref", Activity.MODE_PRIVATE);
					AppKey appKey = CommonUtilities.getAppKey(preferences);
					if (appKey != null) {
						// Clearing type makes navigatePages ignore any push type still bound, so
						// this login goes to an explicit or default page instead.
						type = null;
						login(appKey, progressDialog);
					} else {
						progressDialog.dismiss();
					}
				} finally {
					loggingIn = false;
				}
			}
		}

		@JavascriptInterface
		public void login(final String mailAddress, final String password) {
			if (!loggingIn) {
				loggingIn = true;

				try {
					progressDialog = new ProgressDialog(MainActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();
					progressDialog.setContentView(R.layout.mprogressdialog);

					handler.post(new Runnable() {
						@Override
						public void run() {
							GetAppKeyAsyncTask getAppKeyAsyncTask = new GetAppKeyAsyncTask(mailAddress, password);
							getAppKeyAsyncTask.setOnResultListener(new GetAppKeyAsyncTask.OnResultListener() {
								@Override
								public void onResult(boolean success, AppKey result) {

									try {
										if (success) {
											// AppKeyを設定に保存
											SharedPreferences preferences = getSharedPreferences(
													"brand_pref", Activity.MODE_PRIVATE);
											CommonUtilities.setAppKey(preferences, result);
											// The page form is told of success before the key
											// login starts; the page then changes through
											// navigatePages.
											webView.loadUrl("javascript:loginForm.onSuccess()");

											login(result, progressDialog);

										} else {
											Log.w(TAG, "AppKey acquisition failure");
											progressDialog.dismiss();
											// The message is inserted between single quotes into
											// the script call for the form's failure handler.
											webView.loadUrl("javascript:loginForm.onFailure('" + errorMessage + "')");
										}
									} finally {
										loggingIn = false;
									}
								}
							});
							getAppKeyAsyncTask.execute();
						}
					});
				} catch (Exception e) {
					progressDialog.dismiss();
				}
			}
		}

		/**
		 * Uses AppKeyLoginAsyncTask directly rather than the shared AppKeyLogin, and always
		 * dismisses the dialog it is given, whatever the result.
		 */
		private void login(AppKey appKey, final ProgressDialog loginProgressDialog) {

			AppKeyLoginAsyncTask task = new AppKeyLoginAsyncTask(appKey);
			task.setOnResultListener(new AppKeyLoginAsyncTask.OnResultListener() {
				@Override
				public void onResult(boolean success, CookieStore cookieStore) {
					Log.d(TAG, "onResult");
					try {
						if (success) {
							Log.d(TAG, "success");

							setCookiesToWebView(cookieStore);
							// A current URL with an accessPage marker is routed by that marker;
							// any other URL goes through the extras-driven navigation.
							if (webView.getUrl().contains("accessPage=")){

								navigatePages(webView.getUrl());

							} else {
								navigatePages();
							}

						} else {
							Log.d(TAG, "failure");
							webView.loadUrl("javascript:loginForm.onFailure('" + errorMessage + "')");
						}
					} finally {
						loginProgressDialog.dismiss();
					}
				}
				
			});
			task.execute();
		}
	}

	// クーポン保存クラス
	public class Coupon {

		// リターンに指定する数値
		private static final int L_RET_ERROR = -1;		// 引数エラー
		/**
		 * Return codes for the coupon bridge. The page receives them as plain integers.
		 */
		private static final int L_RET_NO_CHANGE = 0;	// 変化無し
		private static final int L_RET_CHANGE = 1;		// 処理後

		/**
		 * クーポン情報を保存する
		 * (初回はユーザ情報も保存する)
		 * @return	-1	引数エラー
		 * 			 0	処理済み
		 */
		@JavascriptInterface
		public int saveCouponInfo(String aEventId, String aShopId, String aUseCountStr, String aMaxCountStr, String aMemberId) {
			// Starts as an error, so an empty argument or a count that is not an integer returns
			// -1.
			int result = L_RET_ERROR;

			// チェック
			if (TextUtils.isEmpty(aEventId) == false &&
					TextUtils.isEmpty(aShopId) == false &&
					TextUtils.isEmpty(aUseCountStr) == false &&
					TextUtils.isEmpty(aMaxCountStr) == false &&
					TextUtils.isEmpty(aMemberId) == false) {

				int aUseCount;
				try {
					// Non-numeric use or maximum counts return -1 before any record is written.
					aUseCount = Integer.parseInt(aUseCountStr);
				} catch (Exception e) {
					e.printStackTrace();
					return result;
				}
				int aMaxCount;
				try {
					aMaxCount = Integer.parseInt(aMaxCountStr);
				} catch (Exception e) {
					e.printStackTrace();
					return result;
				}

				// 情報保存
				CouponUtils aCu = new CouponUtils(MainActivity.this);
				CouponInfo aCouponInfo = aCu.searchCoupon(aEventId, aShopId);
				// Records are keyed by event and shop. A new pair stores the member and maximum
				// count too; an existing one only updates the use count.
				if (aCouponInfo == null) {
					// 存在しない場合、ユーザIDもついでに保存
					aCu.addCoupon(aEventId, aShopId, aMemberId, aUseCount, aMaxCount);
				} else {
					// 存在する場合
					aCu.updateCoupon(aEventId, aShopId, aUseCount);
				}
				// Both the add and the update paths return 0.
				result = L_RET_NO_CHANGE;
			}

			return result;
		}

		/**
		 * クーポンに利用したことを記録する
		 * @param pEventId
		 * @param pShopId
		 * @return	-1	クーポン情報が存在しない
		 * 			 0	処理済み
		 * 			 1	クーポンの使用上限に達した
		 */
		@JavascriptInterface
		public int useCoupon(String pEventId, String pShopId, String pMemberId) {
			int aRet = L_RET_NO_CHANGE;

			CouponUtils aCu = new CouponUtils(MainActivity.this);
			// Looks the coupon up by event only, ignoring the shop passed in.
			CouponInfo aCoupon = aCu.searchCoupon(pEventId);
			if (aCoupon == null) {
				aRet = L_RET_ERROR;
			} else {
				// DB登録済み回数を加算
				aCoupon.mUsedCount++;
				String aShopId = aCoupon.mShopId;
				// The new count is written under the shop id stored in the record, not the one
				// passed in.
				aCu.updateCoupon(pEventId, aShopId, aCoupon.mUsedCount);

				// リターンの数値をセット
				if (aCoupon.mUsedCount >= aCoupon.mMaxCount) {
					aRet = L_RET_CHANGE;
				}

				// サーバに実行結果を送信
				aCoupon.mShopId = pShopId;
				aCoupon.mMemberId = pMemberId;
				new CouponUseAsyncTask(MainActivity.this).execute(aCu, aCoupon);
			}

			return aRet;
		}
	}

	private class BackViewMyPage{
		/**
		 * Answer from the page's goBackViewMyPage script: true goes back a page on the UI thread,
		 * and false asks whether to close the app.
		 */
		@JavascriptInterface
		public void onGoBackViewMyPage(boolean val) {
			if(val){
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						webView.loadUrl("javascript:window.goBack()");
					}
				});
			}else{
				//アプリを終了しますダイアログ表示
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
				dialogBuilder.setTitle(R.string.confirm);
				dialogBuilder.setMessage("\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002\n\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f");
				dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						return;
					}
				});
				dialogBuilder.setCancelable(true);
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		}
	}

	//アプリを終了しますダイアログ表示
	private void confirmFinish(){
		// Exit confirmation used by the back key; OK finishes the activity and cancel only closes
		// the dialog.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
		dialogBuilder.setTitle(R.string.confirm);
		dialogBuilder.setMessage("\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002\n\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f");
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				return;
			}
		});
		dialogBuilder.setCancelable(true);
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	// セッション有効期限までの残り時間の取得
	private long getSessionRemaining() {
		SharedPreferences preferences = getSharedPreferences("brand_pref", Activity.MODE_PRIVATE);
		// A missing expiry defaults to -1, so the result is negative and the session counts as
		// expired.
		long expires = preferences.getLong("SESSION_EXPIRES", -1);
		long now = Calendar.getInstance().getTimeInMillis();
		// Milliseconds left, negative once the stored time has passed; for example, an expiry
		// stored 1800 seconds ago gives about -1,800,000.
		return expires - now;
	}

	// セッション期限切れの判定
	private boolean isExpiredSession() {
		// Zero left counts as expired, as does any negative value.
		return getSessionRemaining() <= 0L;
	}
	
	private void updateSessionExpires() {
		// Looks for the SESSION_TIMEOUT_IN_SECONDS cookie. Scanning does not stop at a match, so
		// the last one found wins, and a non-numeric value throws NumberFormatException from
		// Integer.valueOf.
		Integer timeoutInSeconds = 0;
		String cookies = CookieManager.getInstance().getCookie("https://points.example/myPoint");
		if (cookies != null){  
			for( String cookie : cookies.split(";")){
				String key = cookie.trim().split("=")[0];
				String val = "";
				if(cookie.trim().split("=").length > 1){
					val = cookie.trim().split("=")[1];
				}
				if ("SESSION_TIMEOUT_IN_SECONDS".equals(key)) {
					timeoutInSeconds = Integer.valueOf(val);
				}
			}
		}
		// With no positive timeout, the stored expiry is left as it was. For example, 1800 stores
		// now plus 1,800,000 ms, which startTimer then waits for.
		if (timeoutInSeconds > 0) {
			Log.d(TAG, "\u30bb\u30c3\u30b7\u30e7\u30f3\u671f\u9650\u66f4\u65b0 +" + timeoutInSeconds);
			Calendar expires = Calendar.getInstance();
			expires.add(Calendar.SECOND,  timeoutInSeconds);
			SharedPreferences preferences = getSharedPreferences("brand_pref", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("SESSION_EXPIRES", expires.getTimeInMillis());
			editor.commit();
		}
	}

	/**
	 * Runs on the Timer's background thread when the stored expiry is due.
	 */
	class SessionExpiredTimerTask extends TimerTask{
		@Override
		public void run() {
			// Clears the pending task first, so the startTimer calls below are allowed to schedule
			// a new one.
			stopTimer();
			if (MyApplication.getInstance().isLoggedIn()) {
				// An expired session is renewed with the stored key. Only a successful renewal
				// refreshes cookies and expiry and reschedules; after a failure no check is
				// pending until onResume restarts the timer.
				if (isExpiredSession()) {
					SharedPreferences preferences = getSharedPreferences("brand_pref", Activity.MODE_PRIVATE);
					AppKey appKey = CommonUtilities.getAppKey(preferences);
					AppKeyLoginAsyncTask task = new AppKeyLoginAsyncTask(appKey);
					task.setOnResultListener(new AppKeyLoginAsyncTask.OnResultListener() {
						@Override
						public void onResult(boolean success, CookieStore cookieStore) {
							if (success) {
								setCookiesToWebView(cookieStore);
								updateSessionExpires();
								startTimer();
							}
						}
					});
					task.execute();
				} else {
					// An expiry that moved later, for example after another login refreshed it,
					// just reschedules for the new time left.
					startTimer();
				}
			}
		}
	}

	private synchronized void startTimer() {
		// Schedules only when nothing is pending and the activity is alive, since onDestroy has
		// cancelled mTimer for good.
		if (mTimerTask == null && !isDestroyed()) {
			long remaining = getSessionRemaining();
			// An expiry already passed is checked after one second instead of being scheduled with
			// a negative delay.
			if (remaining <= 0) {
				remaining = 1000L; // 1秒
			}
			Log.d(TAG, "\u30bf\u30a4\u30de\u30fc\u958b\u59cb +" + remaining / 1000L);
			mTimerTask = new SessionExpiredTimerTask(); 
			mTimer.schedule(mTimerTask, remaining);
		}
	}

	private synchronized void stopTimer() {
		// cancel stops the pending run; clearing the field lets startTimer schedule again.
		if (mTimerTask != null) {
			Log.d(TAG, "\u30bf\u30a4\u30de\u30fc\u505c\u6b62");
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * 会員情報更新バッチ起動処理
	 */
	private void updateMemberBrandAppStartUsingDate() {
		Log.d(TAG, "updateMemberBrandAppStartUsingDate");
		// 条件は常に偽のため現状は実行されない
				if (!"".isEmpty()) {				
		 		String brandAppFirstUpdateFlg = CommonUtilities.getBrandAppStartUsingDateFlg(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
 				String brandAppFirstLoginFlg = CommonUtilities.getBrandAppFirstLoginFlg(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

		 		if("1".equals(brandAppFirstUpdateFlg) || "1".equals(brandAppFirstLoginFlg)) {
 					UpdateMemberBrandAppStartUsingDate task = new UpdateMemberBrandAppStartUsingDate(this, mProgress, 0);
 					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
 		 		}
 		 	}
	}

	// 位置情報利用許可取得処理
	private final int REQUEST_PERMISSION = 1000;

	public void checkPermission() {
		// Records true when fine location is already granted; otherwise the runtime request is
		// made. The recorded flag decides, in the login and onStart callbacks, whether monitoring
		// starts or stops.
		SharedPreferences spc = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		boolean checkLocationPermission = CommonUtilities.getLocationPermission(spc);
		Log.d(TAG, "checkPermission: " + checkLocationPermission);

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "checkPermission \u65e2\u306b\u8a31\u53ef: " + checkLocationPermission );
			// 許可されている
			CommonUtilities.setLocationPermisson(spc, true);
		} else {
			Log.d(TAG, "checkPermission \u62d2\u5426\u3057\u3066\u3044\u305f\u5834\u5408");
			// 拒否していた場合
			requestLocationPermission();
		}
	}
	// 許可を求める
	private void requestLocationPermission() {
		Log.d(TAG, "requestLocationPermission");
		SharedPreferences sprl = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		// Both branches make the same request. The stored flag is only provisional and is replaced
		// by onRequestPermissionsResult once the user answers.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {

			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
			Log.d(TAG, "requestLocationPermission \u8a31\u53ef\u3059\u308b");
			CommonUtilities.setLocationPermisson(sprl, true);
		} else {
			Log.d(TAG, "requestLocationPermission \u8a31\u53ef\u3057\u306a\u3044");
			// When no rationale is due, a short toast explains that some features cannot run
			// without the permission before the request is shown.
			Toast toast = Toast.makeText(this, "\u8a31\u53ef\u3055\u308c\u306a\u3044\u3068\u30a2\u30d7\u30ea\u306e\u5168\u3066\u306e\u6a5f\u80fd\u304c\u5b9f\u884c\u3067\u304d\u307e\u305b\u3093", Toast.LENGTH_SHORT);
			toast.show();

			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
			CommonUtilities.setLocationPermisson(sprl, false);
		}
		boolean locationPermission = CommonUtilities.getLocationPermission(sprl);
		Log.d(TAG, "requestLocationPermission: " + locationPermission);
	}

	// 許可ダイアログが出た結果をonRequestPermissionsResultで受け取る
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		Log.d(TAG, "onRequestPermissionsResult");
		SharedPreferences sprp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		boolean locationPermission = false;
		// Only the request code used by requestLocationPermission is handled here.
		switch (requestCode) {
			case REQUEST_PERMISSION: {

				// 使用が許可された
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					CommonUtilities.setLocationPermisson(sprp, true);
				} else {
					// それでも拒否された時の対応
					Toast toast = Toast.makeText(this, "\u4f4d\u7f6e\u60c5\u5831\u95a2\u9023\u6a5f\u80fd\u3092\u505c\u6b62\u3057\u305f\u72b6\u614b\u3067\u5b9f\u884c\u3057\u307e\u3059",Toast.LENGTH_SHORT);
					toast.show();
					CommonUtilities.setLocationPermisson(sprp, false);
			   }
				locationPermission = CommonUtilities.getLocationPermission(sprp);
				Log.d(TAG, "onRequestPermissionsResult REQUEST_PERMISSION: " + locationPermission);
			}
		}
	}

	public class Brightness {
		/**
		 * Starts at the override-none value, meaning the window follows the system brightness.
		 */
		private float brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

		@JavascriptInterface
		public void maximize() {
			brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			update();
		}

		@JavascriptInterface
		public void initialize() {
			brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			update();
		}

		private void update() {
			// Window attributes must be changed on the main thread, and bridge calls arrive on a
			// background thread, so the change is posted to the handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.screenBrightness = brightness;
						getWindow().setAttributes(lp);
					} catch (Exception e) {
						Log.d(TAG, e.getMessage());
						e.printStackTrace();
					}
				}
			});
		}
	}

	public class PushNotification {
		/**
		 * Fallback value only; the stored preference is what onResume reads to decide whether to
		 * register for push.
		 */
		private boolean pushPermission = false;

		@JavascriptInterface
		public void enable() {
			pushPermission = true;
			update();
		}

		@JavascriptInterface
		public void disable() {
			pushPermission = false;
			update();
		}

		/**
		 * Writes the flag that onResume checks before re-registering the device and sending its
		 * token.
		 */
		private void update() {
			Context context = getApplicationContext();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("canReceivePush", pushPermission);
			editor.commit();
		}

		@JavascriptInterface
		public boolean isEnabled() {
			Context context = getApplicationContext();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// The stored value wins; the field is used only when the key was never written.
			return sp.getBoolean("canReceivePush", pushPermission);
		}
	}

	/**
	 * Required by the fragment listener interface; the activity takes no action on fragment
	 * interactions.
	 */
	@Override
	public void onFragmentInteraction(Uri uri) {}
}
