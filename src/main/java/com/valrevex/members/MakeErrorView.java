/*
 * Builds the view shown when a page cannot load. makeView reads the cached page image and its date
 * through MyPageCache and, only when both exist, fills the members_image layout with them;
 * otherwise it inflates the plain connection error layout.
 */
package com.valrevex.members;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * エラーページの表示、内部キャッシュと表示日時の取り出しを行う際に使用する.
 *
 * 内部キャッシュがあればキャッシュ画像と表示日時を、
 * なければ接続エラーページを表示するViewを作成する.
 */
public class MakeErrorView {

    private Context context;
    private LayoutInflater inflater;

    //コンストラクタ 引数にcontext
    public MakeErrorView(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    //Generate an Error View
    public View makeView(){
        View view;

        //内部キャッシュと表示日時の取り出し
        MyPageCache cache = new MyPageCache();
        Bitmap cacheData = cache.loadCache(context);
        String cdate = cache.loadCacheDate(context);

        // Both parts are required; an image without a date, or a date without an image, falls back
        // to the plain error view.
        if(cacheData != null && cdate != null){
            view = setMembersError(cacheData, cdate);
        } else {
            view = setOtherError();
        }

        return view;
    }

    //キャッシュがない場合のエラーページ
    private View setOtherError(){
        // Inflated with a null parent, so layout parameters on the root take effect only once the
        // caller attaches the view.
        return inflater.inflate(R.layout.connection_error_view, null);
    }

    //キャッシュがある場合のエラーページ
    private View setMembersError(Bitmap memcache, String cdate){
        View mem = inflater.inflate(R.layout.members_image, null);

        ImageView backgroundImage = (ImageView) mem.findViewById(R.id.backgroundImage);
        TextView cache_date = (TextView) mem.findViewById(R.id.capeDate);

        backgroundImage.setImageBitmap(memcache);
        cache_date.setText(cdate);

        return mem;

    }
}
