/*
 * Shows a splash layout for 750 milliseconds, then starts MainActivity and finishes itself. The
 * new intent carries the launch intent's extras plus a web URL, item id and coordinate id.
 * onCreate first sets up the NCMB helper and records the push-open analytics. It then reads those
 * three values from the query of a VIEW-action data URI, and falls back to the intent's "url"
 * extra when no url was found. The fields are filled before the delayed runnable reads them, and
 * that runnable runs on the main thread. The back key is consumed, so the splash cannot be
 * dismissed before the hand-off.
 */
package com.valrevex.members;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.nifcloud.mbaas.core.NCMBPush;

public class Splash extends Activity {
    private static final String TAG = Splash.class.getSimpleName();
    /**
     * Filled only from a VIEW intent's query string; otherwise it stays null and is forwarded as a
     * null extra.
     */
    private String itemId = null;
    private String coordinateId = null;
    /**
     * Set from the query parameter first, then from the "url" extra; it is null if neither is
     * present.
     */
    private String webUrl = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        //NCMBの設定
        NCMBHelper.init(this);
        //プッシュ通知の開封分析
        NCMBPush.trackAppOpened(getIntent());

        Intent intent = getIntent();
        String action = intent.getAction();
        // Only a launch with a data URI gets parsed here; a launcher or push start skips this
        // block, so all three fields are still null at this point.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                webUrl = uri.getQueryParameter("url");
                coordinateId = uri.getQueryParameter("coordinateId");
                itemId = uri.getQueryParameter("itemId");
            }
        }
        //なければ、オリジナルでpush(Push)
        if (this.webUrl == null){
            // Also runs when a VIEW URI lacked a url parameter, so the extra fills that gap
            // without touching itemId or coordinateId.
            this.webUrl = intent.getStringExtra("url");
        }

        setContentView(R.layout.splash_image);
        // The Handler is bound to this thread's looper, so run() executes on the UI thread after
        // 750 ms, where startActivity and finish may be called.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Splash.this,MainActivity.class);
                Intent curIntent = getIntent();
                // Copies every extra of the launch intent first, so the puts below overwrite any
                // extra already named webUrl, itemId, coordinateId or runMasterDownload.
                intent.putExtras(curIntent);
                intent.putExtra("webUrl", Splash.this.webUrl);
                intent.putExtra("itemId", Splash.this.itemId);
                intent.putExtra("coordinateId", Splash.this.coordinateId);
                intent.putExtra("runMasterDownload", true);

                Bundle extras = intent.getExtras();
                try {
                    // A null value, such as webUrl after a plain launcher start, makes
                    // val.toString() throw, which ends the logging loop at that key with the "no
                    // data" message; the hand-off itself still proceeds.
                    for (String key : extras.keySet() ) {
                        Object val = extras.get(key);
                        Log.d(TAG, String.format("postDelayed run intent %s %s (%s)", key, val.toString(), val.getClass().getName()));
                    }
                } catch(NullPointerException e) {
                    Log.d(TAG, "postDelayed run intent no data");
                }

                startActivity(intent);
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                finish();
            }
        }, 750);
    }

    /**
     * 戻るキーで戻らないようにする
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = false;
    	// Only a back-key down event is consumed (returns true); every other key or action falls
    	// through to the default handling.
    	if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
    		ret = true;
    	}else{
    		ret = super.onKeyDown(keyCode, event);
    	}

    	return ret;
    }

    private final SurfaceHolder.Callback splashViewCallback = new SurfaceHolder.Callback() {
        private MediaPlayer mp;

        public void surfaceCreated(SurfaceHolder holder) {
            Uri path = Uri.parse("android.resource://" + getPackageName() + "/2131361792");
            try {
                this.mp = new MediaPlayer();
                this.mp.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                this.mp.setDataSource(Splash.this, path);
                this.mp.setDisplay(holder);
                this.mp.prepare();

                this.mp.start();
                this.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Intent intent = new Intent(Splash.this,MainActivity.class);
                        Intent curIntent = getIntent();
                        intent.putExtras(curIntent);
                        intent.putExtra("webUrl", Splash.this.webUrl);
                        intent.putExtra("itemId", Splash.this.itemId);
                        intent.putExtra("coordinateId", Splash.this.coordinateId);
                        intent.putExtra("runMasterDownload", true);

                        startActivity(intent);
                        finish();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            if(this.mp != null) {
                this.mp.release();
                this.mp = null;
            }
        }

    };
}
