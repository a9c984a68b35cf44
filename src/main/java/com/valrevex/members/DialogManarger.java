/*
 * Shows the app's startup dialogs through one shared instance: a push-permission prompt, a
 * newer-version notice and a loading spinner. Either push button records the answer in the default
 * SharedPreferences, runs checkUpdate, and then asks for the spinner. checkUpdate compares the
 * installed, stored and store versions and may open the version notice. The two
 * AlertDialog.Builder fields double as open-dialog markers: showLoadingProgressDialog draws the
 * spinner only when both are null and setshowLoadingProgressDialogFlag has enabled it, and each
 * button handler nulls its builder before asking for the spinner. Showing either alert dismisses a
 * visible spinner.
 */
package com.valrevex.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

/**
 * ダイアログ管理クラス
 */
public class DialogManarger {

    private static final String TAG = "DialogManarger";

    /** インスタンス */
    private static final DialogManarger instance = new DialogManarger();

    /** 進捗中ダイアログフラグ */
    private boolean mIsShowLoadingProgressDialog = false;


    /**
     * コンストラクタ
     */
    private DialogManarger() {
    }

    /**
     * インスタンス取得
     */
    public static DialogManarger getInstance() {
        // Created eagerly when the class loads, so every caller shares the same builders, spinner
        // and flag.
        return instance;
    }

    /**
     * プッシュ通知許可ダイアログを表示する。
     * どちらのボタンでもアップデートチェックを行う。
     * 許可した場合はプッシュ通知の登録を行う。
     *
     * @param context activityコンテキスト
     * @param activity activityインスタンス
     */
    @SuppressWarnings("deprecation")
    public void showUsePushNotificationDialog(final Context context, final Activity activity) {

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Assigned to the field rather than a local, so it marks the prompt as open and blocks
        // showLoadingProgressDialog until a button clears it.
        mAlert = new AlertDialog.Builder(context);
        // ダイアログの設定
        mAlert.setTitle("“LINKS”はあなたにプッシュ通知を送信します");
        mAlert.setMessage("アプリがあなたにプッシュ通知を送信します。よろしいですか？");
        // Not cancelable, so the prompt closes only through a button, and the preference writes
        // and update check always run.
        mAlert.setCancelable(false);

        // 「いいえ」時の処理
        mAlert.setPositiveButton(R.string.no_thankyou, new DialogInterface.OnClickListener() {
            // The positive slot carries the no_thankyou label, so declining records only
            // firstPushAsked and leaves canReceivePush as it was.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // プリファレンスに配信許可を確認した記録を残す
                sp.edit().putBoolean("firstPushAsked", true).commit();

                // checkUpdate rethrows a store-lookup failure as RuntimeException, and
                // compareVersion can throw on non-numeric parts. Catching here lets the dialog
                // still close and the spinner still be requested.
                try {
                    // プレイストアにあるバージョンと端末のバージョンを比べる
                    checkUpdate(context,activity);
                } catch (Exception e) {
                    Log.d("DialogManarger","更新チェックエラー");
                }

                dialog.dismiss();
                // メモリ開放の為mAlertをnullに設定する
                mAlert = null;
                // Called after mAlert is nulled. If checkUpdate opened the version notice,
                // mNotifyLatestVersionDialog is set, so the spinner stays hidden until that notice
                // is closed.
                showLoadingProgressDialog(context);
            }
        });
        // OK時の処理
        mAlert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            // The negative slot carries the ok label, so this is the accept path; it stores
            // canReceivePush as well as firstPushAsked.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // プリファレンスにプッシュ配信を許可した記録フラグを立てる
                sp.edit().putBoolean("canReceivePush", true).commit();
                // プリファレンスに配信許可をした記録を残す
                sp.edit().putBoolean("firstPushAsked", true).commit();
                // アップデートチェック
                try {
                    checkUpdate(context,activity);
                } catch (Exception e) {
                    Log.d("DialogManarger","更新チェックエラー");
                }

                // PUSH配信許可状態取得
                boolean canPush = sp.getBoolean("canReceivePush",false);
                // Reads back the flag committed just above, so on this path it is true and
                // NCMBHelper registration runs after the update check.
                if(canPush) {
                    NCMBHelper.init(context).setupRegistrationId();
                }
                dialog.dismiss();
                // メモリ開放の為mAlertをnullに設定する
                mAlert = null;
                showLoadingProgressDialog(context);
            }
        });
        // ダイアログ表示
        mAlert.show();
        // Runs right after show, so a spinner left up by an earlier call does not stay over the
        // prompt.
        hideLoadingProgressDialog();
    }


    /**
     * Last spinner created by showLoadingProgressDialog; it is not reset to null after dismissal.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Non-null while the push prompt is open; its button handlers clear it.
     */
    private AlertDialog.Builder mAlert;
    /**
     * Non-null while the version notice is open; its button handlers clear it.
     */
    private AlertDialog.Builder mNotifyLatestVersionDialog;

    /**
     * 進捗中ダイアログを表示する。
     *
     * @param context activityコンテキスト
     */
    public void showLoadingProgressDialog(Context context) {
        // Both builders must be null, so no spinner is drawn over an open alert. For example, a
        // push handler that nulls mAlert while the version notice is up still gets no spinner.
        if (mAlert == null && mNotifyLatestVersionDialog == null) {
            // The flag defaults to false, so nothing is shown until
            // setshowLoadingProgressDialogFlag(true) has been called.
            if (mIsShowLoadingProgressDialog) {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                // setContentView runs after show and replaces the default spinner body with the
                // mprogressdialog layout.
                mProgressDialog.setContentView(R.layout.mprogressdialog);
            }
        } else {
           Log.d("DialogManarger", "mAlert == null");
        }
    }

    /**
     * プレイストアのバージョン情報取得。
     *
     * @param context
     * @param activity
     */
    private void checkUpdate(Context context,Activity activity) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        GooglePlayApplication app;

        // Googleプレイストアからバージョン番号を取得(get latest version from GooglePlay)
        // 通信エラーが起きる可能性があるためここでもエラーチェックを行う
        try {

            // Any failure creating the store lookup is logged and rethrown as a plain
            // RuntimeException, which the push button handlers catch.
            app = new GooglePlayApplication(activity, context.getPackageName());
        }catch(Exception e) {
            Log.d("DialogManarger","PlayStoreの情報取得エラー");
            e.printStackTrace();
            throw new RuntimeException();
        }

        Log.d("version",Build.VERSION.RELEASE);

        // 前回取得したGooglePlayのバージョン(使う際にはnullのチェックが必要)
        String latestVersion = sp.getString("latestVersion",null);
        // プレイストアのバージョン取得
        String psVersion = app.getVersion();
        // getVersion throws when the page gave no version, so the text "null" is never stored
        // here.
        psVersion = psVersion+"";
        // プレイストアのOSバージョン取得する
        String psRequiredOSVersion = app.getRequiredOSVersion();

        Log.d("version","playstoreVersion: "+psVersion);
        Log.d("version","playstoreVersion: "+psRequiredOSVersion);

        // 現在のOSより高いOSバージョンのアプリを押し付けない
        if(compareVersion(Build.VERSION.RELEASE, psRequiredOSVersion) >= 0) {

            //前回保存してあるバージョンがないか、Googleプレイストアの方が新しいときに
            if(latestVersion == null || compareVersion(latestVersion,psVersion) < 0) {
                // Runs when nothing is stored yet or the store has a newer version than the one
                // saved. With stored 1.2 and store 1.3, the notice flag is reset to true so that a
                // "don't show" given for 1.2 does not hide 1.3, and 1.3 is saved.
                Log.d("version","通知フラグクリア");
                // 通知フラグをクリア
                sp.edit().putBoolean("latestVersionNotification", true).commit();
                // 前回のグーグルプレイのバージョン保存
                sp.edit().putString("latestVersion", psVersion).commit();
            }
            //通知フラグを取得
            boolean notificationFlag = sp.getBoolean("latestVersionNotification",true);

            // 端末情報より現在アプリバージョン取得
            PackageManager packageManager = context.getPackageManager();
            // Stays empty if the package lookup fails. compareVersion then calls parseInt on an
            // empty string and throws NumberFormatException, which the button handler catches.
            String versionName = "";
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),PackageManager.GET_ACTIVITIES);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            //通知フラグONで且つ、端末のアプリバージョンが最新バージョンより古い場合最新バージョンが利用可能通知を出す
            if(notificationFlag && compareVersion(versionName,psVersion) < 0 ) {
                // Shown only when the flag is still true and the installed version is older. For
                // example, installed 1.2.0 against store 1.3 compares as -1 at the second part.
                notifyLatestVersion(context);
            }
        }
    }

    /**
     * バージョンの比較（しっかりと大小比較も行う）
     *
     * @param version1
     * @param version2
     * @return 0:version1とversion2が同じバージョン
     *         1:version1のほうが新しいバージョン
     *        -1:version2のほうが新しいバージョン
     */
    private int compareVersion(String version1, String version2) {
        // Identical strings return 0 without parsing; otherwise the dot-separated parts are
        // compared as integers from left to right, and the first difference decides.
        int comparisonResult = 0;
        if(!version1.equals(version2)) {
            String[] version1Split = version1.split("\\.", 0);
            String[] version2Split = version2.split("\\.", 0);
            // The loop runs up to the longer part count, so a shared prefix is decided by length.
            // For example, "1.2" against "1.2.1" gives -1 at index 2, and "1.2" against "1.2.0"
            // also gives -1 because the shorter one counts as older.
            int maxLength = version1Split.length;

            if(version1Split.length < version2Split.length){
                maxLength = version2Split.length;
            }

            for(int i = 0; i < maxLength; i++){
                if(version1Split.length <= i){
                    // 長さが異なり、短い方のバージョンかつそれまで一緒だった場合
                    comparisonResult = -1;
                    break;
                }else if(version2Split.length <= i){
                    // 長さが異なり、短い方のバージョンかつそれまで一緒だった場合
                    comparisonResult = 1;
                    break;
                }else if(Integer.parseInt(version1Split[i]) > Integer.parseInt(version2Split[i])) {
                    // version1の方が新しい
                    comparisonResult = 1;
                    break;
                }else if(Integer.parseInt(version1Split[i]) < Integer.parseInt(version2Split[i])){
                    // version2の方が新しい
                    comparisonResult = -1;
                    break;
                }
            }
        }
        return comparisonResult;
    }

    /**
     * 最新バージョン通知ダイアログを表示
     *
     * @param context activityコンテキスト
     */
    public void notifyLatestVersion(final Context context) {

        // layoutフォルダからカスタムダイアログのレイアウトファイルを取り扱う
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast means context must be an Activity; any other context throws ClassCastException
        // here.
        final View layout = inflater.inflate(R.layout.latest_version_notification_dialog,
                (ViewGroup) ((Activity) context).findViewById(R.id.alertdialog_layout));
        // ダイアログ生成
        mNotifyLatestVersionDialog = new AlertDialog.Builder(context);

        mNotifyLatestVersionDialog.setTitle("お知らせ");

        // set custom layout
        mNotifyLatestVersionDialog.setView(layout);

        // calling method findViewById via layout, that contain checkbox id
        CheckBox checkbox = (CheckBox) layout.findViewById(R.id.checkbox);
        // Pre-checked, so closing the notice without touching the box suppresses notices for this
        // store version.
        checkbox.setChecked(true);

        mNotifyLatestVersionDialog.setPositiveButton("PlayStore", new DialogInterface.OnClickListener() {

                // Opens this package's store page through a market: URI; startActivity throws
                // ActivityNotFoundException if no app handles that scheme.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Playストアに飛ばす
                    final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                    // Clearing the builder before asking for the spinner lets the spinner
                    // reappear, provided the push prompt is also closed.
                    mNotifyLatestVersionDialog = null;
                    showLoadingProgressDialog(context);
                }
            });
        mNotifyLatestVersionDialog.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // calling method findViewById via layout, that contain checkbox id
                CheckBox checkbox = (CheckBox) layout.findViewById(R.id.checkbox);

                // If unchecked, nothing is saved; either way the builder is cleared so the spinner
                // can be shown again.
                if (checkbox.isChecked()) {
                    // Writing false stops checkUpdate from showing the notice again until a newer
                    // store version resets the flag.
                    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean isAsked = sp.getBoolean("firstPushAsked", false);
                    // プリファレンスの今回のバージョン通知を拒否した記録フラグを設定
                    sp.edit().putBoolean("latestVersionNotification", false).commit();
                }
                mNotifyLatestVersionDialog = null;
                showLoadingProgressDialog(context);
            }
        });

        // The builder field stays set while the notice is open, which keeps
        // showLoadingProgressDialog from drawing over it.
        mNotifyLatestVersionDialog.create().show();
        // Dismisses a spinner that is already up so it does not cover the notice.
        hideLoadingProgressDialog();
    }
    /**
     * 進捗中ダイアログを隠す。
     */
    public void hideShowLoadingProgressDialog() {
        // Has the same effect as dismissLoadingProgressDialog; both dismiss whichever spinner was
        // created last.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 進捗中ダイアログフラグを設定する。
     *
     * @param isShowDialog 進捗中ダイアログフラグ
     */
    public void setshowLoadingProgressDialogFlag(boolean isShowDialog) {
        // Affects only later showLoadingProgressDialog calls; a spinner that is already open is
        // left as it is.
        mIsShowLoadingProgressDialog = isShowDialog;
    }

    /***
     * 進捗中ダイアログを閉じる。
     */
    public void dismissLoadingProgressDialog() {
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void hideLoadingProgressDialog(){
        // Also checks isShowing, unlike the two public dismiss methods.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
