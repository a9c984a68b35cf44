/*
 * Decides whether the member ID and device token need sending and, if so, starts a
 * SendDeviceTokenAsyncTask on the thread pool. The constructor snapshots the current and last-sent
 * values from the given preferences, so a new instance is needed after they change. execute
 * records the sent values as the last ones right after starting the task, before it finishes. The
 * task's result comes back through onSendDeviceTokenListener, which stores the success flag.
 */
package com.valrevex.members;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

public class SendDeviceToken implements OnSendDeviceTokenListener{
    private String TAG = "SendDeviceToken";

    /**
     * Set only by onSendDeviceTokenListener; these stay false and 0 until the task reports back.
     */
    private int loopCount = 0;
    private boolean isSuccess = false;

    private SharedPreferences sp;
    private boolean isLastTokenUpdateSuccess = false;
    private String currentMemberId = "";
    private String currentTokenId = "";
    private String lastMemberId = "";
    private String lastTokenId = "";
	private String sendPattern = "";
    private String lastMultiBrandAppId = "";

	public SendDeviceToken(SharedPreferences sp, String sendPattern){
        this.sp = sp;

        currentMemberId = CommonUtilities.getNetShopMemberId(sp);
        currentTokenId = CommonUtilities.getPreferencesTokenId(sp);
        lastMemberId = CommonUtilities.getLastNetShopMemberId(sp);
        lastTokenId = CommonUtilities.getPreferencesLastTokenId(sp);
        this.sendPattern = sendPattern;
        isLastTokenUpdateSuccess = CommonUtilities.getPreferencesLastTokenUpdateSuceess(sp);
        lastMultiBrandAppId = CommonUtilities.getPreferencesLastMultiBrandAppId(sp);
	}

    public Void execute(){

        // When the send is skipped, only a log line is written and no preference changes.
        if(!judgeToExecuteOrNote()) {
            Log.d(TAG, "Execute is canceled. check following params.. "
                    + " currentMemberId:" + currentMemberId + ","
                    + "lastMemberId:" + lastMemberId + ","
                    + "currentTokenId:" + currentTokenId + ","
                    + "lastTokenId:" + lastTokenId + ","
                    + "isLastTokenUpdateSuccess:" + Boolean.toString(isLastTokenUpdateSuccess) + ","
                    + "sendPattern:" + sendPattern);

        } else {

            SendDeviceTokenAsyncTask sendToken = new SendDeviceTokenAsyncTask();
            sendToken.setListener(this);
            sendToken.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentMemberId, currentTokenId, sendPattern);

            // The last-sent values are written before the send finishes. A failed send is still
            // retried, because the callback stores a false success flag and the next check then
            // sends again.
            CommonUtilities.editPreferencesLastNetShopMemberId(sp, currentMemberId);
            CommonUtilities.editPreferencesLastTokenId(sp, currentTokenId);
            // The last multi-brand app ID is reset to empty, which the skip rule in
            // judgeToExecuteOrNote requires before it will skip.
            CommonUtilities.editPreferencesLastMultiBrandAppId(sp, "");

            Log.d(TAG, "sendToken is executed."
                    + " sendPattern:" + sendPattern);
        }

        return null;
    }

    /**
     * Skips when either current ID is empty, or when the last send succeeded, the stored app ID is
     * empty and both IDs equal the last-sent ones. For example, after member 100 and token X were
     * sent successfully, the same pair is skipped, while a new token Y is sent.
     */
    public boolean judgeToExecuteOrNote() {

        boolean isExecute = true;
        if( TextUtils.isEmpty(currentMemberId) || TextUtils.isEmpty(currentTokenId)
                || (isLastTokenUpdateSuccess && "".equals(lastMultiBrandAppId) &&
                currentMemberId.equals(lastMemberId) && currentTokenId.equals(lastTokenId)) ) {
            isExecute = false;
        }

        return isExecute;
    }

    @Override
    public Void onSendDeviceTokenListener(boolean isSuccess, int loopCount) {

        this.isSuccess = isSuccess;
        this.loopCount = loopCount;

        //デバイストークン送信成功フラグ
        CommonUtilities.editPreferencesLastTokenUpdateSuccess(sp, this.isSuccess);

        return null;
    }

    public boolean isSuccess(){
        return isSuccess;
    }

    public int getLoopCount(){
        return loopCount;
    }
}
