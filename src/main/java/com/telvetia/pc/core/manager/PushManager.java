/*
 * Turns the push items of a server response into delivery intents and guards each delivered item
 * with an ack-timeout alarm. pushList walks the item list and hands each item to push. push skips
 * any uuid that still has a pending alarm, schedules the alarm through setAlarm, and passes an
 * intent with the item's fields to ExcutePushDataListener. The static mPushAlarmMap maps each
 * pending uuid to its alarm's request code. cancelAlarm removes that entry and cancels the alarm
 * by rebuilding the same PendingIntent with makeAlarmIntent; an alarm that is not cancelled
 * broadcasts ACK_TIMEOUT 15 seconds later.
 */
package com.telvetia.pc.core.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.btb.meap.mas.tas.bean.TasBean;
import com.btb.meap.mas.tas.client.message.TasResponse;
import com.telvetia.pc.core.constants.BroadcastConst;
import com.telvetia.pc.core.constants.Const;
import com.telvetia.pc.core.service.update.ExcutePushDataListener;
import com.telvetia.pc.core.utils.LogUtil;
import com.telvetia.pc.core.utils.StringUtil;

import java.util.Collection;
import java.util.Hashtable;

public class PushManager {

    private static final String TAG = PushManager.class.getSimpleName();

    private Context mContext;

    /**
     * Keyed by deviceMessageUuid with the alarm request code as value; setAlarm adds an entry and
     * cancelAlarm removes it, and while the entry exists push drops repeats of that uuid.
     */
    public static Hashtable<String, Integer> mPushAlarmMap = new Hashtable<String, Integer>();
    public static Hashtable<String, Object> mPushAlarmMapExt = new Hashtable<String, Object>();

    private static PushManager mInstance = null;
    private AlarmManager mAlarmManager = null;

    class MapValue {
        int requestCode;
        long putTime;

        private MapValue(int requestCode, long putTime) {
            this.requestCode = requestCode;
            this.putTime = putTime;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public void setRequestCode(int requestCode) {
            this.requestCode = requestCode;
        }

        public long getPutTime() {
            return putTime;
        }

        public void setPutTime(long putTime) {
            this.putTime = putTime;
        }
    }
    
    private PushManager(Context context) {
        this.mContext = context;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Lazily creates one instance; the context of the first call is kept and any context passed
     * later is ignored.
     */
    public static PushManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PushManager(context);
        }
        return mInstance;
    }

    /**
     * Every item is pushed with lastSummaryYn "N" except the final one, which gets "Y": three
     * items give N, N, Y, and a single item gets Y. A null or empty list is only logged.
     */
    public void pushList(TasResponse response) {

        TasBean body = response.getBody();

        Collection<TasBean> list = body.getValue(Const.PushProtocol.PUSH_ITEM_LIST, Collection.class);
        if (list != null && list.size() > 0) {
            LogUtil.d(mContext, TAG, "received data list size = " + list.size());
            int idx = 0;

            for (TasBean data : list) {
                if (idx == list.size() - 1) {
                    push(data, Const.IS_TRUE);
                } else {
                    push(data, Const.IS_FALSE);
                }
                idx++;
            }
        } else {
            LogUtil.d(mContext, TAG, "push data list is null");
        }
    }

    private void push(TasBean data, String lastSummaryYn) {

        String deviceMessageUuid = data.getValue(Const.PushProtocol.DEVICE_MESSAGE_UUID, String.class);
        
        // A uuid already in mPushAlarmMap still has a pending ack-timeout alarm, so the repeat is
        // dropped before any intent or second alarm is made.
        if (mPushAlarmMap != null && mPushAlarmMap.size() > 0) {
            if (mPushAlarmMap.containsKey(deviceMessageUuid)) {
                return;
            }
        }
        
        String targetAction = data.getValue(Const.PushProtocol.ACTION, String.class);
        String appPackgeName = data.getValue(Const.PushProtocol.APP_PACKAGE_NAME, String.class);
        String summaryYn = StringUtil.nullToBlankTrim(data.getValue(Const.PushProtocol.SUMMARY_YN, String.class));
        int summaryCnt = data.getValue(Const.PushProtocol.SUMMARY_CNT, Integer.class);
        String appName = data.getValue(Const.PushProtocol.APP_NAME, String.class);
        String pushData = data.getValue(Const.PushProtocol.DATA, String.class);
        
        
        LogUtil.d(mContext, TAG, "push() : deviceMessageUuid=" + deviceMessageUuid + ", " + "summaryYn=" + summaryYn + ", " + "lastSummaryYn=" + lastSummaryYn + ", " + "summaryCnt=" + summaryCnt + ", " + "pushData=" + pushData
                + ", " + "action=" + targetAction + ", " + "appPackgeName=" + appPackgeName + ", " + "appName=" + appName);
        
        // An item without data gets neither an alarm nor a delivery intent, so there is nothing to
        // cancel for it later.
        if (pushData != null) {

            // Timeout 처리
            setAlarm(deviceMessageUuid);
            
            // The alarm has already been set before the intent is handed over, so the uuid is in
            // mPushAlarmMap by the time the listener runs, and a cancelAlarm made from then on
            // finds it.
            Intent intent = new Intent();
            intent.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.PUSH_DATA);
            intent.putExtra(Const.PushProtocol.DEVICE_MESSAGE_UUID, deviceMessageUuid);
            intent.putExtra(Const.PushProtocol.ACTION, targetAction);
            intent.putExtra(Const.PushProtocol.APP_PACKAGE_NAME, appPackgeName);
            intent.putExtra(Const.PushProtocol.APP_NAME, appName);
            intent.putExtra(Const.PushProtocol.SUMMARY_YN, summaryYn);
            intent.putExtra(Const.PushProtocol.SUMMARY_CNT, summaryCnt);
            intent.putExtra(Const.PushProtocol.LAST_SUMMARY_YN, lastSummaryYn);
            intent.putExtra(Const.PushProtocol.DATA, pushData);
            intent.addCategory(mContext.getPackageName());

            ExcutePushDataListener listener = ExcutePushDataListener.getInstance();
            listener.run(intent);
        }
    }

    private void setAlarm(String deviceMessageUuid) {
        
        LogUtil.d(mContext, TAG, "setAlarm(): deviceMessageUuid=" + deviceMessageUuid); 
        
        long currentMills = System.currentTimeMillis();
        // With currentMills = 1000000 the alarm is due at 1015000, which is 15 s later in the
        // wall-clock time that RTC_WAKEUP uses.
        long triggerAtTime = currentMills + Const.Settings.ACK_TIMEOUT;

        LogUtil.d(mContext, TAG, "System.currentTimeMillis() : " + currentMills);
        LogUtil.d(mContext, TAG, "triggerAtTime : " + triggerAtTime);

        // The int cast keeps the low 32 bits, e.g. 4294967296 + 5 becomes 5. Math.abs makes the
        // result non-negative except for Integer.MIN_VALUE. A code that a pending alarm holds,
        // as for pushes in the same millisecond, is moved on, so each alarm keeps its own.
        int requestCode = Math.abs((int) currentMills);
        while (mPushAlarmMap.containsValue(requestCode)) requestCode++;
        
        // The entry is stored before scheduling, so the next setAlarm's containsValue check
        // already sees this code and cancelAlarm can rebuild the same PendingIntent from it.
        mPushAlarmMap.put(deviceMessageUuid, requestCode);

        PendingIntent pendingIntent = makeAlarmIntent(requestCode, deviceMessageUuid);

        // From API 23, setExactAndAllowWhileIdle fires at the given time even in Doze idle mode.
        // Older versions use set, which may deliver the alarm later than asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
        }
    }
    
    public void cancelAlarm(String deviceMessageUuid) {
        
        try {
            if (StringUtil.isBlank(deviceMessageUuid) || (mPushAlarmMap == null || mPushAlarmMap.isEmpty())) {
                return;
            }

            // For a uuid with no entry, get returns null and unboxing it to int throws a
            // NullPointerException; the catch below swallows it, so unknown uuids are ignored.
            int requestCode = mPushAlarmMap.get(deviceMessageUuid);
            // The entry is removed before the cancel, so push accepts the uuid again even if
            // cancelling throws.
            mPushAlarmMap.remove(deviceMessageUuid);

            // A PendingIntent matches an earlier one by request code and by the intent's action,
            // data and categories, not by its extras, so this rebuilt one refers to the scheduled
            // alarm.
            PendingIntent pendingIntent = makeAlarmIntent(requestCode, deviceMessageUuid);
            mAlarmManager.cancel(pendingIntent);
            
            LogUtil.d(mContext, TAG, "cancelAlarm(): deviceMessageUuid=" + deviceMessageUuid);
            
        } catch (Exception e) {
        }
    }

    private PendingIntent makeAlarmIntent(int requestCode, String deviceMessageUuid) {

        PendingIntent pendingIntent;

        Intent intent = new Intent();

        intent.setAction(BroadcastConst.Action.RECEIVE);
        intent.putExtra(BroadcastConst.ExtraName.TYPE, BroadcastConst.ExtraValue.ACK_TIMEOUT);
        intent.putExtra(Const.PushProtocol.DEVICE_MESSAGE_UUID, deviceMessageUuid);
        intent.addCategory(mContext.getPackageName());

        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras, so a reused
        // request code carries the newest uuid.
        pendingIntent = PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        LogUtil.d(mContext, TAG, "makeAlarmIntent(): requestCode=" + requestCode + ", deviceMessageUuid=" + deviceMessageUuid); 
        
        return pendingIntent;
    }
}
