/*
 * Shows a URL passed under the extra key "IntentURLKey" in a WebView with a five-button footer:
 * back, forward, reload or stop, open in an external app, and close. footBarChange recomputes each
 * button's alpha and click listener from three inputs: the WebView's history, the loading flag and
 * the installed http handlers. It runs after onCreate, when a footer touch is released or
 * cancelled, and on every page start and finish reported by SubWebViewClient. SubWebViewClient
 * also turns tel: links into a confirmation dialog and mailto: links into a VIEW intent. While the
 * activity is resumed, a connectivity receiver forwards the connected state to a ConnectionCheck
 * that onResume creates and onPause drops.
 */
package com.valrevex.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * サブアクティビティ
 */

public class SubWebViewActivity extends Activity implements View.OnTouchListener, RegionMonitoringFragment.OnFragmentInteractionListener {
    /**
     * An opaque alpha marks an enabled button; the half-transparent alpha marks a disabled or
     * currently pressed one.
     */
    private final float NO_TRANS = 1.0f;
    private final float SEMI_TRANS = 0.5f;
    private final String TAG="SubWebViewClient";
    private WebView webView;
    private String url;
    /**
     * True between onPageStarted and onPageFinished; footBarChange uses it to choose between
     * cancel and reload for the middle button.
     */
    private boolean loading;
    private ImageView left, right, reload, browser, close;
    ConnectionCheck connectionCheck;
    private FrameLayout root;
    /**
     * Registered in onResume and unregistered in onPause, so it only reports while the activity is
     * in the foreground.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("connectivityReceiver", "run");

            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // With no active network the info is null, which counts as disconnected.
            boolean isConnected = false;
            if(ni != null){
                isConnected = ni.isConnected();
            }

            // The null check covers a broadcast handled after onPause has cleared connectionCheck.
            if( connectionCheck != null ) {
                connectionCheck.connectivityReceieved(isConnected);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_webview);
        root = (FrameLayout)findViewById(R.id.subWebViewRoot);

        //getIntentで渡された値を取り出す
        Bundle extras = getIntent().getExtras();
        // Requires the starting intent to carry extras; if the key is absent, url is null and that
        // null is passed to loadUrl.
        url = extras.getString("IntentURLKey");

        webView = (WebView)findViewById(R.id.subWebView);
        webView.setWebViewClient(new SubWebViewClient());
        // The client is set before loadUrl, so the first page's start and finish callbacks already
        // reach SubWebViewClient.
        webView.loadUrl(url);

        left = (ImageView)findViewById(R.id.footerLeft);
        right = (ImageView)findViewById(R.id.footerRight);
        reload = (ImageView)findViewById(R.id.footerReload);
        // Starts as cancel because the initial load is in progress, matching loading being set
        // true below.
        reload.setImageResource(R.drawable.footer_cancel);
        browser = (ImageView)findViewById(R.id.footerBrowser);
        close = (ImageView)findViewById(R.id.footerClose);

        //ボタンのクリックを検出する
        left.setOnTouchListener(this);
        right.setOnTouchListener(this);
        reload.setOnTouchListener(this);
        browser.setOnTouchListener(this);
        close.setOnTouchListener(this);

        // Set before footBarChange, so the first refresh keeps the cancel image and the
        // stop-loading listener.
        loading = true;

        //WebView Settings
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setPluginState(WebSettings.PluginState.ON);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setSaveFormData(true);
        ws.setSavePassword(false);
        ws.setBuiltInZoomControls(true);

        // First footer refresh; a WebView that has just started its first load has no history, so
        // both arrows start half-transparent with no click listener.
        footBarChange();
    }

    //OnTouchEvent
    public boolean onTouch(View view, MotionEvent event) {
        // Gives press feedback only: any of the five footer ids is dimmed on touch down, while the
        // actual action comes from the click listeners set in footBarChange.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            int id = 0;
            if(view != null){
                id = view.getId();
            }

            //ボタン押下時に半透明にする
            switch (id) {
                case R.id.footerLeft:
                    view.setAlpha(SEMI_TRANS);
                    break;
                case R.id.footerRight:
                    view.setAlpha(SEMI_TRANS);
                    break;
                case R.id.footerReload:
                    view.setAlpha(SEMI_TRANS);
                    break;
                case R.id.footerBrowser:
                    view.setAlpha(SEMI_TRANS);
                    break;
                case R.id.footerClose:
                    view.setAlpha(SEMI_TRANS);
                    break;
                default:
                    break;
            }
        }

        // On release or cancel, footBarChange resets the alpha of every button, which undoes the
        // press dimming.
        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
            footBarChange();
        }

        // Returning false leaves the event unconsumed, so the view's own click handling still runs
        // and fires its OnClickListener.
        return false;
    }

    //フッターの状態更新
    private void footBarChange(){
        //Go Back
        if(webView.canGoBack()){
            // An enabled arrow gets a fresh listener; a disabled one gets a null listener, so
            // tapping a dim arrow does nothing.
            left.setAlpha(NO_TRANS);
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goBack();
                }
            });
        }else{
            left.setAlpha(SEMI_TRANS);
            left.setOnClickListener(null);
        }

        //Go forward
        if(webView.canGoForward()){
            right.setAlpha(NO_TRANS);
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goForward();
                }
            });
        }else{
            right.setAlpha(SEMI_TRANS);
            right.setOnClickListener(null);
        }

        //Reload or Cancel
        reload.setAlpha(NO_TRANS);
        // The same button toggles: while loading it stops the load, otherwise it reloads the
        // current page.
        if(loading){
            reload.setImageResource(R.drawable.footer_cancel);
            reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.stopLoading();
                }
            });
        }else{
            reload.setImageResource(R.drawable.footer_reload);
            reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.reload();
                }
            });
        }

        //external browser
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), PackageManager.MATCH_DEFAULT_ONLY);
        if(apps != null && apps.size() != 0) {
            final List<String> browserNames = new ArrayList<>();
            for (ResolveInfo app : apps) {
                // Labels are added in the same order as apps, so the dialog position which maps
                // directly to apps.get(which).
                browserNames.add((String) app.loadLabel(getPackageManager()));
            }

            browser.setAlpha(NO_TRANS);
            browser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SubWebViewActivity.this);
                    builder.setTitle("アプリケーションを選択");

                    builder.setItems(browserNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int index = which;
                            // Uses the url field set from the starting intent; navigating inside
                            // the WebView does not change it.
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // ブラウザアプリを起動するようにintentを変更
                            intent.setClassName(apps.get(index).activityInfo.packageName, apps.get(index).activityInfo.name);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e ) {
                                Log.w(TAG, "Activity Not Found");
                            } catch ( Exception e ) {
                                Log.w(TAG, e);
                            }
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }else{
            browser.setAlpha(SEMI_TRANS);
            browser.setOnClickListener(null);
        }


        //Close
        close.setAlpha(NO_TRANS);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Drives the loading flag and footer refreshes from page events, and routes tel: and mailto:
     * links away from the WebView.
     */
    private class SubWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The flag is cleared before footBarChange, so the middle button switches to reload.
            loading = false;
            footBarChange();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            footBarChange();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL itself; the value stays true
            // for tel: and mailto:, which are handled here.
            boolean result = true;
            Log.d("SubWebViewClient shouldOverrideUrlLoading", url);

            //電話をかける場合内部ブラウザじゃNG
            if(url.startsWith("tel:")) {

                final String tel_no = url; // 電話接続スキーマ

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SubWebViewActivity.this);
                alertDialogBuilder.setTitle("この番号に電話しますか？");

                // メッセージ
                alertDialogBuilder.setMessage(url.substring(4));

                // OK(肯定)ボタンがクリックされた時に呼び出されるコールバックリスナーを登録
                alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // ACTION_CALL places the call directly, so this dialog is the only
                        // confirmation step before dialing.
                        intent.setAction(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(tel_no));
                        startActivity(intent);
                    }
                });

                // NG(否定)ボタンがクリックされた時に呼び出されるコールバックリスナーを登録
                alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // ダイアログを閉じます
                        dialog.cancel();
                    }
                });

                alertDialogBuilder.setCancelable(true);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }else{
                if(url.startsWith("mailto:")) {
                    //メールアプリを起動する
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        // If no mail app handles the intent, the exception is logged and the link
                        // is still not loaded, because result stays true.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "Activity Not Found");
                    }
                } else {
                    // Any other URL gets the default WebViewClient decision, which lets the
                    // WebView load it in place.
                    result = super.shouldOverrideUrlLoading(view, url);
                }
            }

            return result;
        }
    }

    /**
     * 戻るキーでwebpageを戻る
     * History状況はwebViewの挙動参照のこと
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // A menu key down event is consumed and has no effect on this screen.
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU){
            ret = true;
        } else if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
            // Back walks the WebView history first and closes the activity only when there is
            // none; ret stays false in both cases.
            if(webView.canGoBack()){
                webView.goBack();
            }else{
                finish();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pairs with webView.onPause in onPause and onStop.
        webView.onResume();

        // 通信を監視する
        connectionCheck = new ConnectionCheck(SubWebViewActivity.this, root, this.getWindow());
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // Mirrors the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(connectivityReceiver);

        // connectionCheck is non-null here because onResume always assigns it before a matching
        // pause.
        connectionCheck.destroyErrorView();
        connectionCheck = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.onPause();
    }

}
