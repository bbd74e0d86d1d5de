/*
 * Runs a background thread that asks the server for order and parking status every five seconds
 * while a token is stored and the network is up, and turns each reply into notifications, saved
 * values and broadcasts on one action string. Alongside, it gathers map location fixes into a list
 * once an EventBus Integer 0 starts positioning. When a reply reports a finished bike order,
 * positioning stops and the gathered points are uploaded under that order's id. A failed upload is
 * kept in failedUpload and retried at the start of the next heartbeat tick. onDestroy interrupts
 * the thread and releases the location client.
 */
package com.weldalix.ebike.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.weldalix.ebike.MyApplication;
import com.weldalix.ebike.R;
import com.weldalix.ebike.database.Preferences;
import com.weldalix.ebike.entity.LocationList;
import com.weldalix.ebike.entity.MLocation;
import com.weldalix.ebike.http.ApiException;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;
import com.weldalix.ebike.ui.activity.MainActivity;
import com.weldalix.ebike.utils.DateTimeUtils;
import com.weldalix.ebike.utils.FormatUtil;
import com.weldalix.ebike.utils.LogUtil;
import com.weldalix.ebike.utils.NetworkUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HartBeatService extends Service {

    public AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
    public AMapLocationClient mLocationClient = null;
    /**
     * Shared by every broadcast in the callbacks below; each one builds a fresh Intent and
     * reassigns this field before sending it.
     */
    private Intent intent;
    /**
     * Six fixed decimals, e.g. 113.9 formats as 113.900000; used for the coordinate string of each
     * recorded point.
     */
    private DecimalFormat df = new DecimalFormat("######0.000000");
    /**
     * Last recorded fix. It is reset to (0,0) in uploadBikeUseLoction, so after an upload a fix at
     * the same spot as the previous one is recorded again.
     */
    private LatLng mLocation = new LatLng(0, 0);
    /**
     * True while positioning runs; it keeps onEvent from starting twice and uploadBikeUseLoction
     * from stopping when nothing was started.
     */
    private boolean isLocation;
    private Thread hartBeatThread;
    /**
     * The last location upload that failed; the next heartbeat tick sends it again.
     */
    private volatile Runnable failedUpload;

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        init();
        // Polls every 5 s until onDestroy interrupts the thread.
        hartBeatThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    queryHartBeat();
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        // If the interrupt lands while queryHartBeat runs, the interrupt flag
                        // stays set and the next sleep throws at once, so the loop still ends.
                        return;
                    }
                }
            }
        });
        hartBeatThread.start();
    }

    private void init() {
        // Fixes are delivered to mLocationListener, but positioning itself only starts when
        // onEvent receives 0.
        mLocationClient = new AMapLocationClient(this);
        mLocationClient.setLocationListener(mLocationListener);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationClient.setLocationOption(mLocationOption);
        // Requests a fix every 1500 ms, with no address lookup and no cached fix.
        mLocationOption.setInterval(1500);
        mLocationOption.setNeedAddress(false);
        mLocationOption.setLocationCacheEnable(false);
    }

    private void queryHartBeat() {
        // Skips the whole tick, retry included, when no token is stored or no network is
        // available; the next tick tries again five seconds later.
        if (!TextUtils.isEmpty(Preferences.getInstance(this).getToken()) && NetworkUtils.isNetAvailable(this)) {
            // The field is cleared before the retry runs, so a retry that fails again can store a
            // new retry in its onError instead of having it wiped; only the latest failure is ever
            // kept.
            if (failedUpload != null) {
                Runnable upload = failedUpload;
                failedUpload = null;
                upload.run();
            }
            // Handles the heartbeat reply. A 401 is broadcast with extra code 401 on the service's
            // action, whether it arrives as an ApiException code or as another error whose message
            // equals "HTTP 401 ".
            SubscriberOnNextListener<Map<String, String>> subscriberOnNextListener = new SubscriberOnNextListener<Map<String, String>>() {

                @Override
                public void onError(Throwable e) {
                    if (e instanceof ApiException) {
                        LogUtil.d("queryHartBeat , Error =  " + ((ApiException) e).getCode());
                        // Codes 605 and 606 are only logged; any other code is ignored.
                        switch (((ApiException) e).getCode()) {
                            case 401:
                                LogUtil.d("queryHartBeat , Error3 =  " + e.getMessage());
                                intent = new Intent();
                                intent.putExtra("code", 401);
                                intent.setAction("com.weldalix.ebike.service.HartBeatService");
                                HartBeatService.this.sendBroadcast(intent);
                                break;
                            case 606:
                                LogUtil.d("queryHartBeat , Error = 606 System error");
                                break;
                            case 605:
                                LogUtil.d("queryHartBeat , Error = 605 Object not exist");
                                break;
                            default:
                                break;
                        }
                    } else {
                        LogUtil.d("queryHartBeat , Error2 =" + e.getMessage() + "==");
                        // The comparison is exact, trailing space included; any other message is
                        // only logged.
                        if ("HTTP 401 ".equals(e.getMessage())) {

                            intent = new Intent();
                            intent.putExtra("code", 401);
                            intent.setAction("com.weldalix.ebike.service.HartBeatService");
                            HartBeatService.this.sendBroadcast(intent);
                        }
                    }
                }

                @Override
                public void onNext(Map<String, String> result) {
                    // A key the reply does not contain reads as null; the checks below branch on
                    // which of the four keys are present.
                    String ebike_order_end = result.get("ebike_order_end");
                    String battery_order_end = result.get("battery_order_end");
                    String ebike_order_start = result.get("ebike_order_start");
                    String ebike_temp_lock = result.get("ebike_temp_lock");
                    LogUtil.d("queryHartBeat , ebike_order_end =  " + ebike_order_end + "  ; battery_order_end = " + battery_order_end + "  ; ebike_order_start = " + ebike_order_start +"  ; ebike_temp_lock = " + ebike_temp_lock);

                    // Any temp-lock value triggers the parking notification, is saved through
                    // MyApplication and is broadcast under the same key.
                    if (ebike_temp_lock != null)
                    {
                        HartBeatService.this.sendNotification("停车失败！ 请在指定的区域内停车。", "");
                        MyApplication.instance.save_ebike_temp_lock(HartBeatService.this,ebike_temp_lock);

                        intent = new Intent();
                        intent.putExtra("ebike_temp_lock", ebike_temp_lock);
                        intent.setAction("com.weldalix.ebike.service.HartBeatService");
                        HartBeatService.this.sendBroadcast(intent);
                    }

                    // A started order is announced here only when no finished bike order arrives
                    // in the same reply; when both arrive, the check near the end of onNext
                    // decides.
                    if (ebike_order_start != null && ebike_order_end == null) {
                        HartBeatService.this.sendNotification("您有一个电池租车订单开始。", "");

                        intent = new Intent();
                        intent.putExtra("ebike_order_start", ebike_order_start);
                        intent.setAction("com.weldalix.ebike.service.HartBeatService");
                        HartBeatService.this.sendBroadcast(intent);
                    }

                    // The three end branches are mutually exclusive: bike only, battery only, or
                    // both. Each saves what it got, notifies, and broadcasts both keys, one of
                    // which may be null.
                    if (ebike_order_end != null && battery_order_end == null) {
                        MyApplication.instance.save_ebike_order_end(HartBeatService.this, ebike_order_end);
                        String msg = "";
                        // Fields by position: [0] is the order id sent with the location upload,
                        // [1] and [3] are amounts summed into the cost, [2] and [4] are second
                        // counts summed into the duration, and [5] is compared with the start
                        // value below. A short string throws ArrayIndexOutOfBoundsException and a
                        // non-numeric field throws NumberFormatException.
                        String[] bikestrs = ebike_order_end.split(",");
                        //上传定位记录
                        uploadBikeUseLoction(bikestrs[0]);
                        // E.g. "9,2.5,600,1.0,300,…" gives 600+300=900 seconds for
                        // secToConsumeTime and 2.5+1.0=3.5 for getDecimalDouble.
                        msg = msg + "本次骑行" + DateTimeUtils.secToConsumeTime(Integer.parseInt(bikestrs[2]) + Integer.parseInt(bikestrs[4])) + ",共花费"
                                + FormatUtil.getDecimalDouble(Float.parseFloat(bikestrs[1]) + Float.parseFloat(bikestrs[3])) + "元";

                        HartBeatService.this.sendNotification("骑行已结束", msg);

                        intent = new Intent();
                        intent.putExtra("ebike_order_end", ebike_order_end);
                        intent.putExtra("battery_order_end", battery_order_end);
                        intent.setAction("com.weldalix.ebike.service.HartBeatService");
                        HartBeatService.this.sendBroadcast(intent);
                    } else if (battery_order_end != null && ebike_order_end == null) {
                        MyApplication.instance.save_battery_order_end(HartBeatService.this, battery_order_end);
                        String msg = "";
                        //用电费用，单位：元_用电时长，单位：秒
                        String[] batterystrs = battery_order_end.split(",");
                        // E.g. "3.5,600" passes 600 seconds to secToConsumeTime and 3.5 to
                        // getDecimalDouble.
                        msg = msg + "本次用电" + DateTimeUtils.secToConsumeTime(Integer.parseInt(batterystrs[1])) + ",共花费"
                                + FormatUtil.getDecimalDouble(Float.parseFloat(batterystrs[0])) + "元";

                        HartBeatService.this.sendNotification("用电已结束", msg);

                        intent = new Intent();
                        intent.putExtra("ebike_order_end", ebike_order_end);
                        intent.putExtra("battery_order_end", battery_order_end);
                        intent.setAction("com.weldalix.ebike.service.HartBeatService");
                        HartBeatService.this.sendBroadcast(intent);

                    } else if (ebike_order_end != null && battery_order_end != null) {
                        MyApplication.instance.save_ebike_order_end(HartBeatService.this, ebike_order_end);
                        MyApplication.instance.save_battery_order_end(HartBeatService.this, battery_order_end);
                        String msg = "";
                        // With both orders finished, only the combined cost is shown, bike [1]+[3]
                        // plus battery [0], and no duration.
                        String[] bikestrs = ebike_order_end.split(",");
                        //上传定位记录
                        uploadBikeUseLoction(bikestrs[0]);
                        //用电费用，单位：元_用电时长，单位：秒
                        String[] batterystrs = battery_order_end.split(",");
                        msg = msg + "共花费"
                                + FormatUtil.getDecimalDouble(Float.parseFloat(bikestrs[1]) + Float.parseFloat(bikestrs[3]) + Float.parseFloat(batterystrs[0])) + "元";

                        HartBeatService.this.sendNotification("骑行已结束", msg);

                        intent = new Intent();
                        intent.putExtra("ebike_order_end", ebike_order_end);
                        intent.putExtra("battery_order_end", battery_order_end);
                        intent.setAction("com.weldalix.ebike.service.HartBeatService");
                        HartBeatService.this.sendBroadcast(intent);
                    }

                    // Runs whenever both a start and an end arrive. The end branch above has
                    // already uploaded by then, so this call sends the new list that upload left
                    // behind.
                    if (ebike_order_start != null && ebike_order_end != null) {
                        String[] bikestrs = ebike_order_end.split(",");
                        //上传定位记录
                        uploadBikeUseLoction(bikestrs[0]);
                        // The start is announced only if the finished order's [5] value is smaller
                        // than the start value, both read as longs. E.g. 1000 < 2000 broadcasts
                        // ebike_order_start, while an equal or larger [5] sends nothing.
                        if ((Long.parseLong(ebike_order_end.split(",")[5]) < Long.parseLong(ebike_order_start))) {
                            HartBeatService.this.sendNotification("您有一个电池租车订单开始。", "");

                            intent = new Intent();
                            intent.putExtra("ebike_order_start", ebike_order_start);
                            intent.setAction("com.weldalix.ebike.service.HartBeatService");
                            HartBeatService.this.sendBroadcast(intent);
                        }
                    }

                }
            };
            // Sends the heartbeat with the token read again at call time; the reply arrives in the
            // listener above.
            HttpMethods.getInstance().queryHartBeat(new ProgressSubscriber<>(subscriberOnNextListener, this, null), Preferences
                    .getInstance(this).getToken());
        }
    }

    /**
     * Points collected since the last upload. uploadBikeUseLoction replaces it with a new list, so
     * the next order starts empty.
     */
    private LocationList locationList = new LocationList();

    /**
     * Ignores null results and any nonzero error code, and records a point only when the fix
     * differs from mLocation in at least one coordinate.
     */
    private AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == 0) {
                    if ((mLocation.longitude != amapLocation.getLongitude()) || (mLocation.latitude != amapLocation.getLatitude())) {
                        mLocation = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                        MLocation point = new MLocation();
                        // Stored as longitude first, then latitude, each with six decimals.
                        point.setLoc(df.format(mLocation.longitude) + "," + df.format(mLocation.latitude));
                        point.setTime(System.currentTimeMillis());
                        locationList.addDate(point);
                    }
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Ends the polling loop through the catch in its sleep.
        hartBeatThread.interrupt();
        mLocationClient.unRegisterLocationListener(mLocationListener);
        mLocationClient.onDestroy();
        isLocation = false;
        // EventBus is unregistered above first, so onEvent is no longer delivered to this instance
        // once the client is gone.
        mLocationClient = null;
        stopSelf();
    }

    /**
     * 发送通知
     */
    public void sendNotification(String title, String message) {
        // Every call uses notification id 1, so a new notification replaces one still shown;
        // tapping it opens MainActivity and auto-cancel removes it.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.versionchecklib_app_logo)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message);

        Notification notification = builder.build();
        // Sets the defaults to sound only, so no default vibration or lights are requested.
        notification.defaults = Notification.DEFAULT_SOUND;
        manager.notify(1, notification);
    }

    /**
     * event bus
     *
     * @param code 0 开始定位
     */
    @Subscribe
    public void onEvent(Integer code) {
        // Only 0 acts, starting positioning unless it already runs; other values are ignored.
        // Positioning stops again in uploadBikeUseLoction.
        LogUtil.d("uploadBikeUseLoction                EventBus.getDefault().post(0) " );
        if (0 == code && !isLocation) {
            mLocationClient.startLocation();
            isLocation = true;
        }
    }

    /**
     * Stops positioning, resets mLocation, and posts the collected points with the given order id.
     * The map is built once and captured, so a retry sends exactly the same id and points, with
     * the token read again at retry time.
     */
    private void uploadBikeUseLoction(String bikeOrderId) {
        LogUtil.d("uploadBikeUseLoction                EventBus.getDefault().post(1) " );
        if (isLocation) {
            mLocationClient.stopLocation();
            isLocation = false;
        }
        // Reset so the first fix of the next order is recorded even at the last spot.
        mLocation = new LatLng(0, 0);
        final Map<String, Object> map = new HashMap<>();
        SubscriberOnNextListener<Map<String, String>> subscriberOnNextListener = new SubscriberOnNextListener<Map<String, String>>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof ApiException) {
                    LogUtil.d("uploadBikeUseLoction , Error =  " + ((ApiException) e).getCode());
                } else {
                    LogUtil.d("uploadBikeUseLoction , Error =  " + e.getMessage());
                }
                // The retry reuses this same listener, so a retry that fails stores itself again
                // for the following tick.
                final SubscriberOnNextListener<Map<String, String>> listener = this;
                // Overwrites any earlier pending retry. The heartbeat thread runs it, and the
                // field is volatile so that thread sees this write.
                failedUpload = new Runnable() {
                    @Override
                    public void run() {
                        HttpMethods.getInstance().uploadBikeUseLoction(new ProgressSubscriber<>(listener, HartBeatService.this, null),
                                Preferences.getInstance(HartBeatService.this).getToken(), map);
                    }
                };
            }

            @Override
            public void onNext(Map<String, String> result) {
                LogUtil.d("uploadBikeUseLoction , result =  " + result);
            }
        };
        LogUtil.d("uploadBikeUseLoction , locationList =  " + locationList);
        // The id is set on the list and read back for the map, and the map keeps what getList
        // returns. locationList is replaced afterwards, so later fixes go into a new list and not
        // into this upload.
        locationList.setOrderId(bikeOrderId);
        map.put("orderId", locationList.getOrderId());
        map.put("list", locationList.getList());
        locationList = new LocationList();
        HttpMethods.getInstance().uploadBikeUseLoction(new ProgressSubscriber<>(subscriberOnNextListener, this, null),
                Preferences.getInstance(this).getToken(), map);
    }

}
