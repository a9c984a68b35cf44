/*
 * Starts the beacon monitoring service only if the device has Bluetooth LE on API 18 or later, the
 * app's beacon setting is on, the user's beacon preference is on and Bluetooth is enabled; the
 * first failed check logs why and returns. Stopping needs no checks.
 */
package com.valrevex.members;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Beaconの検知を開始／停止します。
 *
 * */

public class BeaconController {

	private static final String TAG = BeaconController.class.getSimpleName();

	static public void startMonitoring(){

		Context context = MyApplication.getInstance().getApplicationContext();

		// BLE非対応端末では動作させない
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
				|| !context.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.d(TAG, "BLE非対応です");
			return;
		}

		// 設定を取得
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		// アプリでのビーコン機能利用に対する設定値を取得
		boolean func_setting = CommonUtilities.getBeaconFunctionSetting(sp);
		if (!func_setting) {
			Log.d(TAG, "ビーコン機能利用設定がOFFです");
			return;
		}

		// ユーザ設定を取得
		boolean beacon_switch = sp.getBoolean("pref_beacon_switch", true);
		// A missing preference counts as on, so monitoring starts until the user turns it off.
		if (!beacon_switch) {
			Log.d(TAG, "ユーザ設定がOFFです");
			return;
		}

		// Bluetoothの状態を取得
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		boolean btSwState = ba.isEnabled();
		if (!btSwState) {
			Log.d(TAG, "BluetoothがOFFです");
			return;
		}

		// Beacon検出処理
		Log.d(TAG, "Beacon検知を開始する");
		Intent i = new Intent(context, BeaconMonitoringService.class);
		// Calling this while the service already runs delivers another start request instead of
		// creating a second instance.
		context.startService(i);

	}

	static public void stopMonitoring() {

		// Beacon監視サービスを停止
		Context context = MyApplication.getInstance().getApplicationContext();
		Intent intent = new Intent(context, BeaconMonitoringService.class);
		// Returns quietly if the service is not running.
		context.stopService(intent);

	}
}
