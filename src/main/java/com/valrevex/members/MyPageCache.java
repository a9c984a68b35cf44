/*
 * Caches the My Page screen as a picture in app-private files. saveCache captures a view as a JPEG
 * in mypage_cache.jpg and writes the capture time as one line to cache_date.txt. loadCache and
 * loadCacheDate read these back separately. Every file error is printed and ends in a null result,
 * so callers must handle null from both readers.
 */
package com.valrevex.members;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * マイページ画面のキャッシュ画像と保存日時をファイルで管理する。
 */
public class MyPageCache {
    public void saveCache(Context context, View view) {
        Bitmap bitmap = getViewBitmap(view);

        FileOutputStream fos = null;
        final String currentTimeAdded = "現在";
        // Builds one line in the form yyyy/MM/dd kk:mm followed by a space and the word 現在.
        String currentTime = (String)DateFormat.format("yyyy/MM/dd kk:mm " + currentTimeAdded, Calendar.getInstance());
        try {
            fos = context.openFileOutput("mypage_cache.jpg", Context.MODE_PRIVATE);
            final String CHARACTOR_CODE = "UTF-8";
            // The date file is written before the image and even when no bitmap was captured, so a
            // date can exist without a matching image.
            FileOutputStream dateFos = context.openFileOutput("cache_date.txt", Context.MODE_PRIVATE);
            PrintWriter dateOut = new PrintWriter(new OutputStreamWriter(dateFos, CHARACTOR_CODE));
            dateOut.append(currentTime);
            // Closing flushes the writer and closes dateFos, so the date is on disk before the
            // image is compressed.
            dateOut.close();

            if (bitmap != null) {
                // When the view gave no bitmap, the image file has still been opened in
                // MODE_PRIVATE and stays empty, so loadCache later decodes it to null.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Bitmap getViewBitmap(View view) {
        view.setDrawingCacheEnabled(true);
        // The bitmap is copied before the drawing cache is turned off, because turning it off
        // discards the view's cache.
        Bitmap cache = view.getDrawingCache();
        Bitmap bitmap = null;
        if (cache != null) {
            bitmap = Bitmap.createBitmap(cache);
            // The cache is turned off only when it was produced; a null cache leaves it on and
            // returns null.
            view.setDrawingCacheEnabled(false);
        }
        return bitmap;
    }

    public Bitmap loadCache(Context context) {
        Bitmap bitmap = null;
        // A missing file throws FileNotFoundException, which is an IOException, and decodeStream
        // returns null for data it cannot decode; both cases return null.
        try (InputStream in = context.openFileInput("mypage_cache.jpg")) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public String loadCacheDate(Context context) {
        ArrayList<String> strArray = new ArrayList<String>();
        try (InputStream in = context.openFileInput("cache_date.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            // Reads every line, but saveCache writes a single line without a line break, so the
            // first line is the whole date.
            for (String str = reader.readLine(); str != null; str = reader.readLine()) {
                strArray.add(str);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String cacheDate = null;
        // An absent or empty file leaves the list empty and the method returns null.
        if (strArray.size() != 0) {
            cacheDate = strArray.get(0);
        }
        return cacheDate;
    }
}
