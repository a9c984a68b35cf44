/*
 * Runs as a background service that repeatedly scans for Bluetooth LE advertisements, decodes
 * beacons from them and, for registered beacons within range, carries out the action configured in
 * the local database. onStartCommand starts the scan thread and opens the database and DAOs that
 * every later step reads. mLeScanCallback decodes each advertisement and throttles repeats before
 * handing the beacon to onDiscover. Visit and purchase points go through an app-key login and then
 * a server request, limited per beacon by a last-grant time kept in shared preferences. News and
 * event actions become a dialog or status-bar notification, limited by the notification history.
 * Each notification is recorded locally and sent to the server together with earlier records that
 * failed to send.
 */
package com.valrevex.members;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.valrevex.members.db.DatabaseOpenHelper;
import com.valrevex.members.db.dao.BeaconActionDao;
import com.valrevex.members.db.dao.BeaconDao;
import com.valrevex.members.db.dao.BeaconNotificationHisDao;
import com.valrevex.members.db.dao.BeaconNotificationHisTransFilDao;
import com.valrevex.members.db.dao.BeaconShopDao;
import com.valrevex.members.db.dao.EventDao;
import com.valrevex.members.db.dao.NewsDao;
import com.valrevex.members.db.dao.ShopDao;
import com.valrevex.members.db.entity.BeaconActionEntity;
import com.valrevex.members.db.entity.BeaconEntity;
import com.valrevex.members.db.entity.BeaconNotificationHisEntity;
import com.valrevex.members.db.entity.BeaconNotificationHisTransFilEntity;
import com.valrevex.members.db.entity.BeaconShopEntity;
import com.valrevex.members.db.entity.EventEntity;
import com.valrevex.members.db.entity.NewsEntity;
import com.valrevex.members.db.entity.ShopEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconMonitoringService extends Service {
	private static final String TAG =
			BeaconMonitoringService.class.getSimpleName();
	/**
	 * Obtained in onStartCommand; both the scan thread and onDestroy use it to start and stop
	 * scans with the same callback.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Beacons seen since the last onStartCommand, matched by Beacon's own equality; each entry's
	 * detected time is the time of its last onDiscover, not its last sighting.
	 */
	private List<Beacon> mDetectedBeaconList;
	private SQLiteDatabase db;
	private BeaconDao beaconDao;
	private BeaconActionDao beaconActionDao;
	private BeaconShopDao beaconShopDao;
	private ShopDao shopDao;
	private BeaconNotificationHisDao beaconNotificationHisDao;
	private BeaconNotificationHisTransFilDao beaconNotificationHisTransFilDao;
	private NewsDao newsDao;
	private EventDao eventDao;
	/**
	 * Cleared only in onDestroy; the scan thread checks it once per loop, so the loop can run one
	 * more scan cycle after the service is destroyed.
	 */
	private volatile boolean running = true;
	/**
	 * Created once per service instance, so repeated onStartCommand calls do not start a second
	 * scan loop.
	 */
	private Thread scanThread;
	/**
	 * Both task fields are kept so that onDiscover can skip a new grant while a previous login or
	 * point request is still RUNNING.
	 */
	AppKeyLoginAsyncTask loginAsyncTask;
	AddPurchasePointAsyncTask addPurchasePointAsyncTask;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, so
	 * sendEmptyMessage from onDiscover shows the loading dialog on that thread; nothing happens if
	 * no main activity is registered.
	 */
	private android.os.Handler loadingProgressHandler = new android.os.Handler() {
		@Override
		public void handleMessage(Message msg) {
			Activity mainActivity = MyApplication.getInstance().getMainActivity();
			if (mainActivity != null) {
				DialogManarger.getInstance().setshowLoadingProgressDialogFlag(true);
				DialogManarger.getInstance().showLoadingProgressDialog(mainActivity);
			}
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		try {
			BluetoothManager bluetoothManager =
					(BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
			// getAdapter returns null on a device without Bluetooth, and the following call then
			// throws a RuntimeException, which the catch below handles.
			mBluetoothAdapter = bluetoothManager.getAdapter();

			// Starts scanning Bluetooth devices.
			mBluetoothAdapter.startLeScan(mLeScanCallback);

			// Each loop pass scans for two seconds and then stops, so the scan is restarted in
			// short cycles for as long as running is true.
			if (scanThread == null) {
				scanThread = new Thread(new Runnable() {
					@Override
					public void run() {
						while (running) {
							mBluetoothAdapter.startLeScan(mLeScanCallback);
							try {
								Thread.sleep(1000 * 2);
								// The stop is inside the try, so an interrupted sleep skips it and
								// the next pass calls startLeScan again without a stop in between.
								mBluetoothAdapter.stopLeScan(mLeScanCallback);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
				scanThread.start();
			}
		} catch (RuntimeException e) {
			// On failure the method returns before the list, database and DAOs are set up, so
			// onDiscover cannot look anything up until a later start succeeds.
			Log.w(TAG, e.toString());
			e.printStackTrace();
			return super.onStartCommand(intent, flags, startId);
		}
		// Replaced on every start command, so beacons seen before a restart count as new and fire
		// onDiscover again.
		mDetectedBeaconList = new ArrayList<>();
		// The database is opened once and kept across start commands; the DAOs are rebuilt each
		// time around the same connection, which onDestroy closes.
		if (db == null) {
			DatabaseOpenHelper databaseHelper = new DatabaseOpenHelper(getApplicationContext());
			db = databaseHelper.getWritableDatabase();
		}
		beaconDao = new BeaconDao(db);
		beaconActionDao = new BeaconActionDao(db);
		beaconShopDao = new BeaconShopDao(db);
		shopDao = new ShopDao(db);
		beaconNotificationHisDao = new BeaconNotificationHisDao(db);
		beaconNotificationHisTransFilDao = new BeaconNotificationHisTransFilDao(db);
		newsDao = new NewsDao(db);
		eventDao = new EventDao(db);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Setting the flag first ends the scan loop after its current cycle.
		running = false;
		try {
			// Wrapped because the adapter may never have been obtained if onStartCommand failed.
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		} catch (Exception e) {
			Log.w(TAG, e.toString());
			e.printStackTrace();
		}
		if (db != null) {
			db.close();
		}
		super.onDestroy();
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Called for every advertisement received; the decoded beacon carries its own
			// detection time, which the throttle below compares.
			Beacon decodedBeacon;
			try {
				decodedBeacon = Beacon.create(rssi, scanRecord);
				Log.d(TAG, "decoded");
			} catch (Beacon.BeaconDecodeException e) {
				// Advertisements that do not decode as beacons are dropped without logging.
				return;
			}
			try {
				onBeacon(decodedBeacon);
				// Throttling example: first sighting at t=0 is added and discovered; a sighting at
				// t=800 ms gives 800 > 1000 false and is ignored; one at t=1200 ms gives 1200 >
				// 1000, updates the stored time to 1200 and fires onDiscover again.
				int index = mDetectedBeaconList.indexOf(decodedBeacon);
				if (!mDetectedBeaconList.contains(decodedBeacon)) {
					mDetectedBeaconList.add(decodedBeacon);
					onDiscover(decodedBeacon);
				} else {
					if (index >= 0) {
						if (decodedBeacon.getDetectedDatetime().getTime() - mDetectedBeaconList.get(index).getDetectedDatetime().getTime() > 1000) {
							mDetectedBeaconList.get(index).setDetectedDatetime(decodedBeacon.getDetectedDatetime());
							onDiscover(decodedBeacon);
						}
					}
				}
			} catch (Exception e) {
				Log.w(TAG, e.toString());
				e.printStackTrace();
			}
		}
	};

	// デコードした直後に常にコールバック
	public void onBeacon(Beacon beacon) {
	}

	// 新たに検知したビーコン、または前回検知から1秒を超えて再検知したビーコンでコールバック
	public void onDiscover(final Beacon beacon) {
		Log.d(TAG, "onDiscover: Beacon: " + beacon.getProximityUUID() + ": " + beacon.getMajor() + ": " + beacon.getMinor());
		// Only logs the beacon id and distance; an unregistered beacon makes the lookup return
		// null, and the catch skips this log without affecting the checks below.
		try {
			BeaconEntity beaconEntity = beaconDao.findByBeaconInformation(beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor());
			Log.d(TAG, "Beacon: " + beaconEntity.getBeaconId() + ": Distance: " + Double.toString(beacon.calculateDistance()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			List<RegionNotificationContent> notificationContentList = new ArrayList<>();

			// Double.compare(...) > 0 passes only distances strictly above the limit, so 10.0 is
			// still handled and 10.01 is dropped; controls 3 and 4 narrow this to 5 below.
			if (Double.compare(beacon.calculateDistance(), 10) > 0) {
				Log.d(TAG, "ビーコンとの距離が一定範囲外です: " + beacon.calculateDistance());
				return;
			}

			BeaconEntity beaconEntity = beaconDao.findByBeaconInformation(beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor());
			if (beaconEntity == null) {
				Log.d(TAG, "検知したビーコンの識別子が未登録です: " + beacon.getProximityUUID() + ": " + beacon.getMajor() + ": " + beacon.getMinor());
				return;
			}
			BeaconActionEntity beaconActionEntity = beaconActionDao.findByBeaconId(beaconEntity.getBeaconId());
			if (beaconActionEntity == null) {
				Log.d(TAG, "beaconActionデータが存在しない: " + beaconEntity.getBeaconId());
				return;
			}

			// Control values: 4 grants a purchase point through AddPurchasePointAsyncTask, 3
			// requests a visit point, 1 and 2 check news or event data and then fall through to
			// the notification path, and any other value goes straight to that path.
			if (beaconActionEntity.getControlId() == 4) {
				Log.d(TAG, "来店ポイント（購入ポイント付与）");
				if (Double.compare(beacon.calculateDistance(), 5) > 0) {
					Log.d(TAG, "ビーコンとの距離が一定範囲外です");
					return;
				}

				// A null result means no earlier grant was recorded or it could not be loaded,
				// which allows the grant.
				VisitPointLastInfo visitPointLastInfo = getVisitPointLastInfo(beaconEntity.getBeaconId());


				if (visitPointLastInfo != null) {
					int controlVal = beaconActionEntity.getControlVal();
					if (!visitPointLastInfo.checkElapsed(controlVal)) {
						Log.d(TAG, "来店付与ポイント: 前回付与日時から指定時間経過していない: " + controlVal);
						return;
					}
				}

				// A login or purchase request still RUNNING means a grant is in progress, so this
				// detection is dropped rather than queued.
				if ((loginAsyncTask != null && loginAsyncTask.getStatus() == AsyncTask.Status.RUNNING) ||
						(addPurchasePointAsyncTask != null && addPurchasePointAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
					Log.d(TAG, "AsyncTask実行中のため処理終了");
					return;
				}

				// ポイント付与する
				Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vib.vibrate(500);

				// Shown before the login starts; every path through the listeners below clears the
				// flag and hides the dialog again.
				loadingProgressHandler.sendEmptyMessage(0);
				final SharedPreferences sp = getSharedPreferences("brand_pref", MODE_PRIVATE);
				AppKey appKey = CommonUtilities.getAppKey(sp);
				loginAsyncTask = new AppKeyLoginAsyncTask(appKey);
				loginAsyncTask.setOnResultListener(new AppKeyLoginAsyncTask.OnResultListener() {
					@Override
					public void onResult(boolean result, CookieStore cookieStore) {
						try {
							// The login cookies are copied into the WebView cookie store before
							// the purchase request is made.
							setCookiesToWebView(cookieStore);
							// Checked again after the login because a grant may have been recorded
							// while the login ran.
							VisitPointLastInfo visitPointLastInfo = getVisitPointLastInfo(beaconEntity.getBeaconId());
							if (visitPointLastInfo != null) {
								int controlVal = beaconActionEntity.getControlVal();
								if (!visitPointLastInfo.checkElapsed(controlVal)) {
									Log.d(TAG, "来店付与ポイント: 前回付与日時から指定時間経過していない: " + controlVal);
									DialogManarger.getInstance().setshowLoadingProgressDialogFlag(false);
									DialogManarger.getInstance().hideShowLoadingProgressDialog();
									return;
								}
							}
							addPurchasePointAsyncTask = new AddPurchasePointAsyncTask(BeaconMonitoringService.this);
							addPurchasePointAsyncTask.setListener(new AddPurchasePointAsyncTask.OnResultListener() {
								@Override
								public void onResult(boolean success, HashMap<String, String> result) {
									try {
										// A missing or failed result shows a failure message; a
										// returned SpecialGrantPoint of 0 or less means no points
										// were given, and a positive value means points were
										// granted.
										if (success && result != null && result.get("SpecialGrantPoint") != null) {
											Log.d(TAG, result.get("SpecialGrantPoint"));

											// Integer.valueOf throws on a non-numeric value; the
											// finally still hides the dialog, but the grant time
											// is not recorded in that case.
											Integer point = Integer.valueOf(result.get("SpecialGrantPoint"));
											if (point <= 0) {
												RegionNotifier notifier = new RegionNotifier(BeaconMonitoringService.this);
												notifier.addVisitPointResultDialog("既にポイントが付与されているか、付与対象条件が満たされていません。");
											}
											else {
												RegionNotifier notifier = new RegionNotifier(BeaconMonitoringService.this);
												notifier.addVisitPointResultDialog("ポイントを付与しました");
											}
										}
										else {
											RegionNotifier notifier = new RegionNotifier(BeaconMonitoringService.this);
											notifier.addVisitPointResultDialog("ポイント付与に失敗しました");
										}

										//ビーコンIDごとの前回付与日時保持用（今回成否判断は関係ない）
										updateVisitPointLastInfo(beaconEntity.getBeaconId(), new Date());
									}
									finally {
										// Runs whatever the result, so the loading dialog never
										// stays open after the purchase request completes.
										DialogManarger.getInstance().setshowLoadingProgressDialogFlag(false);
										DialogManarger.getInstance().hideShowLoadingProgressDialog();
									}
								}
							});
							// The purchase item code configured on the beacon action is the only
							// argument passed to the request.
							addPurchasePointAsyncTask.execute(String.valueOf(beaconActionEntity.getPurchaseItemCd()));
						} catch (Exception e) {
							e.printStackTrace();
							DialogManarger.getInstance().setshowLoadingProgressDialogFlag(false);
							DialogManarger.getInstance().hideShowLoadingProgressDialog();
						}
					}
				});
				loginAsyncTask.execute();
				return;
			}
			else if (beaconActionEntity.getControlId() == 3) {
				// Visit points use the same 5 m limit and last-grant check as control 4, but
				// without the loading dialog.
				if (Double.compare(beacon.calculateDistance(), 5) > 0) {
					Log.d(TAG, "ビーコンとの距離が一定範囲外です");
					return;
				}

				VisitPointLastInfo visitPointLastInfo = getVisitPointLastInfo(beaconEntity.getBeaconId());
				if (visitPointLastInfo != null) {
					int controlVal = beaconActionEntity.getControlVal();
					if (!visitPointLastInfo.checkElapsed(controlVal)) {
						Log.d(TAG, "来店付与ポイント: 前回付与日時から指定時間経過していない: " + controlVal);
						return;
					}
				}

				// eventId is taken from the action id and shopId from the shop linked to the
				// beacon; with no linked shop no request is made.
				final HashMap<String, String> requestParam = new HashMap<>();
				ShopEntity shopEntity = getShopEntry(beaconEntity.getBeaconId());
				if (shopEntity != null) {
					requestParam.put("eventId", Integer.toString(beaconActionEntity.getActionId()));
					requestParam.put("shopId", Integer.toString(shopEntity.getShopId()));
					// Only the login task is checked here, unlike control 4, which also checks the
					// purchase task.
					if (loginAsyncTask != null && loginAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
						Log.d(TAG, "AsyncTask実行中のため処理終了");
						return;
					}
					final SharedPreferences sp = getSharedPreferences("brand_pref", MODE_PRIVATE);
					AppKey appKey = CommonUtilities.getAppKey(sp);
					loginAsyncTask = new AppKeyLoginAsyncTask(appKey);
					loginAsyncTask.setOnResultListener(new AppKeyLoginAsyncTask.OnResultListener() {
						@Override
						public void onResult(boolean result, CookieStore cookieStore) {
							// The login result flag is not examined, so the visit point request is
							// made even when the result is false.
							setCookiesToWebView(cookieStore);
							VisitPointLastInfo visitPointLastInfo = getVisitPointLastInfo(beaconEntity.getBeaconId());
							if (visitPointLastInfo != null) {
								int controlVal = beaconActionEntity.getControlVal();
								if (!visitPointLastInfo.checkElapsed(controlVal)) {
									return;
								}
							}
							// The grant time is recorded right after the request is sent, before
							// its response arrives.
							addVisitPoint(requestParam);
							updateVisitPointLastInfo(beaconEntity.getBeaconId(), new Date());
						}
					});
					loginAsyncTask.execute();
				}
				return;
			}
			else if (beaconActionEntity.getControlId() == 1) {
				// News actions are notified only while the news row exists and is within its
				// publication period.
				NewsEntity newsEntity = newsDao.findByNewsId(beaconActionEntity.getActionId());
				if (newsEntity == null) {
					Log.d(TAG, "newsデータが存在しない: " + beaconActionEntity.getActionId());
					return;
				}
				if (!CommonUtilities.checkNewsInPeriod(newsEntity)) {
					Log.d(TAG, "お知らせの掲載期間外です");
					return;
				}
			}
			else if (beaconActionEntity.getControlId() == 2) {
				// Event actions are notified only while the event row exists and
				// CommonUtilities.checkEventAvailable accepts it.
				EventEntity eventEntity = eventDao.findByEventId(beaconActionEntity.getActionId());
				if (eventEntity == null) {
					Log.d(TAG, "eventデータが存在しない: " + beaconActionEntity.getActionId());
					return;
				}
				if (!CommonUtilities.checkEventAvailable(eventEntity)) {
					return;
				}
			}

			// 前回通知日時から指定時間経過していれば通知対象とする
			BeaconNotificationHisEntity beaconNotificationHisEntity = beaconNotificationHisDao.findByBeaconIdOfLatestUpdate(beaconActionEntity.getBeaconId());
			// The latest history entry for this beacon decides the interval; controlVal is the
			// minimum number of seconds between notifications.
			if (canNotification(beaconNotificationHisEntity, beaconActionEntity.getControlVal())) {
				BeaconShopEntity beaconShopEntity = beaconShopDao.findByBeaconId(beaconEntity.getBeaconId());
				if (beaconShopEntity != null) {
					ShopEntity shopEntity = shopDao.findByShopId(beaconShopEntity.getShopId());
					if (shopEntity != null) {
						if (!"".isEmpty()) {
							String brandIds = shopEntity.getBrandIds();
							if (!brandIds.contains("##")) {
								return;
							}
						}
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// The member id is read from the default shared preferences, while the app
						// key used for logins comes from the brand_pref file.
						RegionNotificationContent beaconNotificationContent =
								new RegionNotificationContent(shopEntity.getShopId(), beaconActionEntity.getBeaconId()
										, CommonUtilities.getLoginMemberId(sp), beaconActionEntity.getActionId(),
										beaconActionEntity.getControlId(),
										shopEntity.getLatitude(), shopEntity.getLongitude());
						// The list holds at most this one entry, so the loop below runs once or
						// not at all.
						notificationContentList.add(beaconNotificationContent);
					}
					else {
						Log.d(TAG, "shopデータが存在しない: " + beaconShopEntity.getShopId());
					}
				}
				else {
					Log.d(TAG, "beaconShopデータが存在しない: " + beaconEntity.getBeaconId());
				}
			}
			else {
				Log.d(TAG, "前回通知日時から指定時間経過していない: " + beaconActionEntity.getControlVal());
			}

			// Each notification vibrates, then appears as a dialog when the app is in the
			// foreground and as a status-bar notification otherwise.
			RegionNotifier notifier = new RegionNotifier(this);
			for (RegionNotificationContent notificationContent : notificationContentList) {
				Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vib.vibrate(500);
				if (CommonUtilities.isForeground(this)) {
					Log.d(TAG, "イベント/お知らせをダイアログで通知する: " + beaconActionEntity.getActionId());
					notifier.dialog(notificationContent);
				}
				else {
					Log.d(TAG, "イベント/お知らせをステータス通知する: " + beaconActionEntity.getActionId());
					notifier.statusBar(notificationContent);
				}
				// The local history row is written before the upload, so the interval check counts
				// this notification whether or not sending succeeds.
				BeaconNotificationHisEntity beaconNotificationHisEntityBeInserted = new BeaconNotificationHisEntity();
				beaconNotificationHisEntityBeInserted.setBeaconId(notificationContent.getBeaconId());
				beaconNotificationHisEntityBeInserted.setControlId(notificationContent.getControlId());
				beaconNotificationHisEntityBeInserted.setActionId(notificationContent.getActionId());
				beaconNotificationHisEntityBeInserted.setMemberId(notificationContent.getMemberId());
				beaconNotificationHisEntityBeInserted.setNotificationDatetime(new Date());
				beaconNotificationHisDao.insert(beaconNotificationHisEntityBeInserted);

				// 未送信分を含めて通知履歴をサーバへ送信する
				List<BeaconNotificationHisTransFilEntity> beaconNotificationHisTransFilEntityList = beaconNotificationHisTransFilDao.findAll();
				// The current notification goes first, followed by every record still waiting in
				// the pending table.
				JSONArray jsonTransFilArray = new JSONArray();
				jsonTransFilArray.put(createNotificationHisJsonObject(notificationContent));
				for (BeaconNotificationHisTransFilEntity beaconNotificationHisTransFilEntity : beaconNotificationHisTransFilEntityList) {
					jsonTransFilArray.put(createNotificationHisJsonObject(beaconNotificationHisTransFilEntity));
				}
				Uri.Builder builder = new Uri.Builder();
				builder.scheme("https");
				builder.authority("service-host.example");
				builder.path("/myPoint/coupon/updateBeaconNotifHisList");
				builder.appendQueryParameter("t", "YOUR_API_TOKEN");
				builder.appendQueryParameter("json", Uri.encode(jsonTransFilArray.toString()));
				// The JSON text is encoded before being appended as a parameter, and the whole URL
				// is decoded once after it is built.
				String url = Uri.decode(builder.build().toString());
				HttpAsyncTask httpAsyncTask = new HttpAsyncTask() {
					@Override
					protected void onPostExecute(String result) {
						Log.d(TAG, "onPostExecute");
						try {
							// A null result is treated as failure; any non-null response counts as
							// success.
							if (result != null) {
								Log.d(TAG, "通知履歴の送信成功");
								// Only the pending rows read before the request are deleted, so
								// rows added while it was in flight stay for the next upload.
								for (BeaconNotificationHisTransFilEntity sent : beaconNotificationHisTransFilEntityList) {
									beaconNotificationHisTransFilDao.delete(sent.getRowId());
								}
							}
							else {
								Log.d(TAG, "通知履歴の送信失敗");
								// Only the current notification is queued; the earlier pending
								// rows are still in the table because nothing was deleted.
								registerNotificationHisTransFil(notificationContent);
							}
						} catch (Exception e) {
							Log.w(TAG, e.toString());
							e.printStackTrace();
						}
					}
				};
				Log.d(TAG, "通知履歴を送信する");
				httpAsyncTask.execute(url);
			}
		} catch (Exception e) {
			Log.w(TAG, e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Follows the beacon-to-shop link to the shop row and returns null, with a log, when either
	 * the link or the shop is missing.
	 */
	private ShopEntity getShopEntry(int beaconId) {
		BeaconShopEntity beaconShopEntity = beaconShopDao.findByBeaconId(beaconId);
		if (beaconShopEntity != null) {
			ShopEntity shopEntity = shopDao.findByShopId(beaconShopEntity.getShopId());
			if (shopEntity != null) {
				return shopEntity;
			}
			else {
				Log.d(TAG, "shopデータが存在しない: " + beaconShopEntity.getShopId());
			}
		}
		else {
			Log.d(TAG, "beaconShopデータが存在しない: " + beaconId);
		}
		return null;
	}

	/**
	 * Vibrates to acknowledge the detection before the visit point request is sent.
	 */
	private void addVisitPoint(HashMap<String, String> requestParam) {
		Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vib.vibrate(500);
		requestToMyPointForAddVisitPoint(requestParam);
	}

	/**
	 * Last-grant times are stored per beacon in the visit_point_last_info preferences; a missing
	 * entry or a load error gives null, which callers treat as no limit.
	 */
	private VisitPointLastInfo getVisitPointLastInfo(int beaconId) {
		VisitPointLastInfo visitPointLastInfo = null;
		SharedPreferences sp = getSharedPreferences("visit_point_last_info", MODE_PRIVATE);
		if (VisitPointLastInfo.exists(sp, beaconId)) {
			try {
				visitPointLastInfo = VisitPointLastInfo.load(sp, beaconId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return visitPointLastInfo;
	}

	/**
	 * Errors while saving are only logged, so a failed save leaves the previous time and the next
	 * detection may grant again.
	 */
	private void updateVisitPointLastInfo(int beaconId, Date lastRequestDate) {
		SharedPreferences sp = getSharedPreferences("visit_point_last_info", MODE_PRIVATE);
		try {
			VisitPointLastInfo visitPointLastInfo = new VisitPointLastInfo(sp, beaconId, lastRequestDate);
			visitPointLastInfo.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the token, event id and shop id as query parameters and shows the outcome in a dialog
	 * when the response arrives.
	 */
	private void requestToMyPointForAddVisitPoint(HashMap<String, String> requestParam) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https");
		builder.authority("service-host.example");
		builder.path("/myPoint/coupon/addVisitPoint");
		builder.appendQueryParameter("t", "YOUR_API_TOKEN");
		builder.appendQueryParameter("eventId", requestParam.get("eventId"));
		builder.appendQueryParameter("shopId", requestParam.get("shopId"));
		String url = Uri.decode(builder.build().toString());
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask() {
			@Override
			protected void onPostExecute(String result) {
				Log.d(TAG, "onPostExecute");
				try {
					Log.d(TAG, "来店ポイント付与結果: " + result);
					// A null response is parsed as an empty object, so a network failure ends with
					// a null status and the communication error message.
					JSONObject resultObj = new JSONObject(result == null ? "{}" : result);
					String resultAddVisitPoint = resultObj.optString("status", null);
					String resultMsg = "";
					// "success" and "false" are the only statuses mapped; any other status leaves
					// the message empty and still shows the dialog.
					if (resultAddVisitPoint == null) {
						resultMsg = "通信にエラーがありました。";
					}
					else {
						if (resultAddVisitPoint.equals("success")) {
							resultMsg = "ポイントを付与しました";
						}
						else if (resultAddVisitPoint.equals("false")) {
							resultMsg = "制限によりポイントが付与できませんでした";
						}
					}
					RegionNotifier notifier = new RegionNotifier(BeaconMonitoringService.this);
					notifier.addVisitPointResultDialog(resultMsg);
				} catch (Exception e) {
					Log.w(TAG, e.toString());
					e.printStackTrace();
				}
			}
		};
		httpAsyncTask.execute(url);
	}

	/**
	 * Example: last notification 90 s ago with controlVal 60 gives 90 >= 60, so notify; 59,999 ms
	 * is truncated to 59 s and gives false.
	 */
	private boolean canNotification(BeaconNotificationHisEntity beaconNotificationHisEntity, int controlVal) {
		if (beaconNotificationHisEntity == null ||
				beaconNotificationHisEntity.getNotificationDatetime() == null) {
			return true;
		}
		else {
			long notificationInterval = (new Date().getTime() - beaconNotificationHisEntity.getNotificationDatetime().getTime()) / 1000;
			if (notificationInterval >= controlVal) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds one entry of the uploaded history array from a new notification; every value is sent
	 * as a string.
	 */
	private JSONObject createNotificationHisJsonObject(RegionNotificationContent notification) {
		JSONObject json = new JSONObject();
		try {
			json.put("t", "YOUR_API_TOKEN");
			json.put("beaconId", Integer.toString(notification.getBeaconId()));
			// A new notification has no shop in its payload, so shopId is always sent empty here.
			json.put("shopId", "");
			json.put("controlId", Integer.toString(notification.getControlId()));
			json.put("actionId", Integer.toString(notification.getActionId()));
			json.put("memberId", Integer.toString(notification.getMemberId()));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return json;
	}

	/**
	 * Builds an upload entry from a pending row; null beacon or shop ids become empty strings, so
	 * every entry has the same keys.
	 */
	private JSONObject createNotificationHisJsonObject(BeaconNotificationHisTransFilEntity notificationHisTransFil) {
		JSONObject json = new JSONObject();
		try {
			json.put("t", "YOUR_API_TOKEN");
			if (notificationHisTransFil.getBeaconId() != null) {
				json.put("beaconId", notificationHisTransFil.getBeaconId());
			}
			else {
				json.put("beaconId", "");
			}

			if (notificationHisTransFil.getShopId() != null) {
				json.put("shopId", notificationHisTransFil.getShopId());
			}
			else {
				json.put("shopId", "");
			}
			json.put("controlId", Integer.toString(notificationHisTransFil.getControlId()));
			json.put("actionId", Integer.toString(notificationHisTransFil.getActionId()));
			json.put("memberId", Integer.toString(notificationHisTransFil.getMemberId()));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return json;
	}

	/**
	 * Queues a notification whose upload failed; these rows are resent with the next notification
	 * and deleted once an upload succeeds.
	 */
	private void registerNotificationHisTransFil(RegionNotificationContent notification) {
		BeaconNotificationHisTransFilEntity notificationHisTransFilEntity = new BeaconNotificationHisTransFilEntity();
		notificationHisTransFilEntity.setBeaconId(notification.getBeaconId());
		notificationHisTransFilEntity.setControlId(notification.getControlId());
		notificationHisTransFilEntity.setActionId(notification.getActionId());
		notificationHisTransFilEntity.setMemberId(notification.getMemberId());
		notificationHisTransFilEntity.setUpdateDatetime(new Date());
		beaconNotificationHisTransFilDao.insert(notificationHisTransFilEntity);
	}

	/**
	 * Resolves a beacon through its registered row and shop link to a Shop value, returning null
	 * when the link or the shop row is missing.
	 */
	private Shop getShopByBeacon(Beacon beacon) {
		BeaconEntity beaconEntity = beaconDao.findByBeaconInformation(beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor());
		BeaconShopEntity beaconShopEntity = beaconShopDao.findByBeaconId(beaconEntity.getBeaconId());
		if (beaconShopEntity != null) {
			ShopEntity shopEntity = shopDao.findByShopId(beaconShopEntity.getShopId());
			if (shopEntity != null) {
				return new Shop(shopEntity.getShopId(), shopEntity.getBrandIds(), shopEntity.getLatitude(), shopEntity.getLongitude());
			}
		}
		return null;
	}

	private void setCookiesToWebView(CookieStore cookieStore) {
		// 既存のCookieを一度消してから設定し直す
		CookieManager.getInstance().removeAllCookie();
		// Each login cookie is set for both myPoint URLs with the Secure attribute, and the store
		// is synced after every cookie.
		List<Cookie> cookieList = cookieStore.getCookies();
		for (Cookie cookie : cookieList) {
			Log.d(TAG, "cookie.: " + cookie.getName());
			CookieManager.getInstance().setCookie("https://service-host.example/myPoint", cookie.getName() + "=" + cookie.getValue() + "; Secure");
			CookieManager.getInstance().setCookie("https://points.example/myPoint", cookie.getName() + "=" + cookie.getValue() + "; Secure");
			CookieSyncManager.getInstance().sync();
		}
	}
}
