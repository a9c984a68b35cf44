/*
 * Holds the state of one geofence, keyed by a shop ID string, and converts itself to and from a
 * Base64 string of Java serialization so it fits in a SharedPreferences string value. A new model
 * starts in EXIT. A saved string can be read back only by a class whose serialized form matches,
 * which serialVersionUID pins.
 */
package com.valrevex.members;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * ジオフェンス1件分の状態。SharedPreferencesに保存するため文字列へ直列化できる。
 */
public class GeofenceModel implements Serializable {

    /**
     * Changing this value makes strings saved earlier fail in deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    public enum State {
        ENTER, // 入場中
        EXIT   // 退場済
    }

    /** ジオフェンスに関連付けられているショップID */
    private final String requestId;

    /** ジオフェンスの状態 */
    private State state = State.EXIT;

    public GeofenceModel(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * @return Javaの直列化結果をBase64で文字列にしたもの
     */
    public String serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(this);
        out.close();
        // NO_WRAP keeps the result on one line without line breaks, and deserialize decodes with
        // the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * @param serialized serialize()で得た文字列
     * @return 復元したジオフェンス
     */
    public static GeofenceModel deserialize(String serialized) throws IOException, ClassNotFoundException {
        // Input that is not valid Base64 throws IllegalArgumentException from Base64.decode. Bytes
        // that are not a serialized object throw IOException. The finally block closes the stream
        // whether or not the cast succeeds.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(serialized, Base64.NO_WRAP)));
        try {
            return (GeofenceModel) in.readObject();
        } finally {
            in.close();
        }
    }
}
