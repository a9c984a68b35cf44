// Firebase Cloud Messaging (firebase-messaging) の代替: 受け取ったプッシュメッセージ。
// 配信サーバーは無いので、配信する側 (テストや起動時の実行) が
// new RemoteMessage(from, data, title, body) で作ってサービスの onMessageReceived に渡す。
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData;
    private final Notification mNotification;

    /**
     * @param from  送信元 (送信者 ID)
     * @param data  データペイロード
     * @param title 通知ペイロードのタイトル。title・body とも null なら通知ペイロードは無い
     * @param body  通知ペイロードの本文
     */
    public RemoteMessage(String from, Map<String, String> data, String title, String body) {
        mFrom = from;
        mData = data;
        mNotification = title == null && body == null ? null : new Notification(title, body);
    }

    public String getFrom() {
        return mFrom;
    }

    /**
     * Returns null if null was passed in, unlike Firebase, which never returns null.
     */
    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        private Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
