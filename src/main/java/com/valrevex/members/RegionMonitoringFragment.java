/*
 * A fragment without a view that starts beacon monitoring through BeaconController as soon as it
 * is created. Stopping happens only when a caller invokes stopMonitoringBeacon.
 */
package com.valrevex.members;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;

/**
 * Beacon監視を開始／停止する画面なしのFragment
 */
public class RegionMonitoringFragment extends Fragment {

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 追加されたら監視を開始する
		startMonitoringBeacon();
	}

	public void startMonitoringBeacon() {
		BeaconController.startMonitoring();
	}

	public void stopMonitoringBeacon() {
		BeaconController.stopMonitoring();
	}
}
