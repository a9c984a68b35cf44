/*
 * Shows a push notification that arrived while the app is showing, using the intent's "pushTitle",
 * "pushBody" and "pushData" extras. Choosing to open passes the push data on to MainActivity, and
 * the activity finishes when the dialog closes either way.
 */
package com.valrevex.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * アプリ表示中に受信したプッシュ通知のダイアログ
 */
public class NotificationFragmentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String pushData = getIntent().getStringExtra("pushData");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getIntent().getStringExtra("pushTitle"));
		builder.setMessage(getIntent().getStringExtra("pushBody"));
		builder.setPositiveButton("開く", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// MainActivityにプッシュデータを渡して通知先のページを開く
				Intent intent = new Intent(NotificationFragmentActivity.this, MainActivity.class);
				intent.putExtra("pushData", pushData);
				intent.putExtra("com.nifcloud.mbaas.Data", pushData);
				// CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already in the task. It
				// closes the activities above it and delivers this intent through onNewIntent,
				// without creating a second instance.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		// ダイアログを閉じたら終了する
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		builder.create().show();
	}
}
