/*
 * After boot, or when the user unlocks the device, re-registers every enabled clock setting with
 * AlarmManager so each one later broadcasts to NormalAlarmReceiver. One-shot entries are set once,
 * and only if their time is still in the future. Repeating entries get a daily alarm, and
 * NormalAlarmReceiver decides on the weekday when it fires.
 */
package com.elritia.fm.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elritia.fm.cache.CacheInfo;
import com.elritia.fm.entity.ClockSetData;
import com.elritia.fm.util.BaseData;

import java.util.List;

public class RestartAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // All alarms share this one explicit intent; the request code taken from each entry's
        // index keeps their PendingIntents apart.
        Intent in = new Intent(context, NormalAlarmReceiver.class);
        // Any other action leaves the registered alarms as they are.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_USER_PRESENT)) {
            if (BaseData.cacheInfo == null) {
                BaseData.cacheInfo = CacheInfo.newCacheUserInfo(context);
                BaseData.cacheInfo.open();
            }
            List<ClockSetData> list = null;
            list = BaseData.cacheInfo.getClockSetDatas();
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    ClockSetData data = list.get(i);
                    String reStr = data.getRepeateCycle();
                    String[] arr = reStr.split(",");// 重复
                    String state = data.getState();
                    String allTime = data.getClockTime();
                    int index = data.getIndex();
                    // An entry whose cycle is not eight flags ends the whole loop, so entries
                    // after it are not scheduled in this pass.
                    if (arr == null || arr.length != 8) {
                        return;
                    }
                    if(state.equals("1")) {
                        if (arr[0].equals("1")) {
                            long atTime = Long.parseLong(allTime);
                            // A one-shot time already in the past is not scheduled.
                            if(atTime > System.currentTimeMillis()) {
                                PendingIntent mPendingIntent = PendingIntent.getBroadcast(context,
                                        index,
                                        in, 0);
                                mAlarmManager.set(AlarmManager.RTC_WAKEUP, atTime, mPendingIntent);
                            }

                        } else {
                            long atTime = Long.parseLong(allTime);
                            // One day in milliseconds: 86,400,000.
                            long cycleTime = 24 * 60 * 60 * 1000;
                            // Steps the stored time forward one day at a time until it lies in the
                            // future. Example: a 07:30 time from three days ago becomes 07:30
                            // tomorrow if it is already past 07:30 today.
                            while(atTime < System.currentTimeMillis()) {
                                atTime = atTime + cycleTime;
                            }
                            PendingIntent mPendingIntent = PendingIntent.getBroadcast(context,
                                    index,
                                    in, 0);
                            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, atTime, cycleTime, mPendingIntent);

                        }
                    }
                }
            }

        }
    }

}
