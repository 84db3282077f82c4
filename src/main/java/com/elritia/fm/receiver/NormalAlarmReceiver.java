/*
 * On each alarm broadcast, scans the stored clock settings for an enabled one whose hour and
 * minute equal the current time, and starts its station. The cycle string holds eight
 * comma-separated flags: index 0 marks a one-shot alarm, and indexes 1 to 7 mark Monday to Sunday,
 * checked by needOpen. If the app is not running, the launcher activity is opened with the alarm
 * extras; otherwise the station is written into FmApp and DialogActivity is opened. At most one
 * alarm fires per broadcast, and a one-shot alarm is switched off in the cache after it fires.
 */
package com.elritia.fm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elritia.br.data.RadioData;
import com.elritia.fm.DialogActivity;
import com.elritia.fm.FMLauncherActivity;
import com.elritia.fm.FmApp;
import com.elritia.fm.cache.CacheInfo;
import com.elritia.fm.entity.ClockSetData;
import com.elritia.fm.util.BaseData;

import java.util.Calendar;
import java.util.List;

/**
 * 普通的alarm时间，只发送广播
 */
public class NormalAlarmReceiver extends BroadcastReceiver {

    Context context = null;
    ClockSetData data;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // The broadcast can arrive while BaseData.cacheInfo is still null, so the cache is created
        // and opened on demand and then shared through BaseData.
        if (BaseData.cacheInfo == null) {
            BaseData.cacheInfo = CacheInfo.newCacheUserInfo(context);
            BaseData.cacheInfo.open();
        }
        List<ClockSetData> list = null;
        list = BaseData.cacheInfo.getClockSetDatas();
        if (list != null && list.size() > 0) {
            // Walks from the last stored entry back to the first, so when two enabled entries
            // share a minute, the later one in the list wins.
            for (int i = list.size() - 1; i >= 0; i--) {
                data = list.get(i);
                String atTime = data.getClockTime();// 时间
                String[] repeatFlags = data.getRepeateCycle().split(",");// 重复
                // The stored time is in epoch milliseconds; only its hour and minute in the device
                // time zone are compared, so the date part is ignored.
                long clockMillis = Long.parseLong(atTime);
                Calendar mCalendar = Calendar.getInstance();
                int currentHour = mCalendar.get(Calendar.HOUR_OF_DAY);// 当前小时
                int currentMinute = mCalendar.get(Calendar.MINUTE);// 当前分钟

                // Example: a clock stored for 07:30 on any past day matches whenever the broadcast
                // arrives during 07:30, since seconds are not compared.
                mCalendar = Calendar.getInstance();
                mCalendar.setTimeInMillis(clockMillis);
                int alarmHour = mCalendar.get(Calendar.HOUR_OF_DAY);// 小时
                int alarmMinute = mCalendar.get(Calendar.MINUTE);// 分钟
                // 1-7 周日-周六（7） 周数
                int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                // State "1" marks an enabled alarm; disabled entries are skipped even at a
                // matching minute.
                if ("1".equals(data.getState()) && repeatFlags != null
                        && alarmHour == currentHour && alarmMinute == currentMinute) {

                    // A one-shot alarm fires on any weekday; a repeating one fires only on days
                    // whose flag needOpen finds set.
                    if (repeatFlags[0].equals("1") || needOpen(repeatFlags, day)) {
                        // With the app not running, the id, title and the auto and alarm flags
                        // travel as extras to the launcher activity.
                        if (!BaseData.appRunning) {
                            Intent alarmIntent = new Intent();
                            alarmIntent.putExtra("id", data.getId());
                            alarmIntent.putExtra("auto", true);
                            alarmIntent.putExtra("alarm", true);
                            alarmIntent.putExtra("title", data.getName());
                            alarmIntent.setClass(context, FMLauncherActivity.class);
                            alarmIntent.setAction("android.intent.action.MAIN");
                            alarmIntent.addCategory("android.intent.category.LAUNCHER");
                            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(alarmIntent);
                        } else {
                            // With the app running, the station is placed in the shared FmApp
                            // fields and the isAlarm flag is set before the dialog is started.
                            FmApp.isAlarm = true;
                            FmApp.radioData = new RadioData();
                            try {
                                // A non-numeric id is only printed; the name and URL list are
                                // still set.
                                FmApp.radioData.setI(Long.parseLong(data.getId()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            FmApp.radioData.setN(data.getName());
                            FmApp.urlData = data.getList();

                            Intent alarmIntent = new Intent();
                            alarmIntent.putExtra("id", data.getId());
                            alarmIntent.putExtra("auto", true);
                            alarmIntent.putExtra("title", data.getName());
                            alarmIntent.setClass(context, DialogActivity.class);
                            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(alarmIntent);
                        }

                        // A one-shot alarm is saved with state "0" so it cannot match again.
                        if (repeatFlags[0].equals("1")) {
                            data.setState("0");
                            BaseData.cacheInfo.updateClockTime(data);
                        }
                        // Stops after the first firing alarm, so other entries due in the same
                        // minute are not opened.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Maps the Calendar weekday to its flag: MONDAY (2) reads index 1, on up to SATURDAY (7) at
     * index 6, and SUNDAY (1) reads index 7. Example: "0,1,0,0,0,0,0,0" returns true on a Monday
     * and false on a Tuesday. Any array whose length is not eight returns false.
     */
    private boolean needOpen(String[] array, int week) {
        boolean flag = false;
        if (array != null && array.length == 8) {
            // 每周一循环
            if (week == Calendar.MONDAY) {
                flag = array[1].equals("1");
                return flag;
            }
            // 每周二循环
            else if (week == Calendar.TUESDAY) {
                flag = array[2].equals("1");
                return flag;
            }
            // 每周三循环
            else if (week == Calendar.WEDNESDAY) {
                flag = array[3].equals("1");
                return flag;
            }
            // 每周四循环
            else if (week == Calendar.THURSDAY) {
                flag = array[4].equals("1");
                return flag;
            }
            // 每周五循环
            else if (week == Calendar.FRIDAY) {
                flag = array[5].equals("1");
                return flag;
            }
            // 每周六循环
            else if (week == Calendar.SATURDAY) {
                flag = array[6].equals("1");
                return flag;
            }
            // 每周日循环
            else if (week == Calendar.SUNDAY) {
                flag = array[7].equals("1");
                return flag;
            }
        }
        return flag;
    }

}
