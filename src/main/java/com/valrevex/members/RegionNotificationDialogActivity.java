/*
 * Shows the intent's "message" extra in an alert. OK passes the "url" extra to MainActivity as
 * "webUrl" to open that page, Cancel only closes the dialog, and the activity finishes on
 * dismissal either way.
 */
package com.valrevex.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * 店舗・ビーコンのお知らせダイアログ
 */
public class RegionNotificationDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String url = getIntent().getStringExtra("url");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getIntent().getStringExtra("message"));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// MainActivityでお知らせのページを開く
				Intent intent = new Intent(RegionNotificationDialogActivity.this, MainActivity.class);
				intent.putExtra("webUrl", url);
				// With these flags, a MainActivity already in the task is brought forward and
				// receives the URL, and no new instance is stacked on top.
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
