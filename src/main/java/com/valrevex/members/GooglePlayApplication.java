/*
 * Downloads the Google Play details page for one package and pulls the app version and the minimum
 * Android version out of its HTML with regular expressions. The constructor does all the work:
 * scrape() starts the inner AsyncHttpRequest, waits on get() until the download finishes, then
 * reads the page from the task's resultStr field. The two getters only return what scraping
 * stored, and they check that it is digits and dots. Because the constructor waits for the
 * network, building an instance blocks the calling thread and throws a RuntimeException when no
 * page text arrives.
 */
package com.valrevex.members;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Webページのスクレイピングクラス
 * 
 */
public class GooglePlayApplication {
    /**
     * Appended as the id query parameter of the details URL.
     */
    private String packageName;
    /**
     * Stays null until _version finds a match, and getVersion throws while it is null.
     */
    private String version;
    private String requiredOSVersion;
    private Activity activity;

    /**
     * コンストラクタ
     * 
     * @param activity
     * @param packageName
     *            アプリ名(https://play.google.com/store/apps/details?id=
     *            [ここの部分をパッケージ名に設定する])
     */
    public GooglePlayApplication(Activity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
        // Scraping runs inside the constructor, so a half-built object is never handed out; a
        // failed fetch surfaces as the constructor's exception.
        scrape();
    }

    /**
     * Webページの取得
     */
    private void scrape() {
        String targetURL = "https://play.google.com/store/apps/details?id=" + this.packageName;
        Log.d(this.getClass().toString(), targetURL);
        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(this.activity);
        asyncHttpRequest.execute(targetURL);
        String html = "";
        try {
            // get() blocks until doInBackground returns, which is what makes reading resultStr on
            // the next line see the finished download; the value get() returns is always "" and is
            // ignored.
            asyncHttpRequest.get();
            html = asyncHttpRequest.resultStr;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // Null covers a task that never assigned resultStr (non-200 status or exception); empty
        // covers interruption, since html keeps its initial "".
        if (html == null || html.isEmpty()) {
            throw new RuntimeException("HTML取得エラー");
        } else {
            _version(html); // アプリバージョン取得
            _requiredOSVersion(html); // AndroidOSバージョン取得
        }
    }

    /**
     * アプリのバージョンを取得
     * @param html
     */
    private void _version(String html) {
        // Captures the first run of digits and dots that sits between whitespace after a tag
        // carrying itemprop="softwareVersion", e.g. `<div itemprop="softwareVersion"> 1.2.3
        // </div>` gives "1.2.3"; without surrounding whitespace nothing matches and version stays
        // null.
        String preg = "<[^<]+?itemprop=['\"]softwareVersion['\"].*?>\\s+([0-9.]+)\\s+<.+?>";
        Pattern p = Pattern.compile(preg);
        Matcher m = p.matcher(html);
        if (m.find()) {
            Log.d(this.getClass().toString(), m.group(1));
            version = m.group(1);
        }
    }

    /**
     * AndroidのOSバージョンを取得
     * @param html
     */
    private void _requiredOSVersion(String html) {
        // Like the version pattern, but [^<]+ needs at least one character after the number, e.g.
        // `<div itemprop="operatingSystems"> 4.0.3 and up </div>` captures "4.0.3".
        String preg = "<[^<]+?itemprop=['\"]operatingSystems['\"].*?>\\s+([0-9.]+)[^<]+<.+?>";
        Pattern p = Pattern.compile(preg);
        Matcher m = p.matcher(html);
        if (m.find()) {
            Log.d(this.getClass().toString(), m.group(1));
            requiredOSVersion = m.group(1);
        }
    }
    
    public String getVersion() {
        if (version == null) {
            throw new RuntimeException("アプリバージョンの取得エラー");
        }
        
        // Anchored at both ends, so find() succeeds only when the whole stored string is digits
        // and dots.
        String preg = "^[0-9.]+$";
        Pattern p = Pattern.compile(preg);
        Matcher m = p.matcher(version);
        if (m.find()) {
            return version;
        } else {
            throw new RuntimeException("バージョン情報が不正");
        }
    }

    /**
     * @return Androidの要求されるOSのバージョン情報
     */
    public String getRequiredOSVersion() {
        if (requiredOSVersion == null) {
            throw new RuntimeException("Android要件の取得エラー");
        }

        String preg = "^[0-9.]+$";
        Pattern p = Pattern.compile(preg);
        Matcher m = p.matcher(requiredOSVersion);
        if (m.find()) {
            return requiredOSVersion;
        } else {
            throw new RuntimeException("Android要件情報が不正");
        }
    }

    /**
     * Non-static inner class, so it can only be created through an enclosing instance, as scrape()
     * does.
     */
    public class AsyncHttpRequest extends AsyncTask<String, Void, String> {
        private String resultStr;
        private Activity activity;

        public AsyncHttpRequest(Activity activity) {
            super();
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... url) {
            // This local shadows the field; the field is set only at the end of a successful
            // download.
            String resultStr = "";
            try {
                HttpGet httpGet = new HttpGet(url[0]);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                httpGet.setHeader("Connection", "Keep-Alive");
                HttpResponse httpResponse = httpClient.execute(httpGet);
                // A status other than 200 shuts the client down and jumps to the catch, leaving
                // the field unset so scrape() sees null.
                if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    httpClient.getConnectionManager().shutdown();
                    throw new Exception("");
                }
                // The page body is decoded as UTF-8 whatever charset the server declares.
                resultStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                httpClient.getConnectionManager().shutdown();
                this.resultStr = resultStr;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The caller reads resultStr directly, so the task result carries nothing.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
        }

    }
}
