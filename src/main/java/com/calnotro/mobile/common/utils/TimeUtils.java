/*
 * Computes times against a server-adjusted clock and turns them into countdowns and relative
 * labels. setServerTime stores the server-minus-device offset in mDifferenceInTime, and
 * getNowMillis and getNow add it to the device clock. Every other method works in epoch seconds
 * through getNow, so the offset applies only after setServerTime has run. Until then, it stays 0
 * and the device clock is used.
 */
package com.calnotro.mobile.common.utils;

import android.content.Context;

import com.calnotro.mobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
	/**
	 * Held in milliseconds and shared by every caller through the static field.
	 */
	public static long mDifferenceInTime = 0;
	
    /**
     * The units are in seconds, so HOUR is 3600.
     */
    public static final long SECOND = 1;
    public static final long MINUTE = SECOND * 60;
    public static final long HOUR = MINUTE * 60;
	
	public static void setServerTime(long timeInMillis) {
		// Stores server minus client at the moment of the call; getNowMillis adds it.
		mDifferenceInTime = timeInMillis - System.currentTimeMillis();
	}
	
	/**
	 * Gives the seconds left until timeOut, negative once it has passed.
	 */
	public static long getPeriodTime(long timeOut){
		long now = getNow();
        return timeOut - now;
	}
	
	/**
	 * Uses a strict comparison, so the exact second of timeOut does not count as timed out.
	 */
	public static boolean isTimeout(long timeOut){
		return getPeriodTime(timeOut) < 0;
	}
	
    /**
     * Both helpers return whole totals, not clock parts: 3700 seconds gives 1 hour or 61 minutes.
     */
    public static long getHour(long second){
        return second / HOUR;
    }

    public static long getMinute(long second){
        return second / MINUTE;
    }
    
    /**
     * Gives the whole hours elapsed since serverTime, truncated toward zero.
     */
    public static long getUpdateTime(long serverTime){
    	long now = getNow();
        long second = now - serverTime;
        
        return second / HOUR;
    }
    
	/**
	 * Hours do not wrap at 24: 3725 seconds left gives "01:02:05", and 90000 gives "25:00:00". It
	 * returns "" when timeOut is not positive or has passed.
	 */
	public static String getRemainingTime(long timeOut){
        String strRet = "";
        if(timeOut > 0){
            long now = getNow();
            long periodTime = timeOut - now;
            if(periodTime > 0){
                long hh = periodTime / 3600;
                long mm = (periodTime % 3600) / 60;
                long ss = (periodTime % 3600) % 60;
                strRet = String.format("%02d:%02d:%02d",hh,mm,ss);
            }
        }
        return strRet;
    }
	
    public static String getPictureRemainingTime(long createTime){
        String strRet = "";
        if(createTime > 0){
            long now = getNow();
            // The countdown runs to 86400 seconds (24 hours) after createTime.
            long periodTime = (3600*24L) + createTime - now;
            if(periodTime > 0){
                long hh = periodTime / 3600;
                long mm = (periodTime % 3600) / 60;
                long ss = (periodTime % 3600) % 60;
                strRet = String.format("%02d:%02d:%02d", hh,mm,ss);
            }
        }
        return strRet;
    }
    
    public static String getFileRemainingTime(long createTime){
        String strRet = "";
        if(createTime > 0){
            long now = getNow();
            long periodTime = (3600*24L) + createTime - now;
            if(periodTime > 0){
                long hh = periodTime / 3600;
                long mm = (periodTime % 3600) / 60;
                long ss = (periodTime % 3600) % 60;
                strRet = String.format("%02d:%02d:%02d", hh,mm,ss);
            }
        }
        return strRet;
    }
    
    /**
     * The value is not clamped, so a past timeOut gives negative fields such as "00:-1:-5".
     */
    public static String getHHMMSS(long timeOut){
        long now = getNow();
        long periodTime = timeOut - now;
        
        long hh = periodTime / 3600;
        long mm = (periodTime % 3600)/60;
        long ss = (periodTime%3600)%60;
        
        return String.format("%02d:%02d:%02d",hh,mm,ss);
    }
    
    /**
     * This counts time since setTime rather than time until it; an int argument selects this
     * overload over the long one.
     */
    public static String getHHMMSS(int setTime){
        long now = getNow();
        long periodTime = now - setTime;
        
        long hh = periodTime / 3600;
        long mm = (periodTime % 3600)/60;
        long ss = (periodTime%3600)%60;
        
        return String.format("%02d:%02d:%02d", hh,mm,ss);
    }
    
    /**
     * Chooses by elapsed time: under 1 minute shows now, under 1 hour minutes, under 24 hours
     * hours, 24 to 48 hours the yesterday text, and older a formatted date. For example, 5400
     * seconds falls in the hour case with 1. createTime is multiplied by 1000 because
     * SimpleDateFormat expects milliseconds.
     */
    public static String getAdviceTimeFormat(Context context, long createTime){
        long now = getNow();
        long periodTime = now - createTime;
        
        String ret = "";
        
        long hour = getHour(periodTime);
        if(hour < 1){
            long minute = getMinute(periodTime);
            if(minute < 1){
                ret = context.getString(R.string.common_time_now);
            }else {
                ret = context.getString(R.string.common_time_minute, minute);
            }
        }else if(hour < 24){
            ret = context.getString(R.string.common_time_hour, hour);
        }else if(hour < 48){
            String strFormat = context.getString(R.string.common_time_yesterday_format);
            SimpleDateFormat formatter = new SimpleDateFormat(strFormat, Locale.getDefault());
            
            ret = context.getString(R.string.common_time_yesterday, formatter.format(createTime*1000));
        }else {
            String strFormat = context.getString(R.string.common_time_mmdd);
            SimpleDateFormat formatter = new SimpleDateFormat(strFormat, Locale.getDefault());
            
            ret = formatter.format(createTime*1000);
        }
        
        return ret;
    }

    /**
     * Server-adjusted epoch seconds, truncated.
     */
    public static long getNow() {
        return getNowMillis() / 1000;
    }

    public static long getNowMillis() {
        return System.currentTimeMillis() + mDifferenceInTime;
    }
    
	/**
	 * Minutes wrap at each hour, so 3725 seconds left shows "02:05"; a passed or non-positive
	 * timeOut shows "00:00".
	 */
	public static String getMultiDeviceRemainingTime(long timeOut){
        String strRet = "00:00";
        if(timeOut > 0){
            long now = getNow();
            long periodTime = timeOut - now;
            if(periodTime > 0){
                long mm = (periodTime % 3600) / 60;
                long ss = (periodTime % 3600) % 60;
                strRet = String.format("%02d:%02d", mm,ss);
            }
        }
        
        return strRet;
    }
	
    public static long getDateWithoutTime(long currentTimeMillis) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        long cDate = 0;
        try {
            // Formatting as day/month/year and parsing back drops the time of day, giving local
            // midnight in the default time zone. A parse failure returns 0.
            Date todayWithZeroTime = formatter.parse(formatter.format(currentTimeMillis));
            cDate = todayWithZeroTime.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return cDate;
    }
}
