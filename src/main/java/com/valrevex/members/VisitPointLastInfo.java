/*
 * Stores the last visit time for each beacon id in SharedPreferences. The key is the beacon id as
 * a decimal string and the value is a "yyyy-MM-dd HH:mm:ss" string. exists checks for that key,
 * and load parses the stored value back into an instance, throwing IllegalArgumentException when
 * nothing is stored. save writes the current fields back. checkElapsed compares the stored time
 * with now in whole seconds. equals and hashCode use only the beacon id, so two instances with
 * different times count as equal.
 */
package com.valrevex.members;

import android.content.SharedPreferences;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;


/**
 * BLEビーコン判定
 */
public class VisitPointLastInfo {
    private SharedPreferences pref;
    private int beaconId;
    private Date visitedDatetime;

    // コンストラクタ
    public VisitPointLastInfo(SharedPreferences pref, int beaconId, Date visitedDatetime){
        this.pref = pref;
        this.beaconId = beaconId;
        this.visitedDatetime = visitedDatetime;
    }
    // 保存処理
    public void save(){
        SharedPreferences.Editor editor = this.pref.edit();
        // HH is the 24-hour field and matches the pattern in load, so a value round-trips to the
        // second; milliseconds are dropped.
        editor.putString(Integer.toString(this.beaconId), (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", this.visitedDatetime));
        editor.apply();
    }
    // 読み込み
    public static VisitPointLastInfo load(SharedPreferences pref, int beaconId) throws ParseException{
        String strVisitedDatetime = pref.getString(Integer.toString(beaconId), "");
        if(strVisitedDatetime.isEmpty()){
            throw new IllegalArgumentException("データが保存されていません: " + Integer.toString(beaconId));
        }

        // Parses in the default time zone, which is also the zone DateFormat.format used when
        // writing the value.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date visitedDatetime = sdf.parse(strVisitedDatetime);

        return new VisitPointLastInfo(pref, beaconId, visitedDatetime);
    }
    // データが保存されているか判定
    public static boolean exists(SharedPreferences pref, int beaconId) {
        String strVisitedDatetime = pref.getString(Integer.toString(beaconId), "");
        return !strVisitedDatetime.isEmpty();

    }

    /**
     * 引数の秒を基準に経過時間判定
     */
    public boolean checkElapsed(int controlVal) {
        long nowDateTime = new Date().getTime();
        long saveDateTime = getVisitedDatetime().getTime();
        // Integer division truncates: 119999 ms gives 119 s, so at that point checkElapsed(120) is
        // still false.
        long elapsedTime = (nowDateTime - saveDateTime) / 1000;

        return elapsedTime >= controlVal;

    }

    /**
     * ビーコンID取得
     *
     * @return ビーコンID
     */
    public int getBeaconId() {
        return beaconId;
    }
    /**
     * ビーコンID設定
     */
    public void setBeaconId(int beaconId) {
        this.beaconId = beaconId;
    }
    /**
     * 日時取得
     *
     * @return 日時
     */
    public Date getVisitedDatetime() {
        return visitedDatetime;
    }
    /**
     * 日時設定
     */
    public void setVisitedDatetime(Date visitedDatetime) {
        this.visitedDatetime = visitedDatetime;
    }

    @Override
    public boolean equals(Object obj) {
        return
            (this == obj) ||
            (
                (obj instanceof VisitPointLastInfo) &&
                (this.beaconId == ((VisitPointLastInfo)obj).getBeaconId())
            );
    }

    @Override
    public int hashCode() {
        return this.beaconId;
    }

}
