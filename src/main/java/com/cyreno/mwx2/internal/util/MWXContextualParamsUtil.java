package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;

import java.io.File;
import java.util.HashMap;

/**
 * All state is static, so every caller and every instance shares the same counters for each ad
 * type.
 */
public class MWXContextualParamsUtil {

    public enum AdType{
        MWX_BANNER,
        MWX_INTERSTITIAL,
        MWX_NATIVE,
        MWX_REWARDED,
        NONE
    }

    private static HashMap<AdType, Integer> impDepth = new HashMap<AdType, Integer>(4);
    private static HashMap<AdType, Integer> lastClick = new HashMap<AdType, Integer>(4);
    private static HashMap<AdType, Integer> clicks = new HashMap<AdType, Integer>(4);
    private static AdType adType;
    private static boolean isUnity;
    private static long startTime;

    /**
     * Sets impression depth value
     *
     * @param adType
     * @param impressionDepth
     */
    public static void setImpDepth(final AdType adType, int impressionDepth) {
        MWXContextualParamsUtil.impDepth.put(adType, impressionDepth);
    }

    /**
     * Returns impression depth value
     *
     * @param adType
     * @return imp depth value
     */
    public static int getImpDepth(final AdType adType) {
        Integer impDepth = MWXContextualParamsUtil.impDepth.get(adType);
        if(null!=impDepth){
            return impDepth;
        }else{
            return 0;
        }
    }

    /**
     * Sets last click value
     *
     * @param adType
     * @param lastClick
     */
    public static void setLastClick(final AdType adType, int lastClick) {
        MWXContextualParamsUtil.lastClick.put(adType, lastClick);
    }

    /**
     * Returns last click value
     *
     * @param adType
     * @return last click value
     */
    public static int getLastClicked(final AdType adType) {
        Integer lastClicked = MWXContextualParamsUtil.lastClick.get(adType);
        if(null!=lastClicked){
            return lastClicked;
        }else{
            return 0;
        }
    }

    /**
     * Increments click counter
     *
     * @param adType
     */
    public static void incClick(final AdType adType) {
        // The first click for a type stores 1; later clicks add 1 to the stored count.
        Integer click = MWXContextualParamsUtil.clicks.get(adType);
        if(null!=click){
            MWXContextualParamsUtil.clicks.put(adType, click.intValue() + 1);
        }else{
            MWXContextualParamsUtil.clicks.put(adType, 1);
        }
    }

    /**
     * Returns click count value
     *
     * @param adType
     * @return click count value
     */
    public static int getClickCount(final AdType adType) {
        Integer click = MWXContextualParamsUtil.clicks.get(adType);
        if(null!=click){
            return click;
        }else{
            return 0;
        }
    }

    /**
     * Gets ad type
     *
     * @return ad type
     */
    public AdType getAdType() {
        return adType;
    }

    /**
     * Sets ad type
     *
     * @param type ad type
     */
    public void setAdType(AdType type) {
        adType = type;
    }

    /**
     * Sets Unity NativeAndroid exists in the application hierarchy
     *
     * @param isUnity
     */
    public static void setIsUnity(boolean isUnity) {
        MWXContextualParamsUtil.isUnity = isUnity;
    }

    /**
     * Returns Unity NativeAndroid presence
     *
     * @return can be true or false
     */
    public static boolean isUnity() {
        return isUnity;
    }

    /**
     * Sets time when session/app starts
     *
     * @param startTime
     */
    public static void setStartTime(long startTime) {
        MWXContextualParamsUtil.startTime = startTime;
    }

    /**
     * Returns session duration (seconds)
     */
    public static String getSessionDuration() {
        // Integer division truncates, e.g. 2500 ms elapsed gives "2".
        return String.valueOf((System.currentTimeMillis() - startTime)/1000);
    }

    /**
     * Returns night/day mode status
     * @param context
     * @return
     */
    public static int isDeviceNightModeEnabled(Context context) {
        // The mask keeps only the night bits of uiMode. Undefined is reported as day (0).
        int currentNightMode =
                context.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                return 1;

            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            case Configuration.UI_MODE_NIGHT_NO:
            default:
                return 0;
        }
    }

    /**
     * Returns wired/analog headset status
     * @param context
     * @return headset plug status
     */
    public static int isHeadsetPluggedIn(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        //check is WiredHeadset is plugged in
        boolean isHeadsetPlugged = am.isWiredHeadsetOn();
        if (isHeadsetPlugged) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns power save mode status
     * @param context
     * @return
     */
    public static int isDeviceInPowerSaveMode(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        int retVal = 0;
        // Before Lollipop this always reports 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            retVal = powerManager.isPowerSaveMode() ? 1 : 0;
        }
        return retVal;
    }

    /**
     * Returns charging status
     * @param context
     * @return
     */
    public static int isDeviceCharging(Context context){
        // Registering a null receiver only returns the sticky battery intent; nothing stays
        // registered. A full battery counts as charging.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = -1;
        if (intent != null) {
            plugged = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }
        return plugged == BatteryManager.BATTERY_STATUS_CHARGING ||  plugged == BatteryManager.BATTERY_STATUS_FULL ? 1 : 0;
    }

    /**
     * Returns airplane mode status
     * @param context
     * @return
     */
    public static int isInAirplaneMode(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0 ? 1 : 0;
    }

    /**
     * Returns mode of disturbance on the device
     * @param context
     * @return modal settings
     */
    public static int isInDoNotDisturbMode(Context context){
        // Returns the raw zen_mode value, not just 0 or 1. Gives 0 before Marshmallow or when the
        // setting is absent.
        int mode = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try{
                mode = Settings.Global.getInt(context.getContentResolver(), "zen_mode");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        return mode;
    }

    /**
     * Returns Ring/Mute status
     * @param context
     * @return 1 for Ring or Vibrate Mode else 0 for Mute Mode
     */
    public static int getRingMuteStatus(Context context) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Any ringer mode other than normal, vibrate or silent, and a null manager, leave 0.
        int ringerMode = 0;
        if(audioManager != null) {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                    || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                ringerMode = 1;
            } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                ringerMode = 0;
            }
        }
        return ringerMode;
    }

    /**
     * Returns Battery percentage
     * @param context
     * @return battery percentage
     */
    public static int getBatteryPercentage(Context context) {
        // From Lollipop on, this reads the capacity directly. Older versions compute level/scale,
        // e.g. 45/50 gives 90.
        int bCapacity = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
            bCapacity = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

            bCapacity = (int)((level / (double)scale) * 100);
        }
        return bCapacity;
    }

    public static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return formatSize(availableBlocks * blockSize);
    }

    public static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return formatSize(totalBlocks * blockSize);
    }

    /**
     * Divides by 1024 at most twice, so the unit is unstated and depends on size: bytes below 1
     * KB, KB below 1 MB, MB above that. For example, 5 GB returns "5120".
     */
    private static String formatSize(long size) {
        long KB = 1024;
        long recordedSize = size;
        if (recordedSize >= KB) {
            recordedSize /= KB;
            if (recordedSize >= KB) {
                recordedSize /= KB;
            }
        }
        return String.valueOf(recordedSize);
    }

}
