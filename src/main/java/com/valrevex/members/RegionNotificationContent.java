/*
 * Holds the data for one region-triggered notification and derives from it a kind, a URL and
 * Japanese message texts. getActionType maps the control and action IDs to one of four kinds.
 * getActionUrl, getStatusMessage and getDialogMessage all branch on that kind, so each of them
 * throws when the control ID is neither 1 nor 2. hashCode mixes every field, and RegionNotifier
 * uses it as both the PendingIntent request code and the notification ID.
 */
package com.valrevex.members;

import android.net.Uri;

public class RegionNotificationContent {

    private static final String TAG = RegionNotificationContent.class.getSimpleName();

    public enum ActionType {
        CouponDetail,
        CouponList,
        NewsDetail,
        NewsList
    }

    /**
     * The boxed shop, beacon and coordinate fields may be null, and hashCode counts a null as 0;
     * the int IDs always hold a value.
     */
    private Integer mShopId;
    private Integer mBeaconId;
    private int mMemberId;
    private int mActionId;
    private int mControlId;
    private Double mLatitude;
    private Double mLongitude;

    public RegionNotificationContent(Integer shopId,
                                     Integer beaconId,
                                     int memberId,
                                     int actionId,
                                     int controlId,
                                     Double latitude,
                                     Double longitude) {
        mShopId = shopId;
        mBeaconId = beaconId;
        mMemberId = memberId;
        mActionId = actionId;
        mControlId = controlId;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    /**
     * A control ID of 1 selects news and 2 selects coupons; an action ID of 0 means the list view
     * and any other value a detail view. For example, control 2 with action 15 gives CouponDetail,
     * and control 3 throws RuntimeException.
     */
    public ActionType getActionType() {
        ActionType type;
        if (mControlId == 1) {
            type = (mActionId == 0) ? ActionType.NewsList : ActionType.NewsDetail;
        } else if (mControlId == 2) {
            type = (mActionId == 0) ? ActionType.CouponList : ActionType.CouponDetail;
        } else {
            throw new RuntimeException("can not determined type");
        }
        return type;
    }

    /**
     * Builds an https URL on a fixed host, with a path and query chosen by kind; the detail kinds
     * reuse the action ID as eventId or newsId. The coupon kinds unbox the shop ID, latitude and
     * longitude, so those must be non-null for them. The result goes through Uri.decode, so
     * percent-escaped query values come back unescaped.
     */
    public String getActionUrl() {
        ActionType type = getActionType();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority("loyalty-app.example");
        if (type == ActionType.CouponDetail) {
            builder.path("/myPoint/couponDetail/viewCouponDetail");
            builder.appendQueryParameter("shopId", Integer.toString(mShopId));
            builder.appendQueryParameter("memberId", Integer.toString(mMemberId));
            builder.appendQueryParameter("eventId", Integer.toString(mActionId));
            builder.appendQueryParameter("latitude", Double.toString(mLatitude));
            builder.appendQueryParameter("longitude", Double.toString(mLongitude));
        } else if (type == ActionType.CouponList) {
            builder.path("/myPoint/couponList/viewCouponList");
            builder.appendQueryParameter("shopId", Integer.toString(mShopId));
            builder.appendQueryParameter("memberId", Integer.toString(mMemberId));
            builder.appendQueryParameter("latitude", Double.toString(mLatitude));
            builder.appendQueryParameter("longitude", Double.toString(mLongitude));
        } else if (type == ActionType.NewsDetail) {
            builder.path("/myPoint/news/viewNewsDetail");
            builder.appendQueryParameter("newsId", Integer.toString(mActionId));
            builder.appendQueryParameter("memberId", Integer.toString(mMemberId));
        } else if (type == ActionType.NewsList) {
            builder.path("/myPoint/news/viewNewsList");
            builder.appendQueryParameter("memberId", Integer.toString(mMemberId));
        } else {
            throw new RuntimeException("logic error");
        }
        // Every kind gets the t parameter appended after its own parameters.
        builder.appendQueryParameter("t", "YOUR_CONTRACT_NUMBER");
        if(!"".isEmpty()){
            builder.appendQueryParameter("multiBrandAppId", "");
        }
        return Uri.decode(builder.build().toString());
    }

    /**
     * Short status-bar text by kind; the null start value is never returned, because getActionType
     * either yields one of the four handled kinds or throws.
     */
    public String getStatusMessage() {
        ActionType type = getActionType();
        String message = null;
        if (type == ActionType.CouponDetail || type == ActionType.CouponList) {
            message = "クーポンがあります。";
        } else if (type == ActionType.NewsDetail || type == ActionType.NewsList) {
            message = "お知らせがあります。";
        }
        return message;
    }

    /**
     * Uses the same kind-to-text mapping as getStatusMessage, plus a second line asking whether to
     * open the item.
     */
    public String getDialogMessage() {
        ActionType type = getActionType();
        String message = null;
        if (type == ActionType.CouponDetail || type == ActionType.CouponList) {
            message = "クーポンがあります。\nクーポンを確認しますか？";
        } else if (type == ActionType.NewsDetail || type == ActionType.NewsList) {
            message = "お知らせがあります。\nお知らせを確認しますか？";
        }
        return message;
    }

    /**
     * XOR of all seven fields, with each null counted as 0; equal contents give equal codes, but
     * distinct ones can collide. For example, swapping the member and action IDs yields the same
     * value.
     */
    @Override
    public int hashCode() {
        return ((mShopId == null ? 0 : mShopId.hashCode())
                ^ (mBeaconId == null ? 0 : mBeaconId.hashCode())
                ^ (mLatitude == null ? 0 : mLatitude.hashCode())
                ^ (mLongitude == null ? 0 : mLongitude.hashCode())
                ^ mMemberId
                ^ mActionId
                ^ mControlId);
    }

    public Integer getShopId() { return mShopId; }

    public Integer getBeaconId() { return mBeaconId; }

    public int getMemberId() { return mMemberId; }

    public int getActionId() { return mActionId; }

    public int getControlId() { return mControlId; }

    public Double getLatitude() { return mLatitude; }

    public Double getLongitude() { return mLongitude; }
}
