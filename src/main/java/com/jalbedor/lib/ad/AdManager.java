/*
 * Counts rewarded-ad views for each local calendar day in SPUtils preferences and turns them into
 * ad-free time windows. It also measures how long ago an hour-precision audit timestamp was.
 * onAdWatched writes the day's count, the date string and an expiry timestamp, and getTodayAdCount
 * and isAdFree read those same keys, so the stored keys are the state these methods share.
 * isOverAuditTime parses the timestamp and passes it to calculateValidMinutes, which walks the
 * interval hour by hour using getNextHour.
 */
package com.jalbedor.lib.ad;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AdManager {
    private static final String KEY_LAST_AD_DATE = "last_ad_date";
    private static final String KEY_AD_COUNT = "ad_count";

    private static final String KEY_AD_FREE_UNTIL = "ad_free_until";

    public static final String HIDE_AD = "hide_ad"; //不展示广告标志位

    public static final int MAX_AD_COUNT = 3; //每天通过视频广告奖励的最大次数

    /**
     * Session-only override kept in memory and never persisted: while it is true, isAdFree returns
     * true without reading the stored expiry.
     */
    public static boolean isAdFree=false; //整个会话生命周期内，不展示广告

    /**
     * Day key in yyyyMMdd form in the default locale and time zone; stored dates are compared to
     * it by string equality, so a new day starts at local midnight.
     */
    private static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return sdf.format(new Date());
    }

    //处理用户观看广告的奖励
    public static void onAdWatched() {

        String lastDate = SPUtils.getInstance().getString(KEY_LAST_AD_DATE, "");
        String currentDate = getCurrentDate();

        int todayCount = (SPUtils.getInstance().getInt(KEY_AD_COUNT, 0));
        // A missing stored date (empty default) or an earlier one means the stored count belongs
        // to a past day, so it is treated as zero here; the stored value is only overwritten by
        // the put further down.
        if (!lastDate.equals(currentDate)) {
            // 如果日期变化，重置计数
            todayCount = 0;
        }

        if (todayCount < MAX_AD_COUNT) {
            int newCount = todayCount + 1;
            long currentTime = System.currentTimeMillis();
            // Worked sequence within one day: the first and second watches each set the expiry to
            // now plus one hour, replacing rather than extending any earlier expiry, and the third
            // sets now plus 24 hours; a fourth goes to the else branch and changes nothing.
            if(newCount ==1 ||newCount==2 ){
                // 计算时长
                long adFreeDuration =  60* 60 * 1000;
                long adFreeUntil = currentTime + adFreeDuration;
                // 保存免广告时间戳
                SPUtils.getInstance().put(KEY_AD_FREE_UNTIL, adFreeUntil);

            }else if(newCount ==3 ){
                // 计算时长
                long adFreeDuration = 24 * 60 * 60 * 1000;
                long adFreeUntil = currentTime + adFreeDuration;
                // 保存免广告时间戳
                SPUtils.getInstance().put(KEY_AD_FREE_UNTIL, adFreeUntil);

            }

            // Count and date are written together, so getTodayAdCount returns this count only
            // while the stored date still matches today.
            SPUtils.getInstance().put(KEY_AD_COUNT, newCount);
            SPUtils.getInstance().put(KEY_LAST_AD_DATE, currentDate);

        } else {
            LogUtils.d("今日广告奖励已达上限");
        }
    }

    //今天已经观看广告次数
    public static int getTodayAdCount() {
        String lastDate = SPUtils.getInstance().getString(KEY_LAST_AD_DATE, "");
        String currentDate = getCurrentDate();

        if (!lastDate.equals(currentDate)) {
            return 0;
        }

        return SPUtils.getInstance().getInt(KEY_AD_COUNT, 0);
    }

    //宿主调用，可以按需判断免广告与否
    public static boolean isAdFree() {
        if (isAdFree){
            return true;
        }
        // 获取免广告到期时间戳
        long adFreeUntil = SPUtils.getInstance().getLong(KEY_AD_FREE_UNTIL, 0);

        // 获取当前时间戳
        long currentTime = System.currentTimeMillis();


        // A missing expiry reads as 0, which is in the past, so a user who never watched an ad is
        // not ad-free.
        if (currentTime < adFreeUntil) {
            //在免广告期间
            long remainingTime = adFreeUntil - currentTime;
            // Example: 125,000 ms remaining is logged as 2 minutes 5 seconds.
            long remainingMinutes = remainingTime / (60 * 1000);
            long remainingSeconds = (remainingTime / 1000) % 60;
            LogUtils.d("csjlog---免广告中","剩余免广告时间: " + remainingMinutes + " 分 " + remainingSeconds + " 秒");

        } else {
            //不在免广告期间
            LogUtils.d("csjlog---不免广告");

        }

        return currentTime < adFreeUntil;
    }

    // 检查审核是否已经超过一天（1440分钟）
    public static boolean isOverAuditTime(String auditTime) {
        return isOverAuditTime(auditTime, 1440);
    }
    // 检查审核是否已经超过指定分钟
    public static boolean isOverAuditTime(String auditTime, int thresholdMinutes) {
        // 定义日期格式

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时");

        // The pattern has only hour precision, so the parsed instant has zero minutes; a string
        // that fails to parse counts as already over the threshold.
        try {
            // 解析审核时间
            Date auditDate = sdf.parse(auditTime);

            // 获取当前时间
            Date currentDate = new Date();

            // 计算经过的时间（分钟）
            long totalMinutes = calculateValidMinutes(auditDate, currentDate);

            // 判断是否超过阈值
            if (totalMinutes >= thresholdMinutes) {
                return true; // 超过或等于阈值分钟
            } else {
                // 计算剩余时间
                long remainingMinutes = thresholdMinutes - totalMinutes;
                long remainingHours = remainingMinutes / 60; // 换算成小时
                long remainingMinutesRemainder = remainingMinutes % 60; // 剩余的分钟
                LogUtils.d("csjlog_审核", "还剩下: " + remainingHours + " 小时 " + remainingMinutesRemainder + " 分钟");
                return false; // 不足阈值
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // 日期解析失败，返回审核已经超时
            return true;
        }
    }

    // 按小时分段累计从start到end经过的时间，返回分钟数
    private static long calculateValidMinutes(Date start, Date end) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);

        long totalMillis = 0;

        // Each slice runs from the calendar's time to the next top of the hour and is clipped at
        // end; because the start parsed in isOverAuditTime falls on the hour, every full slice is
        // 60 minutes. For 10:00 to 12:25 the slices add 60, 60 and 25 minutes. If end is not after
        // start, the loop never runs and the result is 0.
        while (calendar.getTime().before(end)) {
            // 获取下一小时的开始时间
            Date nextHourStart = getNextHour(calendar);

            // 计算当前时段的起止时间
            long validStart = calendar.getTimeInMillis();
            long validEnd = Math.min(end.getTime(), nextHourStart.getTime());

            // 累计当前时段的时长（毫秒）
            totalMillis += validEnd - validStart;

            // 移动到下一个小时
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }

        // Integer division drops leftover seconds, so a partial minute is not counted.
        return totalMillis / (60 * 1000);
    }

    // 获取下一个小时的开始时间
    private static Date getNextHour(Calendar calendar) {
        // Works on a clone so the caller's calendar keeps its position; adding an hour and then
        // zeroing minute, second and millisecond gives the top of the following hour, so 10:30
        // becomes 11:00.
        Calendar nextHour = (Calendar) calendar.clone();
        nextHour.add(Calendar.HOUR_OF_DAY, 1);
        nextHour.set(Calendar.MINUTE, 0);
        nextHour.set(Calendar.SECOND, 0);
        nextHour.set(Calendar.MILLISECOND, 0);
        return nextHour.getTime();
    }
}
