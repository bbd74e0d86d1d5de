/*
 * Keeps app-wide state: a static list of activities that exit() finishes, the singleton set in
 * onCreate, the "isCut" preference file that MyConfiguration reads, and a pending trade number.
 * onCreate sets up this state. It also starts the downloader, analytics crash catching and the
 * custom crash handler. Anything that reads isCutSharedPreferences needs onCreate to have run
 * first. The other methods are get/save pairs over the default SharedPreferences, each pair
 * sharing one key, and clearHartbeatInfo blanks the two order-end keys.
 */
package com.weldalix.ebike;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldalix.ebike.utils.CustomCrashHandler;
import com.liulishuo.filedownloader.FileDownloader;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {

    /**
     * Shared by all callers through the static field; addActivity appends to it and nothing here
     * removes entries.
     */
    public static List<Activity> allActivity=new LinkedList<>();

    public static MyApplication instance;

    /**
     * Null until onCreate runs; MyConfiguration.saveCut and getCut read it directly.
     */
    public static SharedPreferences isCutSharedPreferences;


    public static  String out_trade_no="";


    public  void addActivity(Activity activity){
        allActivity.add(activity);

    }

    public  void exit(){


        // Calls finish on every registered activity in registration order; the list itself is left
        // unchanged.
        for (Activity activity : allActivity) {
            activity.finish();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Opens the private "isCut" file that holds MyConfiguration's server switch.
        isCutSharedPreferences=getSharedPreferences("isCut",MODE_PRIVATE);
        FileDownloader.init(getBaseContext());

        MobclickAgent.setCatchUncaughtExceptions(true);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);

        CustomCrashHandler.getInstance().setCustomCrashHanler(getApplicationContext());
        SharedPreferences sharedPreferences = getSharedPreferences("", Context.MODE_PRIVATE);

    }

    public static MyApplication getInstance() {
        if (instance == null)
            instance = new MyApplication();
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    public void saveFirstIndex(Context context, int firstIndex) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, and its boolean result is ignored here.
        sp.edit().putInt("firstIndex", firstIndex).commit();
    }

    /**
     * Returns 0 when no value has been saved.
     */
    public int getFirstIndex(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("firstIndex", 0);
    }

    /**
     * Stores under "commentIndex", the same key getGuideIndex reads.
     */
    public void saveGuideIndex(Context context, int commentIndex) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt("commentIndex", commentIndex).commit();
    }

    public int getGuideIndex(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("commentIndex", 0);
    }


    public void save_ebike_order_end(Context context, String save_ebike_order_end) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("save_ebike_order_end", save_ebike_order_end).commit();
    }

    public String get_ebike_order_end(Context context) {
        // Returns an empty string when nothing has been saved, which is also the value
        // clearHartbeatInfo writes.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("save_ebike_order_end", "");
    }


    public void save_battery_order_end(Context context, String battery_order_end) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("battery_order_end", battery_order_end).commit();
    }

    public String get_battery_order_end(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("battery_order_end", "");
    }



    public void save_ebike_temp_lock(Context context, String ebike_temp_lock) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("ebike_temp_lock", ebike_temp_lock).commit();
    }

    public String get_ebike_temp_lock(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ebike_temp_lock", "");
    }


    /**
     * Blanks the ebike and battery order-end values; the ebike_temp_lock entry is left as it is.
     */
    public  void clearHartbeatInfo(Context context){

         SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
         // Each key gets its own editor and commit, so the two writes happen separately.
         sp.edit().putString("save_ebike_order_end", "").commit();
         sp.edit().putString("battery_order_end", "").commit();

    }

}
