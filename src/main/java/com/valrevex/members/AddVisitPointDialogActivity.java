/*
 * Shows the "message" extra from the launching intent in an alert with one OK button, and finishes
 * the activity once the dialog is dismissed, so the activity lives only as long as its dialog.
 */
package com.valrevex.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 来店ポイント付与結果ダイアログ
 */
public class AddVisitPointDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getIntent().getStringExtra("message"));
		builder.setPositiveButton(R.string.ok, null);
		// ダイアログを閉じたら終了する
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		builder.create().show();
	}
}
