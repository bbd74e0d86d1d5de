/*
 * Runs the home screen: a map showing nearby bike or battery stations around the camera centre,
 * plus the flows for renting, temporarily locking, resuming and ending a bike or battery order.
 * WORKTYPE chooses bike or battery mode; camera moves trigger station queries, taps on station
 * markers trigger a walking-route search, and QR scan results start a rent request followed by
 * polling until the unlock is confirmed. A Handler loop re-polls the active order every minute and
 * ticks a per-second counter, while HartBeatReceiver applies order start, order end, temporary
 * lock and login-elsewhere events pushed by HartBeatService. When Bluetooth was enabled through
 * the prompt, a rent or forced return also fetches the bike's MAC address, connects, and repeats a
 * command packet every 200 ms until a matching reply arrives. The fields lock, bikeID,
 * usingStateQueryCount, changeCeterLocation and isWalkRouteMode carry state between these
 * callbacks, so their order of updates matters.
 */
package com.weldalix.ebike.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.weldalix.ebike.MyApplication;
import com.weldalix.ebike.MyConfiguration;
import com.weldalix.ebike.Overlay.WalkRouteOverlay;
import com.weldalix.ebike.R;
import com.weldalix.ebike.ble.BluetoothUtils;
import com.weldalix.ebike.ble.DeviceDataService;
import com.weldalix.ebike.ble.DeviceInterface;
import com.weldalix.ebike.entity.BikeInfo;
import com.weldalix.ebike.entity.BikeList;
import com.weldalix.ebike.http.ApiException;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;
import com.weldalix.ebike.service.HartBeatService;
import com.weldalix.ebike.ui.dialog.DeblockingDialog;
import com.weldalix.ebike.ui.dialog.GuideDialog;
import com.weldalix.ebike.ui.dialog.StopBikeDialog;
import com.weldalix.ebike.ui.dialog.StopBikeLoadingDialog;
import com.weldalix.ebike.ui.view.CircleImageView;
import com.weldalix.ebike.utils.DateTimeUtils;
import com.weldalix.ebike.utils.DialogUtil;
import com.weldalix.ebike.utils.FileUtil;
import com.weldalix.ebike.utils.FormatUtil;
import com.weldalix.ebike.utils.LogUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * The activity is itself the listener for camera moves, location fixes, marker clicks, route
 * search results and info-window views; setUpMap registers it for each, so none of these callbacks
 * fire before initAMap has run.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, AMap.OnCameraChangeListener, AMap.OnMyLocationChangeListener, AMap.OnMarkerClickListener, RouteSearch.OnRouteSearchListener, AMap.InfoWindowAdapter {
    private DrawerLayout mDrawerLayout;
    private AMap aMap;
    private MapView mAMapView;
    private ImageView homeMenu;
    private ImageView homeSearch;
    private ImageView btnLocation;
    private ImageView btnFresh;
    private TextView tvBikeState;
    private CircleImageView userAvatarView;
    private TextView userNameView;
    private RelativeLayout rlBike;
    private RelativeLayout rlBattery;
    private RelativeLayout rlBikeUse;
    private RelativeLayout rlBatteryUse;
    private TextView tvBike;
    private TextView tvBattery;
    private ImageView ivBike;
    private ImageView ivBattery;
    private NavigationView mNavigation;
    private LinearLayout btnScan;
    private TextView tvScan;
    private LinearLayout menuWallet;
    private TextView tvBatteryCardDay;
    private LinearLayout menuWay;
    private LinearLayout menuStop;
    private LinearLayout menuAbout;
    private DeblockingDialog debLockDialog;
    private DeblockingDialog debLockBattetyDialog;
    private Dialog wayFindingDialog;
    private StopBikeLoadingDialog stopBikeLoadingDialog;
    private StopBikeDialog stopBikeDialog;
    /**
     * Starts at (0, 0), so taps and intents that read it before the first fix send zero
     * coordinates instead of failing; onMyLocationChange replaces it only with non-null, non-zero
     * fixes, and the object is never set back to null.
     */
    private LatLng currentLocation = new LatLng(0, 0);
    /**
     * Written on every camera frame by onCameraChange and null until the first one; the refresh
     * button checks for null, and station queries and tab switches read it as the query centre.
     */
    private LatLng centerLocation;
    /**
     * Besides the station type, this value decides which scanner activity tv_scan launches, how
     * onActivityResult routes a scan result, which big marker icon a route uses, and whether a
     * late station reply still adds markers.
     */
    private int WORKTYPE = 0;//0:ebike 1.battery
    /**
     * Set right before queryBikeMacAddress, then read by the resend timer started in
     * deviceConnected to pick which packet to send, so it must be assigned before the connection
     * is opened.
     */
    private int bleWorkeType = 0;//0:开 1:关
    private TextView tvBikeId;
    private TextView tvBikeUseTime;
    private TextView tvBikeUseMoney;
    private TextView tvBikeUseQustion;
    private TextView tvBatteryId;
    private TextView tvBatteryUseTime;
    private TextView tvBatteryUseMoney;
    private TextView tvBatteryUseQustion;
    private View profileSetting;
    private TextView tvPrerogativeDay;
    private TextView tvPrerogativeAllDay;
    private LinearLayout llPrerogative;
    private String bikeID;//编号
    private String bikeOrderId;
    private String batteryOrderId;
    /**
     * Drives the tv_scan label and what a tap on it does while the bike panel is shown: -1 shows
     * the scan label, 0 opens the stop dialog, 1 calls biekContinue. It is updated from usage
     * polls, lock/resume pings and heartbeat broadcasts.
     */
    private int lock = -1;//锁状态 -1：无订单 0：开 1：关

    /**
     * Incremented by every bike and battery usage query, and the callbacks read its value to
     * detect the startup sequence: 0 means no query yet, 1 in the bike callbacks means the first
     * query, 2 in the battery success callback means the query chained from a failed first bike
     * query. Example: launch, bike query sets it to 1, bike errors, battery query sets it to 2,
     * battery succeeds, so the screen switches to battery mode.
     */
    private int usingStateQueryCount;
    /**
     * Message codes for the two self-rescheduling loops per order type: a 60 s server poll and a 1
     * s on-screen timer.
     */
    private static final int QUERYBIKEUSINGSTATE = 1;
    private static final int BIKEUSERTIME = 2;
    private static final int QUERYBATTERYUSINGSTATE = 3;
    private static final int BATTERYUSERTIME = 4;

    /**
     * Seconds shown in the bike panel; the 1 s loop advances it locally and every successful usage
     * poll overwrites it with the server's "time", so drift is corrected once a minute.
     */
    private int bikeUseTime = 0;//车使用时长
    private int batteryUseTime = 0;//电池使用时长
    /**
     * Query radii passed to the station requests; a quarter of each (integer division gives 250
     * and 1250) is how far the camera centre must move from the last successful query before
     * onCameraChangeFinish queries again.
     */
    private static final int RADIUSBIKE = 1000;
    private static final int RADIUSBATTERY = 5000;

    /**
     * Runs on the main thread, so its loops can touch views directly. Each case reschedules
     * itself, so a loop runs until removeMessages stops it; every starter checks hasMessages first
     * so a loop is never doubled, and onDestroy clears all messages. Returning false lets the
     * Handler's own handleMessage, a no-op here, run as well.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case QUERYBIKEUSINGSTATE:
                    queryBikeUsingState();
                    handler.sendEmptyMessageDelayed(QUERYBIKEUSINGSTATE, 60 * 1000);
                    break;
                case BIKEUSERTIME:
                    // The text is set before the increment, so starting from a server time of 125
                    // the panel shows 125, then 126 one second later, and so on.
                    tvBikeUseTime.setText(DateTimeUtils.secToTime(bikeUseTime));
                    bikeUseTime++;
                    handler.sendEmptyMessageDelayed(BIKEUSERTIME, 1 * 1000);
                    break;
                case QUERYBATTERYUSINGSTATE:
                    queryBatteryUsingState();
                    handler.sendEmptyMessageDelayed(QUERYBATTERYUSINGSTATE, 60 * 1000);
                    break;
                case BATTERYUSERTIME:
                    tvBatteryUseTime.setText(DateTimeUtils.secToTime(batteryUseTime));
                    batteryUseTime++;
                    handler.sendEmptyMessageDelayed(BATTERYUSERTIME, 1 * 1000);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * True while this screen is resumed; the receiver uses it to open OrderFinishActivity at most
     * once per resume, and onPause clears it so broadcasts while paused do not start it, leaving
     * that to the stored flags checked in onResume.
     */
    private boolean isJumpToOrderFinishActivity = true;

    /**
     * Configured once in setUpMap and re-applied in onResume, because onStop turns the my-location
     * layer off.
     */
    private MyLocationStyle myLocationStyle = new MyLocationStyle();

    /**
     * Order matters here: findView must run before initAMap, which uses mAMapView, and the dialogs
     * are built before any callback can show them. The heartbeat service is started only if not
     * already running, its receiver is registered, then the GPS prompt, first-run guide and
     * Bluetooth observer are set up.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowStatusBarColor(getResources().getColor(R.color.colorAccent));
        setContentView(R.layout.activity_main);
        findView();
        // On Android 6.0 and later the location permissions are requested first; showContacts
        // still calls initAMap itself, so the map is set up on both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //获得系统的版本
            showContacts();
        } else {
            initAMap();
        }

        debLockDialog = new DeblockingDialog(this, R.style.stoploading_dialog, "正在解锁...");
        debLockBattetyDialog = new DeblockingDialog(this, R.style.stoploading_dialog, "订单处理中...");
        wayFindingDialog = DialogUtil.getWayFindingDialog(this);
        stopBikeLoadingDialog = new StopBikeLoadingDialog(this, R.style.stoploading_dialog);
        // The callback locks whatever bikeID holds when the user confirms; onClick shows this
        // dialog only when the bike panel is visible and lock is 0, which is after a usage poll or
        // unlock has set bikeID.
        stopBikeDialog = new StopBikeDialog(this, R.style.stoploading_dialog, new StopBikeDialog.stopBike() {
            @Override
            public void stopBike() {
                bikeLock(bikeID);
            }
        });

        // The running-service lookup compares against this class-name string, so it must stay
        // equal to HartBeatService's fully qualified name; if it no longer matches, startService
        // is simply called again on each creation.
        if (!isServiceWork(this, "com.weldalix.ebike.service.HartBeatService")) {
            LogUtil.d("HartBeatService  notRunning ");
            startService(new Intent(this,HartBeatService.class));
        } else {
            LogUtil.d("HartBeatService  Running ");
        }
        hartBeatReceiver = new HartBeatReceiver();
        IntentFilter filter = new IntentFilter();
        // The receiver only hears broadcasts sent with this exact action string, which is the same
        // text as the service's class name.
        filter.addAction("com.weldalix.ebike.service.HartBeatService");
        registerReceiver(hartBeatReceiver, filter);

        //gps状态
        final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // 判断GPS模块是否开启，如果没有则跳转至设置开启界面，设置完成后返回到原来的界面
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // The positive button opens the system location settings with request code 0;
            // onActivityResult has no case for 0, so coming back from settings just resumes this
            // screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("为了更好的为您服务，请您打开您的GPS!");
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    //此为设置完成后返回到获取界面
                    startActivityForResult(intent, 0);
                }
            });
            builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }

        // The guide index is saved before the dialog is shown, so the guide appears once per
        // installation even if the dialog is dismissed early.
        if (MyApplication.instance.getGuideIndex(this) == 0) {
            MyApplication.instance.saveGuideIndex(this, 1);
            new GuideDialog(this, R.style.GuideDialogStyle).show();
        }

        //蓝牙未开启时请求用户开启
        BluetoothUtils.getInstance(this).askUserToEnableBluetoothIfNeeded();
        // If the user accepts the Bluetooth prompt, onActivityResult receives REQUEST_ENABLE_BT
        // and sets isOpenBle, which is what enables the BLE unlock and lock paths later.
        mBleServer = DeviceDataService.getInstance(this);
        // Observer on the shared DeviceDataService instance; it is removed in onDestroy so the
        // service stops calling into a finished activity.
        deviceInterface = new DeviceInterface() {
            @Override
            public void deviceConnectLost() {
                LogUtil.i("#### 设备中断了 ####");
            }

            // Any earlier timer is cancelled first so only one resend loop runs per connection.
            // The TimerTask starts immediately and repeats every 200 ms on the Timer's own thread,
            // sending the packet chosen by bleWorkeType until a reply stops it.
            @Override
            public void deviceConnected() {
                LogUtil.i("#### 蓝牙连接了 ####");
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (bleWorkeType == 0) {
                            LogUtil.i("####发送开锁命令####");
                            byte[] data = new byte[]{(byte) 0x0E, (byte) 0x04, (byte) 0x00, (byte) 0x00};
                            mBleServer.sendDataToDevice(data);
                        } else {
                            LogUtil.i("####发送关锁命令####");
                            byte[] data = new byte[]{(byte) 0x0E, (byte) 0x04, (byte) 0x01, (byte) 0x01};
                            mBleServer.sendDataToDevice(data);
                        }
                    }
                }, 0, 200);
            }

            @Override
            public void deviceTimeout() {
                LogUtil.i("#### 超时了 ####");
            }

            // Only a reply whose first byte equals the commands' first byte cancels the resend
            // timer and drops the connection; any other reply leaves the 200 ms resends going.
            @Override
            public void getDataFromService(byte[] dataBuf, int dataLen) {
                LogUtil.i("#### 收到数据 ####");
                if (dataBuf[0] == (byte) 0x0E && timer != null) {
                    timer.cancel();
                    if (mBleServer.isConnected()) {
                        mBleServer.disconnect();
                    }
                }
            }
        };
        mBleServer.addObserver(deviceInterface);
    }

    /**
     * 检测某ActivityService是否在运行
     */
    private boolean isServiceWork(Context mContext, String serviceName) {
        // Looks for serviceName among the running services reported by ActivityManager; an empty
        // list returns false at once, and the loop stops at the first class name that matches
        // exactly.
        boolean isWork = false;
        ActivityManager myAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningServiceInfo> myList = myAM.getRunningServices(Integer.MAX_VALUE);
        if (myList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName().toString();
            if (mName.equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

    /**
     * Brings the screen back into line with the server and stored state: re-enables the
     * my-location layer switched off in onStop, refreshes any order panel still on screen, clears
     * all of this app's notifications, consumes stored order-end and temporary-lock flags, then
     * checks the login token and loads the avatar.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (aMap != null) {
            aMap.setMyLocationStyle(myLocationStyle);
            aMap.setMyLocationEnabled(true);  //显示定位小蓝点
        }

        // A visible panel means an order was active when the screen left, so its state is re-read
        // in case it changed meanwhile; the 605 error path of each query hides the panel if the
        // order is gone.
        if (rlBikeUse.getVisibility() == View.VISIBLE) {
            queryBikeUsingState();
        }

        if (rlBatteryUse.getVisibility() == View.VISIBLE) {
            queryBatteryUsingState();
        }

        isJumpToOrderFinishActivity = true;
        mAMapView.onResume();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();

        // Either stored order-end value being non-empty opens OrderFinishActivity after a 1 s
        // delay; the flags are not cleared here.
        if (!MyApplication.instance.get_ebike_order_end(this).isEmpty() || !MyApplication.instance.get_battery_order_end(this).isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(MainActivity.this, OrderFinishActivity.class));
                }
            }, 1000);
        }

        // The stored value is taken as the bike ID and cleared at once, so the temporary lock is
        // handled a single time; the lock label is applied only in bike mode, but lock is set to 1
        // either way so switching to the bike tab later shows the resume label.
        if (!MyApplication.instance.get_ebike_temp_lock(this).isEmpty()) {
            bikeID = MyApplication.instance.get_ebike_temp_lock(this);
            MyApplication.instance.save_ebike_temp_lock(this, "");
            lock = 1;
            if (WORKTYPE == 0) {
                tvBikeState.setText("锁定中");
                tvScan.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_come), null, null, null);
                tvScan.setText("继续用车");
            }

            // DialogOutActivity receives currentLocation, which is still (0, 0) if no fix has
            // arrived yet.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent outIntent = new Intent(MainActivity.this, DialogOutActivity.class);
                    outIntent.putExtra("longitude", currentLocation.longitude);
                    outIntent.putExtra("latitude", currentLocation.latitude);
                    startActivity(outIntent);
                }
            }, 1000);
        }

        // Without a token the login screen is opened and this activity finished; the name and
        // avatar below are only filled for a logged-in user.
        if (TextUtils.isEmpty(mPreferences.getToken())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            String userName = mPreferences.getUserName();
            String avatar = mPreferences.getUserAvatar();
            if (!TextUtils.isEmpty(userName)) {
                userNameView.setText(userName);
            } else {
                String phone = mPreferences.getUserPhone();
                if (!TextUtils.isEmpty(phone)) {
                    // Masks the middle digits of the phone number: "12345678901" becomes "123" +
                    // "****" + "8901", keeping the first three characters and everything from
                    // index 7 on.
                    phone = phone.substring(0, 3) + "****" + phone.substring(7);
                    userNameView.setText(phone);
                } else
                    userNameView.setText("");
            }
            if (!TextUtils.isEmpty(avatar)) {
                // The avatar is cached under AVATAR_PATH with the server's file name, so it is
                // downloaded only when that file is missing; on completion, or if it already
                // exists, updateAvatar loads it from disk.
                final String originalPath = MyConfiguration.AVATAR_PATH + FileUtil.getServerFileName(avatar);

                File file = new File(originalPath);
                if (!file.exists()) {
                    FileDownloader.getImpl()
                            .create(avatar)
                            .setPath(originalPath)
                            .setListener(new FileDownloadListener() {
                                @Override
                                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                    LogUtil.d("filedownload pending " + soFarBytes + ", " + totalBytes);
                                }

                                @Override
                                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                    LogUtil.d("filedownload progress " + soFarBytes + ", " + totalBytes);
                                }

                                @Override
                                protected void completed(BaseDownloadTask task) {
                                    LogUtil.v("filedownload completed");
                                    updateAvatar(originalPath);
                                }

                                @Override
                                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                    LogUtil.d("filedownload paused " + soFarBytes + ", " + totalBytes);
                                }

                                @Override
                                protected void error(BaseDownloadTask task, Throwable e) {
                                    LogUtil.d("filedownload error " + e.getMessage());
                                }

                                @Override
                                protected void warn(BaseDownloadTask task) {
                                    LogUtil.d("filedownload warn");
                                }
                            }).start();
                } else {
                    updateAvatar(originalPath);
                }
            }
        }
    }

    /**
     * Sets the battery-card line before super.onStart. A remaining-day count of 0 or less shows
     * the purchase prompt in red; otherwise only the number is coloured red: with 12 days the span
     * runs from the prefix length 4 up to (prefix + "12").length() 6, covering exactly "12".
     */
    @Override
    protected void onStart() {
        if (mPreferences.getUserBatteryLeft() <= 0) {
            tvBatteryCardDay.setTextColor(Color.parseColor("#f55e4e"));
            tvBatteryCardDay.setText("购买月卡无限用电");
        } else {
            String prefix = "月卡剩余";
            String days = mPreferences.getUserBatteryLeft() + "";
            String suffix = "天";
            tvBatteryCardDay.setTextColor(Color.parseColor("#4E4E4E"));
            SpannableStringBuilder style = new SpannableStringBuilder(prefix + days + suffix);
            style.setSpan(new ForegroundColorSpan(Color.parseColor("#f55e4e")), prefix.length(), (prefix + days).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvBatteryCardDay.setText(style);
        }
        super.onStart();
    }

    /**
     * Clearing the flag here means order-end broadcasts received while paused update panels but do
     * not open OrderFinishActivity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isJumpToOrderFinishActivity = false;
        mAMapView.onPause();
    }

    /**
     * Turns off the my-location layer so location updates stop while the screen is hidden;
     * onResume turns it back on.
     */
    @Override
    protected void onStop() {
        if (aMap != null) {
            aMap.setMyLocationEnabled(false);
        }

        super.onStop();
    }

    /**
     * Releases everything that could call back into this instance: the map view, the heartbeat
     * receiver, both Handler loops, the BLE resend timer, an open BLE connection and the observer
     * on the shared BLE service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAMapView.onDestroy();
        unregisterReceiver(hartBeatReceiver); //不再接收广播
        handler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
        }

        if (mBleServer.isConnected()) {
            mBleServer.disconnect();
        }
        mBleServer.delObserver(deviceInterface);
    }

    /**
     * Forwards the saved state to the map view as its lifecycle requires.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mAMapView.onSaveInstanceState(outState);
    }

    /**
     * Looks up every view and attaches this activity as the click listener; the drawer menu items
     * all live inside the navigation header view. queryFreeLeft is called last because its reply
     * writes to llPrerogative and the two prerogative text views found above.
     */
    private void findView() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mAMapView = this.findViewById(R.id.mapView);//获取地图组件
        homeMenu = findViewById(R.id.home_actionbar_menu);
        homeSearch = findViewById(R.id.home_actionbar_search);
        homeMenu.setOnClickListener(this);
        homeSearch.setOnClickListener(this);

        tvBikeState = findViewById(R.id.tv);
        rlBike = findViewById(R.id.rl_bike);
        rlBattery = findViewById(R.id.rl_battery);
        tvBike = findViewById(R.id.tv_bike);
        tvBattery = findViewById(R.id.tv_battery);
        ivBike = findViewById(R.id.iv_bike);
        ivBattery = findViewById(R.id.iv_battery);
        rlBike.setOnClickListener(this);
        rlBattery.setOnClickListener(this);

        btnLocation = findViewById(R.id.btn_location);
        btnLocation.setOnClickListener(this);

        btnFresh = findViewById(R.id.btn_fresh);
        btnFresh.setOnClickListener(this);

        btnScan = findViewById(R.id.ll_btn_scan);
        tvScan = findViewById(R.id.tv_scan);
        tvScan.setOnClickListener(this);


        mNavigation = findViewById(R.id.navigation_view);
        userAvatarView = mNavigation.getHeaderView(0).findViewById(R.id.avatar_view);
        userNameView = mNavigation.getHeaderView(0).findViewById(R.id.nickname_view);
        profileSetting = mNavigation.getHeaderView(0).findViewById(R.id.avatar_bg_layout);
        profileSetting.setOnClickListener(this);
        menuWallet = mNavigation.getHeaderView(0).findViewById(R.id.menu_wallet);
        tvBatteryCardDay = mNavigation.getHeaderView(0).findViewById(R.id.tv_battery_card_day);
        menuWay = mNavigation.getHeaderView(0).findViewById(R.id.menu_way);
        menuStop = mNavigation.getHeaderView(0).findViewById(R.id.menu_stop);
        menuAbout = mNavigation.getHeaderView(0).findViewById(R.id.menu_about);
        menuWallet.setOnClickListener(this);
        menuWay.setOnClickListener(this);
        mNavigation.getHeaderView(0).findViewById(R.id.menu_battery).setOnClickListener(this);
        menuStop.setOnClickListener(this);
        menuAbout.setOnClickListener(this);

        rlBikeUse = findViewById(R.id.rl_bike_use);
        rlBatteryUse = findViewById(R.id.rl_battery_use);
        tvBikeId = findViewById(R.id.tv_bike_id);
        tvBikeUseTime = findViewById(R.id.tv_bike_use_time);
        tvBikeUseMoney = findViewById(R.id.tv_bike_use_money);
        tvBikeUseQustion = findViewById(R.id.tv_bike_use_qustion);
        tvBikeUseQustion.setOnClickListener(this);
        tvBatteryId = findViewById(R.id.tv_battery_id);
        tvBatteryUseTime = findViewById(R.id.tv_battery_use_time);
        tvBatteryUseMoney = findViewById(R.id.tv_battery_use_money);
        tvBatteryUseQustion = findViewById(R.id.tv_battery_use_qustion);
        tvBatteryUseQustion.setOnClickListener(this);

        llPrerogative = findViewById(R.id.ll_prerogative);
        tvPrerogativeDay = findViewById(R.id.tv_prerogative_day);
        tvPrerogativeAllDay = findViewById(R.id.tv_prerogative_all_day);

        queryFreeLeft();
    }

    /**
     * Becomes true only when queryFreeLeft sees remaining free days; every path that hides the
     * bike panel checks it before showing llPrerogative again.
     */
    private boolean isShowLlPrerogative = false;

    /**
     * Only plays animations and never changes visibility. With the bike panel visible it slides
     * in, and if the battery panel is also visible that one slides out first while the
     * in-animation waits 400 ms. fillAfter(true) keeps a slid-out panel drawn off-screen although
     * it stays VISIBLE, which is why the state handlers call clearAnimation before setting GONE.
     */
    private void showRlBikeUse() {
        if (rlBikeUse.getVisibility() == View.VISIBLE) {
            llPrerogative.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_top_in);
            if (rlBatteryUse.getVisibility() == View.VISIBLE) {
                animation.setStartOffset(400);
                Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.push_top_out);
                animation2.setFillAfter(true);
                rlBatteryUse.startAnimation(animation2);
            }
            animation.setFillAfter(false);
            rlBikeUse.startAnimation(animation);
        } else {
            if (isShowLlPrerogative) {
                llPrerogative.setVisibility(View.VISIBLE);
            }
            if (rlBatteryUse.getVisibility() == View.VISIBLE) {
                Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.push_top_out);
                animation2.setFillAfter(true);
                rlBatteryUse.startAnimation(animation2);
            }
        }
    }

    /**
     * Mirror of showRlBikeUse for battery mode, except the prerogative strip is always hidden
     * because it belongs to bike mode.
     */
    private void showRlBatteryUse() {
        llPrerogative.setVisibility(View.GONE);
        if (rlBatteryUse.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_top_in);
            if (rlBikeUse.getVisibility() == View.VISIBLE) {
                animation.setStartOffset(400);
                Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.push_top_out);
                animation2.setFillAfter(true);
                rlBikeUse.startAnimation(animation2);
            }

            animation.setFillAfter(false);
            rlBatteryUse.startAnimation(animation);
        } else {
            if (rlBikeUse.getVisibility() == View.VISIBLE) {
                Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.push_top_out);
                animation2.setFillAfter(true);
                rlBikeUse.startAnimation(animation2);
            }
        }
    }

    /**
     * Routes every click registered in findView; the tab buttons switch WORKTYPE and re-query
     * stations at the camera centre, tv_scan starts a scan or acts on the current order, and the
     * drawer items open their screens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Leaving route mode and re-enabling centre tracking here means the camera move that
            // follows lets onCameraChangeFinish query stations again.
            case R.id.btn_location:
                isWalkRouteMode = false;
                changeCeterLocation = true;
                if (aMap != null) {
                    if (currentLocation != null) {
                        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15));
                    }
                }
                break;
            case R.id.home_actionbar_menu:
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            // rlBike is disabled while selected so the tab cannot be re-tapped; the usage query
            // runs only when the bike panel is hidden, because a visible panel already has its 60
            // s poll loop.
            case R.id.rl_bike:
                isWalkRouteMode = false;
                WORKTYPE = 0;
                tvBike.setTextSize(16);
                tvBattery.setTextSize(14);
                ivBike.setVisibility(View.VISIBLE);
                ivBattery.setVisibility(View.GONE);
                rlBike.setEnabled(false);
                rlBattery.setEnabled(true);

                showRlBikeUse();
                if (rlBikeUse.getVisibility() != View.VISIBLE) {
                    queryBikeUsingState();
                }

                // Rebuilds the tv_scan label from lock, because battery mode overwrote it with the
                // battery scan label.
                switch (lock) {
                    case -1:
                        tvScan.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.main_qr_image), null, null, null);
                        tvScan.setText("扫码解锁");
                        break;
                    case 0:
                        tvScan.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_stop), null, null, null);
                        tvScan.setText("临时停车");
                        break;
                    case 1:
                        tvScan.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_come), null, null, null);
                        tvScan.setText("继续用车");
                        break;
                }
                httpGetBikeStation(centerLocation.longitude, centerLocation.latitude, RADIUSBIKE);//每次点击都刷新，因为切换类型
                break;
            case R.id.rl_battery:
                isWalkRouteMode = false;
                WORKTYPE = 1;
                tvBike.setTextSize(14);
                tvBattery.setTextSize(16);
                ivBike.setVisibility(View.GONE);
                ivBattery.setVisibility(View.VISIBLE);
                tvScan.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.main_qr_image), null, null, null);
                tvScan.setText("扫码借电");
                rlBike.setEnabled(true);
                rlBattery.setEnabled(false);

                showRlBatteryUse();
                if (rlBatteryUse.getVisibility() != View.VISIBLE) {
                    queryBatteryUsingState();
                }
                httpGetBatteryStation(centerLocation.longitude, centerLocation.latitude, RADIUSBATTERY);//每次点击都刷新，因为切换类型
                break;
            case R.id.home_actionbar_search:
                Intent intent = new Intent(this, MapSearchActivity.class);
                startActivityForResult(intent, 100);
                break;
            case R.id.tv_scan:
                // Four cases: bike mode with no order launches the bike scanner, battery mode with
                // no order launches the battery scanner, and bike mode with an order shows the
                // stop dialog when unlocked (lock 0) or resumes when locked (lock 1). Battery mode
                // with an active order does nothing here.
                if (WORKTYPE == 0 && rlBikeUse.getVisibility() != View.VISIBLE) {
                    MobclickAgent.onEvent(MainActivity.this, " RentBikeByScanner");

                    // 扫码解锁车辆
                    new IntentIntegrator(this)
                            .addExtra("type", WORKTYPE)
                            .setOrientationLocked(false)
                            .setCaptureActivity(ScanBikeActivity.class)
                            .initiateScan();
                } else if (WORKTYPE == 1 && rlBatteryUse.getVisibility() != View.VISIBLE) {//扫码借电

                    MobclickAgent.onEvent(MainActivity.this, " RentBatteryByScanner");
                    new IntentIntegrator(this)
                            .addExtra("type", WORKTYPE)
                            .setOrientationLocked(false)
                            .setCaptureActivity(ScanBatteryActivity.class)
                            .initiateScan();
                } else if (WORKTYPE == 0 && rlBikeUse.getVisibility() == View.VISIBLE) {
                    if (lock == 0) {//临时停车 lock=0
                        stopBikeDialog.show();
                    } else if (lock == 1) {//继续用车 lock=1
                        biekContinue(bikeID);
                    }
                }
                break;
            // A manual refresh ignores the quarter-radius distance check and leaves route mode, so
            // the next camera settle may query as well.
            case R.id.btn_fresh:
                isWalkRouteMode = false;
                if (centerLocation != null) {
                    if (WORKTYPE == 0) {
                        httpGetBikeStation(centerLocation.longitude, centerLocation.latitude, RADIUSBIKE);
                    } else {
                        httpGetBatteryStation(centerLocation.longitude, centerLocation.latitude, RADIUSBATTERY);
                    }
                }
                break;
            // The problem report screen gets the bike ID and current coordinates; a result code of
            // 200 from it is handled in onActivityResult as a forced return of the bike.
            case R.id.tv_bike_use_qustion:
                if (WORKTYPE == 0) {
                    MobclickAgent.onEvent(MainActivity.this, " LockedNotFinishedAction");
                    Intent problemIntent = new Intent(this, ProblemBikeActivity.class);
                    problemIntent.putExtra("bikeID", bikeID);
                    if (currentLocation != null) {
                        problemIntent.putExtra("longitude", currentLocation.longitude);
                        problemIntent.putExtra("latitude", currentLocation.latitude);
                    } else {
                        problemIntent.putExtra("longitude", 0);
                        problemIntent.putExtra("latitude", 0);
                    }

                    startActivityForResult(problemIntent, 200);
                }
                break;
            case R.id.tv_battery_use_qustion:
                if (WORKTYPE == 1) {
                }
                break;
            case R.id.avatar_bg_layout:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.menu_wallet:
                startActivity(new Intent(this, MyWalletAtivity.class));
                break;
            case R.id.menu_way:
                startActivity(new Intent(this, TripActivity.class));
                break;
            case R.id.menu_battery:
                startActivity(new Intent(this, BatteryRecordActivity.class));
                break;
            case R.id.menu_stop:
                Intent standListIntent = new Intent(this, StandListActivity.class);
                // Uses currentLocation as it stands, which is (0, 0) until the first valid fix.
                standListIntent.putExtra("longitude", currentLocation.longitude);
                standListIntent.putExtra("latitude", currentLocation.latitude);
                startActivity(standListIntent);
                break;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
    }

    /**
     * Request codes handled: 100 from the map search (result code 100 carries the target), 200
     * from the problem report (result code 200 means the bike was force-returned),
     * REQUEST_ENABLE_BT from the Bluetooth prompt, and the scanner's own request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("resultCode= " + resultCode);
        switch (requestCode) {
            case 100:
                if (resultCode == 100) {//移动到指定位置
                    double latitude = data.getExtras().getDouble("Latitude", -1);
                    double longitude = data.getExtras().getDouble("Longitude", -1);
                    LogUtil.d("latitude= " + latitude + "   longitude = " + longitude);
                    // -1 is the default returned when an extra is missing, so the camera moves
                    // only when both coordinates arrived.
                    if (latitude != -1 && longitude != -1) {
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
                    }
                }
                break;
            case 200:
                // Resets the bike panel, lock and labels the same way an order-end broadcast does;
                // bikeID is left unchanged, so the BLE lock that follows still targets the
                // returned bike.
                if (resultCode == 200) {//已强制还车
                    rlBikeUse.setVisibility(View.GONE);
                    if (isShowLlPrerogative) {
                        llPrerogative.setVisibility(View.VISIBLE);
                    }
                    lock = -1;
                    tvBikeState.setText("用车中");
                    tvScan.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.main_qr_image), null, null, null);
                    tvScan.setText("扫码解锁");

                    // With Bluetooth enabled, bleWorkeType 1 makes the resend timer send the lock
                    // packet once queryBikeMacAddress has connected.
                    if (isOpenBle) {//BLE关锁
                        bleWorkeType = 1;//0:开  1:关
                        queryBikeMacAddress(bikeID);
                    }
                }
                break;
            //打开蓝牙返回的结果
            case BluetoothUtils.REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    isOpenBle = true;
                    LogUtil.i("#####打开了蓝牙#####");
                } else {
                    LogUtil.i("#####没有打开蓝牙#####");
                }
                break;
            case IntentIntegrator.REQUEST_CODE:
                // The scan result is routed by WORKTYPE at the moment the scanner returns,
                // matching the scanner class launched from tv_scan.
                if (WORKTYPE == 0) {
                    LogUtil.d("ScanBikeActivity back resultCode  =  " + resultCode);
                    if (resultCode == RESULT_OK) {
                        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                        String pID = intentResult.getContents().trim();
                        // Content longer than 12 characters is treated as a URL-like string and
                        // everything after "sn=" becomes the ID: "code?sn=123456" gives "123456".
                        // Content of 12 characters or less, or where "sn=" is missing or at index
                        // 0, is used whole.
                        if (pID.length() > 12) {
                            int index = pID.indexOf("sn=");
                            if (index > 0) {
                                pID = pID.substring(index + 3);
                            }
                        }
                        LogUtil.v("scan qr code pID:" + pID);
                        postBikeBegin(pID, currentLocation.longitude, currentLocation.latitude);
                    } else if (resultCode == 321) {//也就是说输入的条形码
                        String pID = data.getStringExtra("code").trim();
                        LogUtil.v("scan qr code pID:" + pID);
                        postBikeBegin(pID, currentLocation.longitude, currentLocation.latitude);
                    }

                } else if (WORKTYPE == 1) {
                    if (resultCode == RESULT_OK) {
                        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                        String sID = intentResult.getContents().trim();
                        // Same "sn=" extraction as for bikes; battery mode has no manual-entry
                        // branch.
                        if (sID.length() > 12) {
                            int index = sID.indexOf("sn=");
                            if (index > 0) {
                                sID = sID.substring(index + 3);
                            }
                        }
                        LogUtil.v("scan qr code sID:" + sID);
                        postBatteryBegin(sID);
                    }
                }
                break;
        }
    }


    /**
     * Asks for both location permissions when either is missing; the request code 100 does not
     * clash with the map search, because permission results arrive through
     * onRequestPermissionsResult and not onActivityResult. initAMap runs without waiting for the
     * user's answer.
     */
    public void showContacts() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            showToast("请开启位置权限！");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
        }
        initAMap();
    }


    /**
     * aMap is fetched only once, so a second call only repeats mAMapView.onCreate. The custom
     * style is applied before setUpMap configures listeners and the location layer.
     */
    private void initAMap() {
        mAMapView.onCreate(null);
        // 显示地图
        if (aMap == null) {
            aMap = mAMapView.getMap();
            setMapCustomStyleFile(this);//自定义地图
            setUpMap();
        }
    }

    /**
     * LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER keeps the camera where the user leaves it, so
     * centring happens only in onMyLocationChange and the location button. Fixes arrive every 5000
     * ms, and the accuracy circle is made fully transparent with zero stroke. Camera and marker
     * listeners are registered here, so station queries and route searches start only after this
     * runs.
     */
    private void setUpMap() {

        aMap.setOnMyLocationChangeListener(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);//使用自定义的定位按钮
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        myLocationStyle.interval(5000);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(getBitmap(R.mipmap.img_location)));
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
        myLocationStyle.strokeWidth(0.0f);// 设置圆形的边框粗细

        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationEnabled(true);  //显示定位小蓝点

        aMap.getUiSettings().setZoomControlsEnabled(false); //隐藏缩放按钮
        aMap.getUiSettings().setTiltGesturesEnabled(false);//3D视觉 不允许
        aMap.getUiSettings().setRotateGesturesEnabled(false);//旋转角度 不允许

        aMap.setOnCameraChangeListener(this);//监听地图状态变化
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15));//缩放级别
        aMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
        aMap.setInfoWindowAdapter(this);

        // 初始化routeSearch 对象
        routeSearch = new RouteSearch(this);
        // routeSearch is created last; searchRouteResult runs only after a marker click, which
        // needs the listener registered above, so it is never null there.
        routeSearch.setRouteSearchListener(this);
    }


    /**
     * 自定义样式文件
     */
    private void setMapCustomStyleFile(Context ctx) {

        // The style file is copied from assets into the app's files directory on first use and
        // read from there afterwards; the map is pointed at that path on both branches.
        String styleName = "my_map_style.data";
        String filePath = ctx.getFilesDir().getAbsolutePath();
        File file = new File(filePath + "/" + styleName);
        if (file.exists()) {
            aMap.setCustomMapStylePath(filePath + "/" + styleName);
            aMap.setMapCustomEnable(true);
        } else {
            FileOutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                // 从assets复制样式文件到应用目录
                inputStream = ctx.getAssets().open(styleName);
                // The buffer is sized by available() and filled with a single read, then the whole
                // buffer is written to the new file; the finally block closes both streams whether
                // or not the copy failed.
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                file.createNewFile();
                outputStream = new FileOutputStream(file);
                outputStream.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            aMap.setCustomMapStylePath(filePath + "/" + styleName);
            aMap.setMapCustomEnable(true);
        }
    }

    /**
     * The centre pin: created on the first valid fix, moved to the camera centre while
     * changeCeterLocation is true, and used as the route start point.
     */
    private Marker middleMarker;//中间位置
    /**
     * The small station marker last tapped; it is hidden while its enlarged copy bigMarker marks
     * the route target and shown again on the next tap.
     */
    private Marker endMarker;//当前选中的marker

    /**
     * Taps on the centre pin are ignored by comparing positions, since the pin itself is not
     * clickable but another marker could share its place. Any previously hidden target is shown
     * again before the new route search. Returning true marks the click as handled so the map's
     * own marker click handling does not run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (middleMarker == null || !marker.getPosition().equals(middleMarker.getPosition())) {
            if (endMarker != null) {
                endMarker.setVisible(true);
            }
            endMarker = marker;
            searchRouteResult(marker.getPosition().latitude, marker.getPosition().longitude);
        }
        return true;
    }

    private WalkRouteResult mWalkRouteResult;
    private LatLonPoint mStartPoint;//起点
    private LatLonPoint mEndPoint;//终点
    private Marker bigMarker;//终点的放大marker
    private RouteSearch routeSearch;
    private WalkRouteOverlay walkRouteOverlay;

    /**
     * 开始搜索路径规划方案
     */
    public void searchRouteResult(double endLatitude, double endLongitude) {

        // Does nothing until the centre pin exists. Route mode is set and centre tracking frozen
        // before the search, so the camera moves from zoomToSpan neither drag the pin nor trigger
        // station queries; the 0 argument selects the default walking mode.
        if (middleMarker != null) {
            isWalkRouteMode = true;//步行路线模式
            wayFindingDialog.show();
            changeCeterLocation = false;
            mStartPoint = new LatLonPoint(middleMarker.getPosition().latitude, middleMarker.getPosition().longitude);
            mEndPoint = new LatLonPoint(endLatitude, endLongitude);

            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                    mStartPoint, mEndPoint);
            RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, 0);
            routeSearch.calculateWalkRouteAsyn(query);
        }
    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

    }


    /**
     * Duration in seconds and distance in metres of the last walking path, kept for getInfoWindow.
     */
    long dur;
    float dis;

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {

    }

    /**
     * The progress dialog and any previous route overlay are removed first in every case. Code
     * 1000 with a non-empty path list draws the first path, zooms to it, stores dur and dis, swaps
     * endMarker for a fresh bigMarker in the icon of the current mode and opens its info window; a
     * null result or any other code leaves route mode and restores centre tracking.
     */
    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int code) {
        if (wayFindingDialog.isShowing()) {
            wayFindingDialog.dismiss();
        }
        if (walkRouteOverlay != null) {
            walkRouteOverlay.removeFromMap();
        }

        if (code == 1000) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    mWalkRouteResult = result;
                    final WalkPath walkPath = mWalkRouteResult.getPaths().get(0);
                    walkRouteOverlay = new WalkRouteOverlay(this,
                            aMap, walkPath,
                            mWalkRouteResult.getStartPos(),
                            mWalkRouteResult.getTargetPos());
                    walkRouteOverlay.addToMap();
                    walkRouteOverlay.zoomToSpan();
                    dur = walkPath.getDuration();
                    dis = walkPath.getDistance();
                    LogUtil.i("dur = " + dur + "   ,dis = " + dis);
                    if (bigMarker != null) {
                        bigMarker.remove();
                        bigMarker.destroy();
                    }
                    if (WORKTYPE == 0) {
                        bigMarker = drawMark(new LatLng(mEndPoint.getLatitude(), mEndPoint.getLongitude()), R.mipmap.marker_bike_big);
                    } else {
                        bigMarker = drawMark(new LatLng(mEndPoint.getLatitude(), mEndPoint.getLongitude()), R.mipmap.marker_battery_big);
                    }
                    // The small marker is hidden so only the enlarged one shows at the
                    // destination; showInfoWindow then builds its bubble through getInfoWindow
                    // with the dur and dis just stored.
                    endMarker.setVisible(false);
                    bigMarker.showInfoWindow();
                }
            } else {
                isWalkRouteMode = false;
                changeCeterLocation = true;
                MobclickAgent.onEvent(MainActivity.this, "WalkManagerFailure");
                showToast("路线规划失败!");
            }
        } else {
            isWalkRouteMode = false;
            changeCeterLocation = true;
            MobclickAgent.onEvent(MainActivity.this, "WalkManagerFailure");
            showToast("路线规划失败!");
        }
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

    }

    /**
     * The same layout is built for any marker that shows an info window, filled from the last
     * route's dur and dis rather than from the marker itself.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        View infoWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
        TextView tvMarkTime = infoWindow.findViewById(R.id.tv_mark_time);
        TextView tvMarkDistance = infoWindow.findViewById(R.id.tv_mark_distance);
        // Integer ceiling from seconds to minutes: 61 s gives (61 + 59) / 60 = 2, 60 s gives 1,
        // and 0 s gives 0.
        tvMarkTime.setText((dur + 59) / 60 + "");//秒数向上取整为分钟
        // The float distance is truncated to whole metres, so 123.9 is shown as 123.
        tvMarkDistance.setText(((int) dis) + "");

        return infoWindow;
    }

    /**
     * Returns null because getInfoWindow already supplies the whole bubble, so this method's
     * contents are not used.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }


    /**
     * Fixes that are null or have a zero latitude or longitude are dropped, so currentLocation
     * keeps its last good value. Only the first valid fix centres the camera at zoom 15 and
     * creates the centre pin, unclickable and at z-index 100 so it draws above station markers.
     */
    @Override
    public void onMyLocationChange(Location location) {
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

            LogUtil.d("whj on location changed " + ", lat = " + currentLocation.latitude + ", lon = " + currentLocation.longitude);
            if (middleMarker == null) {
                // 定位一次，且将视角移动到地图中心点。
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15));
                middleMarker = aMap.addMarker(new MarkerOptions().position(currentLocation).
                        icon(BitmapDescriptorFactory.fromBitmap(getBitmap(R.mipmap.location_icon_middle))));
                middleMarker.setClickable(false);
                middleMarker.setZIndex(100);
            }
        }

    }

    private boolean changeCeterLocation = true;

    /**
     * Runs on every camera frame; centerLocation always follows the camera, but the pin follows
     * only while changeCeterLocation is true, which keeps it fixed at the route start during route
     * mode.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        centerLocation = cameraPosition.target;
        if (changeCeterLocation && middleMarker != null) {
            middleMarker.setPosition(centerLocation);
        }
    }

    /**
     * Set only when a station query succeeds, so a failed query leaves the previous position and
     * the next settle can retry; null forces the first query.
     */
    private LatLng lastQuerySucceedPosition;

    /**
     * Once the camera settles outside route mode, stations are re-queried only on the first run or
     * after the centre moved more than a quarter of the radius from the last successful query.
     * Example in bike mode: 200 m from that point gives no query, 300 m exceeds 250 and queries;
     * battery mode needs more than 1250 m.
     */
    @Override
    public void onCameraChangeFinish(final CameraPosition cameraPosition) {
        if (changeCeterLocation && !isWalkRouteMode) {
            if (WORKTYPE == 0) {
                if (lastQuerySucceedPosition == null) {
                    httpGetBikeStation(cameraPosition.target.longitude, cameraPosition.target.latitude, RADIUSBIKE);
                } else if (AMapUtils.calculateLineDistance(lastQuerySucceedPosition, cameraPosition.target) > RADIUSBIKE / 4) {
                    httpGetBikeStation(cameraPosition.target.longitude, cameraPosition.target.latitude, RADIUSBIKE);
                }
            } else {
                if (lastQuerySucceedPosition == null) {
                    httpGetBatteryStation(cameraPosition.target.longitude, cameraPosition.target.latitude, RADIUSBATTERY);
                } else if (AMapUtils.calculateLineDistance(lastQuerySucceedPosition, cameraPosition.target) > RADIUSBATTERY / 4) {
                    httpGetBatteryStation(cameraPosition.target.longitude, cameraPosition.target.latitude, RADIUSBATTERY);
                }
            }

            // usingStateQueryCount is 0 only before any usage query has run, so the first settled
            // camera starts the startup chain of bike then battery queries.
            if (usingStateQueryCount == 0) {//首次启动查询行程
                queryBikeUsingState();
                // The verification screen opens once per installation, and only when the stored
                // user poid is empty; the index is saved before the delayed start.
                if (mPreferences.getUserPoid().isEmpty() && MyApplication.instance.getFirstIndex(this) == 0) {//第一次且未验证过
                    MyApplication.instance.saveFirstIndex(this, 1);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(MainActivity.this, StepSecondActivity.class));
                        }
                    }, 1000);

                }
            }
        }
    }

    /**
     * 在指定位置添加marker
     */
    private Marker drawMark(LatLng position, int drawableID) {
        // Adds a single marker with the given icon and an empty title and returns it, so the
        // caller owns its removal.
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(position);
        markerOption.icon(BitmapDescriptorFactory.fromBitmap(getBitmap(drawableID)));
        markerOption.title("");
        return aMap.addMarker(markerOption);
    }


    /**
     * While true, onCameraChangeFinish does not query stations, so the station markers and route
     * overlay stay as they are.
     */
    private boolean isWalkRouteMode = false;//是否是步行线路模式，true时不刷新marker
    /**
     * Station markers currently on the map; both station queries remove and destroy every entry
     * before adding new ones.
     */
    private List<Marker> markerList = new ArrayList<Marker>();

    /**
     * Rasterises any drawable at its intrinsic size onto a new ARGB_8888 bitmap, which also works
     * for vector drawables that BitmapFactory cannot decode.
     */
    private Bitmap getBitmap(int vectorDrawableId) {
        Drawable drawable = ContextCompat.getDrawable(this, vectorDrawableId);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * Clears route state first: removing bigMarker animates the camera back to currentLocation at
     * zoom 15, which ends in onCameraChangeFinish and can trigger another query if far enough from
     * the last success. All station markers are removed before the network check, so with no
     * network the map is left without stations. Centre tracking is restored in both callbacks.
     */
    private void httpGetBikeStation(double longitude, double latitude, double radius) {
        if (bigMarker != null) {
            bigMarker.remove();
            bigMarker.destroy();
            bigMarker = null;
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15));//恢复成原大
        }

        if (walkRouteOverlay != null) {
            walkRouteOverlay.removeFromMap();
        }

        for (Marker marker : markerList) {
            marker.remove();
            marker.destroy();
        }
        markerList.clear();

        if (isNetworkAvaliable()) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_ro_refresh);
            btnFresh.startAnimation(animation);
            SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<BikeList>() {
                @Override
                public void onError(Throwable e) {
                    btnFresh.clearAnimation();
                    changeCeterLocation = true;
                    if (e instanceof ApiException) {
                        LogUtil.d("httpGetBikeStation , Error =  " + ((ApiException) e).getCode());
                    } else {
                        LogUtil.d("httpGetBikeStation , Error =  " + e.getMessage());
                    }
                }

                @Override
                public void onNext(BikeList result) {
                    btnFresh.clearAnimation();
                    // The query centre, not the camera position at reply time, becomes the
                    // reference point for the quarter-radius check.
                    lastQuerySucceedPosition = new LatLng(latitude, longitude);
                    changeCeterLocation = true;
                    LogUtil.d("httpGetBikeStation , result =  " + result);
                    // The WORKTYPE check drops a bike reply that arrives after the user switched
                    // to battery mode, so markers of the wrong type are not added.
                    if (result != null && WORKTYPE == 0) {
                        LogUtil.i("====size====    " + result.getData().size());
                        for (BikeInfo info : result.getData()) {
                            Marker marker = aMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(info.getLatitude(), info.getLongitude()))
                                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.marker_bike_small))));
                            markerList.add(marker);
                        }
                    }
                }
            };
            HttpMethods.getInstance().getBikeList(new ProgressSubscriber<BikeList>(subscriberOnNextListener, this, null), mPreferences.getToken(), longitude, latitude, radius);
        }

    }


    /**
     * Same sequence as httpGetBikeStation for battery stations; its reply adds markers only while
     * battery mode is still selected.
     */
    private void httpGetBatteryStation(double longitude, double latitude, double radius) {
        if (bigMarker != null) {
            bigMarker.remove();
            bigMarker.destroy();
            bigMarker = null;
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15));//恢复成原大
        }
        if (walkRouteOverlay != null) {
            walkRouteOverlay.removeFromMap();
        }

        for (Marker marker : markerList) {
            marker.remove();
            marker.destroy();
        }
        markerList.clear();

        if (isNetworkAvaliable()) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_ro_refresh);
            btnFresh.startAnimation(animation);
            SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<BikeList>() {
                @Override
                public void onError(Throwable e) {
                    btnFresh.clearAnimation();
                    changeCeterLocation = true;
                    if (e instanceof ApiException) {
                        LogUtil.d("httpGetBatteryStation , result =  " + ((ApiException) e).getCode());
                    } else {
                        LogUtil.d("httpGetBatteryStation , result =  " + e.getMessage());
                    }
                }

                @Override
                public void onNext(BikeList result) {
                    btnFresh.clearAnimation();
                    changeCeterLocation = true;
                    lastQuerySucceedPosition = new LatLng(latitude, longitude);
                    LogUtil.d("httpGetBatteryStation , result =  " + result);
                    if (result != null && WORKTYPE == 1) {
                        for (BikeInfo info : result.getData()) {
                            Marker marker = aMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(info.getLatitude(), info.getLongitude()))
                                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.marker_battery_small))));
                            markerList.add(marker);
                        }
                    }
                }
            };
            HttpMethods.getInstance().getBatteryList(new ProgressSubscriber(subscriberOnNextListener, this, null), mPreferences.getToken(), longitude, latitude, radius);
        }
    }


    /**
     * Loads the local avatar file into the header view with a default image as placeholder and on
     * error; Glide's disk cache is skipped, so each call reads the file at originalPath again.
     */
    private void updateAvatar(String originalPath) {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.mipmap.ic_avatar_default)
                .error(R.mipmap.ic_avatar_default)
                .priority(Priority.IMMEDIATE)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(this).load(originalPath).apply(options).into(userAvatarView);
    }

    /**
     * Sends the scanned ID with the current coordinates; the reply is the bike ID, which starts
     * unlock polling and, with Bluetooth enabled, the BLE unlock. Every failure except 631 shows a
     * message or dialog and records an analytics event with the error code.
     */
    private void postBikeBegin(final String id, double longitude, double latitude) {
        SubscriberOnNextListener<String> subscriberOnNextListener = new SubscriberOnNextListener<String>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof ApiException) {
                    HashMap map = new HashMap<>();

                    switch (((ApiException) e).getCode()) {
                        // 631 means an order already exists, so the usage query restores its panel
                        // instead of showing an error.
                        case 631://您存在未完成的借车订单
                            queryBikeUsingState();
                            break;
                        case 632://该车已被占用
                            map.put("code", "632");
                            MobclickAgent.onEvent(MainActivity.this, "RentBikeFailure", map);
                            showToast("该车已被占用，请更换其他车辆");

                            break;
                        case 633://请交付押金
                            map.put("code", "633");
                            MobclickAgent.onEvent(MainActivity.this, "RentBikeFailure", map);
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("提示");
                            builder.setMessage("请交付押金，才能继续使用");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(MainActivity.this, PayPledgeActivity.class));
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setCancelable(false);
                            builder.show();
                            break;
                        case 635://您有未完成订单，请处理后继续使用
                            map.put("code", "635");
                            MobclickAgent.onEvent(MainActivity.this, "RentBikeFailure", map);
                            showToast("您有未完成订单，请处理后继续使用");

                            break;
                        case 626://您的余额不足，请充值后继续使用
                            map.put("code", "626");
                            MobclickAgent.onEvent(MainActivity.this, "RentBikeFailure", map);

                            AlertDialog.Builder mbuilder = new AlertDialog.Builder(MainActivity.this);
                            mbuilder.setTitle("提示");
                            mbuilder.setMessage("您的余额不足，请充值后继续使用");
                            mbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(MainActivity.this, PayBalanceActivity.class));
                                }
                            });
                            mbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            mbuilder.setCancelable(false);
                            mbuilder.show();
                            break;
                        case 605://无法识别该车牌，请更换其他车辆
                            map.put("code", "605");
                            MobclickAgent.onEvent(MainActivity.this, "RentBikeFailure", map);
                            showToast("无法识别此单车,请更换其他车辆");
                            break;
                        case 606://其他错误
                            map.put("code", "606");
                            MobclickAgent.onEvent(MainActivity.this, "RentBikeFailure", map);
                            showToast("借车失败，请稍后再试");
                            break;
                        default:
                            map.put("code", "default");
                            MobclickAgent.onEvent(MainActivity.this, "RentBikeFailure", map);
                            showToast("借车失败，请稍后再试");

                            break;
                    }
                } else {
                    showToast("借车失败，请稍后再试");
                }
                LogUtil.d("postBikeBegin , Error =  " + e.getMessage());
            }

            // bikeID is replaced with the server's ID before both the unlock polling and the BLE
            // path read it; the dialog shown here is closed by queryBikeDeblockState on success or
            // on a 601 or 606 error.
            @Override
            public void onNext(String result) {
                LogUtil.d("postBikeBegin , result =  " + result);
                debLockDialog.show();
                bikeID = result;
                queryBikeDeblockState(bikeID);
                // bleWorkeType 0 makes the resend timer send the unlock packet once
                // queryBikeMacAddress connects.
                if (isOpenBle) {//BLE解锁
                    bleWorkeType = 0;//0:开  1:关
                    queryBikeMacAddress(bikeID);
                }
            }
        };
        HttpMethods.getInstance().postBikeBegin(new ProgressSubscriber(subscriberOnNextListener, this), mPreferences.getToken(), id, longitude, latitude);
    }

    /**
     * Battery counterpart of postBikeBegin without coordinates or Bluetooth; codes 605 and 661
     * give the same message, and 631 restores an existing battery order through the usage query.
     */
    private void postBatteryBegin(final String id) {
        SubscriberOnNextListener<String> subscriberOnNextListener = new SubscriberOnNextListener<String>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof ApiException) {
                    LogUtil.d("postBatteryBegin , Error =  " + ((ApiException) e).getCode());
                    HashMap map = new HashMap<>();
                    switch (((ApiException) e).getCode()) {
                        case 605://该电池暂未入库，请更换其他电池
                            map.put("code", "605");
                            MobclickAgent.onEvent(MainActivity.this, "RentBatteryFailure", map);
                            showToast("该电池暂未入库,请更换其他电池");
                            break;
                        case 606://其他错误
                            map.put("code", "606");
                            MobclickAgent.onEvent(MainActivity.this, "RentBatteryFailure", map);
                            showToast("借电池失败，请稍后再试");
                            break;
                        case 626://您的余额不足，请充值后继续使用
                            map.put("code", "626");
                            MobclickAgent.onEvent(MainActivity.this, "RentBatteryFailure", map);
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("提示");
                            builder.setMessage("您的余额不足，请充值后继续使用");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(MainActivity.this, PayBalanceActivity.class));
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setCancelable(false);
                            builder.show();
                            break;
                        case 631://您存在未完成的借电订单
                            queryBatteryUsingState();
                            break;
                        case 632://此电池已被占用，请选择其他电池
                            map.put("code", "632");
                            MobclickAgent.onEvent(MainActivity.this, "RentBatteryFailure", map);
                            showToast("别人正在使用中,请更换其他电池");
                            break;
                        case 633://请交付押金，才能继续使用
                            map.put("code", "633");
                            MobclickAgent.onEvent(MainActivity.this, "RentBatteryFailure", map);
                            AlertDialog.Builder mbuilder = new AlertDialog.Builder(MainActivity.this);
                            mbuilder.setTitle("提示");
                            mbuilder.setMessage("请交付押金，才能继续使用");
                            mbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(MainActivity.this, PayPledgeActivity.class));
                                }
                            });
                            mbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            mbuilder.setCancelable(false);
                            mbuilder.show();
                            break;
                        case 635://有未完成订单，请处理后继续使用
                            map.put("code", "635");
                            MobclickAgent.onEvent(MainActivity.this, "RentBatteryFailure", map);
                            showToast("有未完成订单,请处理后继续使用");
                            break;
                        case 660://读取电池失败
                            map.put("code", "660");
                            MobclickAgent.onEvent(MainActivity.this, "RentBatteryFailure", map);
                            showToast("读取电池失败");
                            break;
                        case 661://该电池暂未入库，请更换其他电池
                            map.put("code", "661");
                            MobclickAgent.onEvent(MainActivity.this, "RentBatteryFailure", map);
                            showToast("该电池暂未入库,请更换其他电池");
                            break;
                        default:
                            map.put("code", "default");
                            MobclickAgent.onEvent(MainActivity.this, "RentBatteryFailure", map);
                            showToast("借电池失败，请稍后再试");
                            break;
                    }
                } else {
                    showToast("借电池失败，请稍后再试");
                    LogUtil.d("postBatteryBegin , Error =  " + e.getMessage());
                }
            }

            // The returned ID is handed straight to the unlock polling and not stored in a field.
            @Override
            public void onNext(String result) {
                LogUtil.d("postBatteryBegin , result =  " + result);
                debLockBattetyDialog.show();
                queryBatteryDeblockState(result);
            }
        };
        HttpMethods.getInstance().postBatteryBegin(new ProgressSubscriber(subscriberOnNextListener, this), mPreferences.getToken(), id);
    }

    /**
     * Polls the unlock result: 604 retries after 1.5 s, 601 and 606 close the dialog with a
     * failure message, and any non-API error also retries after 1.5 s without a limit. After any
     * error an open BLE connection is dropped.
     */
    private void queryBikeDeblockState(final String id) {
        SubscriberOnNextListener<Map<String, String>> subscriberOnNextListener = new SubscriberOnNextListener<Map<String, String>>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof ApiException) {
                    LogUtil.d("queryBikeDeblockState , Error =  " + ((ApiException) e).getCode());
                    switch (((ApiException) e).getCode()) {
                        case 604:
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    queryBikeDeblockState(id);
                                }
                            }, 1500);
                            break;
                        case 601:
                            MobclickAgent.onEvent(MainActivity.this, "UnlockingFailure");
                            showToast("开锁失败，请重新操作");
                            debLockDialog.dismiss();
                            break;
                        case 606:
                            MobclickAgent.onEvent(MainActivity.this, "UnlockingFailure");
                            showToast("开锁失败，请重新操作");
                            debLockDialog.dismiss();
                            break;
                    }
                } else {
                    LogUtil.d("queryBikeDeblockState , Error =  " + e.getMessage());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryBikeDeblockState(id);
                        }
                    }, 1500);

                }

                if (mBleServer.isConnected()) {
                    mBleServer.disconnect();
                }
            }

            // Success shows the bike panel, posts the integer 0 on the default EventBus, switches
            // tv_scan to the stop label and starts both bike loops unless already queued, then
            // drops any BLE connection.
            @Override
            public void onNext(Map<String, String> result) {
                LogUtil.d("queryBikeDeblockState , result =  " + result);
                debLockDialog.conceal();
                rlBikeUse.setVisibility(View.VISIBLE);
                llPrerogative.setVisibility(View.GONE);
                EventBus.getDefault().post(0);
                MobclickAgent.onEvent(MainActivity.this, "RentBikeSucess");
                tvScan.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_stop), null, null, null);
                tvScan.setText("临时停车");
                if (!handler.hasMessages(QUERYBIKEUSINGSTATE)) {
                    handler.sendEmptyMessage(QUERYBIKEUSINGSTATE);
                }
                if (!handler.hasMessages(BIKEUSERTIME)) {
                    handler.sendEmptyMessage(BIKEUSERTIME);
                }
                if (mBleServer.isConnected()) {
                    mBleServer.disconnect();
                }
            }
        };
        HttpMethods.getInstance().queryBikeDeblockState(new ProgressSubscriber<Map<String, String>>(subscriberOnNextListener, this, null), mPreferences.getToken(), id);
    }

    /**
     * Battery counterpart of queryBikeDeblockState with the same 604 retry and 601/606 failure
     * handling, but no Bluetooth step; success shows the battery panel and starts its two loops.
     */
    private void queryBatteryDeblockState(final String id) {
        SubscriberOnNextListener<Map<String, String>> subscriberOnNextListener = new SubscriberOnNextListener<Map<String, String>>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof ApiException) {
                    LogUtil.d("queryBatteryDeblockState , Error =  " + ((ApiException) e).getCode());
                    switch (((ApiException) e).getCode()) {
                        case 604:
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    queryBatteryDeblockState(id);

                                }
                            }, 1500);
                            break;
                        case 601:
                            MobclickAgent.onEvent(MainActivity.this, "BatteryUnlockingFailure");
                            showToast("开锁失败，请重新操作");
                            debLockBattetyDialog.dismiss();
                            break;
                        case 606:
                            MobclickAgent.onEvent(MainActivity.this, "BatteryUnlockingFailure");
                            showToast("开锁失败，请重新操作");
                            debLockBattetyDialog.dismiss();
                            break;
                    }
                } else {
                    LogUtil.d("queryBatteryDeblockState , Error =  " + e.getMessage());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryBatteryDeblockState(id);

                        }
                    }, 1500);
                }
            }

            @Override
            public void onNext(Map<String, String> result) {
                LogUtil.d("queryBatteryDeblockState , result =  " + result);

                MobclickAgent.onEvent(MainActivity.this, "RentBatterySucess");
                debLockBattetyDialog.conceal();
                rlBatteryUse.setVisibility(View.VISIBLE);
                if (!handler.hasMessages(QUERYBATTERYUSINGSTATE)) {
                    handler.sendEmptyMessage(QUERYBATTERYUSINGSTATE);
                }
                if (!handler.hasMessages(BATTERYUSERTIME)) {
                    handler.sendEmptyMessage(BATTERYUSERTIME);
                }
            }
        };
        HttpMethods.getInstance().queryBatteryDeblockState(new ProgressSubscriber<Map<String, String>>(subscriberOnNextListener, this, null), mPreferences.getToken(), id);
    }

    /**
     * The counter is incremented before the request, so the callbacks see the call's own number
     * only if no other usage query started meanwhile.
     */
    private void queryBikeUsingState() {
        usingStateQueryCount++;
        SubscriberOnNextListener<Map<String, String>> subscriberOnNextListener = new SubscriberOnNextListener<Map<String, String>>() {
            @Override
            public void onError(Throwable e) {
                // On the first query an error of any kind chains to the battery query, so a
                // startup without a bike order still finds an active battery order.
                if (usingStateQueryCount == 1) {
                    queryBatteryUsingState();
                }

                if (e instanceof ApiException) {
                    LogUtil.d("queryBikeUsingState , Error =  " + ((ApiException) e).getCode());
                    // This reset mirrors the ebike_order_end branch of HartBeatReceiver: panel
                    // hidden, counter zeroed, both bike loops removed and lock back to -1.
                    if (((ApiException) e).getCode() == 605) {//注意：这里有可能是没有找到单车的lgs请求错误 这里自然把所有相关参数都设置了初始值
                        rlBikeUse.clearAnimation();
                        rlBikeUse.setVisibility(View.GONE);
                        if (isShowLlPrerogative) {
                            llPrerogative.setVisibility(View.VISIBLE);
                        }
                        bikeUseTime = 0;
                        handler.removeMessages(QUERYBIKEUSINGSTATE);
                        handler.removeMessages(BIKEUSERTIME);

                        lock = -1;
                        tvBikeState.setText("用车中");
                        tvScan.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.main_qr_image), null, null, null);
                        if (WORKTYPE == 0) {
                            tvScan.setText("扫码解锁");
                        } else {
                            tvScan.setText("扫码借电");
                        }
                    }
                } else {
                    LogUtil.d("queryBikeUsingState , Error =  " + e.getMessage());
                }
            }

            // On the first query a found order selects the bike tab. The panel is shown and the
            // loops started only when it was hidden, so the minute poll does not restart them; the
            // fields below are parsed from the reply's strings on every poll.
            @Override
            public void onNext(Map<String, String> result) {
                LogUtil.d("queryBikeUsingState , result =  " + result);
                if (usingStateQueryCount == 1) {
                    rlBike.setEnabled(false);
                    rlBattery.setEnabled(true);
                }
                if (rlBikeUse.getVisibility() != View.VISIBLE) {
                    rlBikeUse.setVisibility(View.VISIBLE);
                    llPrerogative.setVisibility(View.GONE);
                    EventBus.getDefault().post(0);
                    if (!handler.hasMessages(QUERYBIKEUSINGSTATE)) {
                        handler.sendEmptyMessage(QUERYBIKEUSINGSTATE);
                    }
                    if (!handler.hasMessages(BIKEUSERTIME)) {
                        handler.sendEmptyMessage(BIKEUSERTIME);
                    }
                }

                lock = Integer.parseInt(result.get("lock"));
                bikeOrderId = result.get("orderId");
                int time = Integer.parseInt(result.get("time"));
                double money = Double.valueOf(result.get("money"));
                bikeID = result.get("sID");
                // Resyncs the local counter with the server's elapsed time, so the 1 s loop
                // continues from the server value.
                bikeUseTime = time;

                tvBikeId.setText("车牌号：NO." + bikeID);
                tvBikeUseMoney.setText("当前花费   " + FormatUtil.getDecimalDouble(money) + "元");

                // Labels are updated only in bike mode, since in battery mode tv_scan carries the
                // battery scan label.
                if (WORKTYPE == 0) {
                    if (lock == 0) {//开锁
                        tvBikeState.setText("用车中");
                        tvScan.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_stop), null, null, null);
                        tvScan.setText("临时停车");
                    } else if (lock == 1) {//关锁
                        tvBikeState.setText("锁定中");
                        tvScan.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_come), null, null, null);
                        tvScan.setText("继续用车");
                    }
                }
            }
        };
        HttpMethods.getInstance().queryBikeUsingState(new ProgressSubscriber<Map<String, String>>(subscriberOnNextListener, this, null), mPreferences.getToken());
    }

    /**
     * Battery counterpart of queryBikeUsingState, sharing the same counter; a 605 error hides the
     * battery panel and stops its loops, other errors are only logged.
     */
    private void queryBatteryUsingState() {
        usingStateQueryCount++;
        SubscriberOnNextListener<Map<String, String>> subscriberOnNextListener = new SubscriberOnNextListener<Map<String, String>>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof ApiException) {
                    if (((ApiException) e).getCode() == 605) {//注意：这里有可能是没有找到电池的lgs请求错误 这里自然把所有相关参数都设置了初始值
                        rlBatteryUse.clearAnimation();
                        rlBatteryUse.setVisibility(View.GONE);
                        batteryUseTime = 0;
                        handler.removeMessages(QUERYBATTERYUSINGSTATE);
                        handler.removeMessages(BATTERYUSERTIME);
                    }

                    LogUtil.d("queryBatteryUsingState , Error =  " + ((ApiException) e).getCode());
                } else {
                    LogUtil.d("queryBatteryUsingState , Error =  " + e.getMessage());
                }

            }

            @Override
            public void onNext(Map<String, String> result) {
                LogUtil.d("queryBatteryUsingState , result =  " + result);
                // The count is 2 only for the second usage query of this activity's life, which at
                // startup is the one chained from a failed first bike query; it then switches the
                // screen to battery mode and loads battery stations.
                if (usingStateQueryCount == 2) {//没找到车，找到了电池
                    WORKTYPE = 1;
                    tvBike.setTextSize(14);
                    tvBattery.setTextSize(16);
                    ivBike.setVisibility(View.GONE);
                    ivBattery.setVisibility(View.VISIBLE);
                    llPrerogative.setVisibility(View.GONE);
                    tvScan.setText("扫码借电");
                    rlBike.setEnabled(true);
                    rlBattery.setEnabled(false);

                    httpGetBatteryStation(centerLocation.longitude, centerLocation.latitude, RADIUSBATTERY);//切换类型后刷新
                }
                if (rlBatteryUse.getVisibility() != View.VISIBLE) {
                    rlBatteryUse.setVisibility(View.VISIBLE);
                    if (!handler.hasMessages(QUERYBATTERYUSINGSTATE)) {
                        handler.sendEmptyMessage(QUERYBATTERYUSINGSTATE);
                    }
                    if (!handler.hasMessages(BATTERYUSERTIME)) {
                        handler.sendEmptyMessage(BATTERYUSERTIME);
                    }
                }
                // The panel and loops were already started above, so a null reply shows the panel
                // with its previous values.
                if (result != null) {
                    batteryOrderId = result.get("orderId");
                    int time = Integer.parseInt(result.get("time"));
                    double money = Double.valueOf(result.get("money"));
                    String sID = result.get("bID");

                    batteryUseTime = time;
                    tvBatteryId.setText("电池ID：NO." + sID);
                    tvBatteryUseMoney.setText("当前花费   " + FormatUtil.getDecimalDouble(money) + "元");
                }
            }
        };
        HttpMethods.getInstance().queryBatteryUsingState(new ProgressSubscriber<Map<String, String>>(subscriberOnNextListener, this, null), mPreferences.getToken());
    }

    /**
     * Requests a temporary lock of the given bike; on acceptance the loading dialog opens and
     * lockPing polls until the lock is confirmed. Error 640 means the order has already ended, so
     * a usage query refreshes the panel.
     */
    private void bikeLock(final String sID) {
        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<String>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof ApiException) {
                    if (((ApiException) e).getCode() == 640) {
                        showToast("您的订单已结束！");
                        queryBikeUsingState();
                    } else {
                        showToast("临时停车失败，请重新操作");
                    }

                } else {
                    showToast("临时停车失败，请重新操作");
                    LogUtil.d("bikeLock , Error =  " + e.getMessage());
                }
            }

            @Override
            public void onNext(String result) {

                stopBikeLoadingDialog.show();
                lockPing(sID);
                LogUtil.d("bikeLock , result =  " + result);
            }
        };
        HttpMethods.getInstance().bikeLock(new ProgressSubscriber(subscriberOnNextListener, this), mPreferences.getToken(), sID);
    }

    /**
     * Polls the lock result: 604 retries after 1.5 s and any non-API error retries after 1.5 s
     * without a limit, while another API error closes the dialog with a failure message. Success
     * sets lock to 1 and switches tv_scan to the resume label.
     */
    private void lockPing(final String sID) {
        SubscriberOnNextListener<String> subscriberOnNextListener = new SubscriberOnNextListener<String>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof ApiException) {
                    if (((ApiException) e).getCode() == 604) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lockPing(sID);
                            }
                        }, 1500);

                    } else {
                        stopBikeLoadingDialog.dismiss();
                        showToast("临时停车失败，请重新操作");
                    }

                } else {
                    LogUtil.d("lockPing , Error =  " + e.getMessage());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lockPing(sID);
                        }
                    }, 1500);
                }
            }

            @Override
            public void onNext(String result) {
                stopBikeLoadingDialog.dismiss();
                lock = 1;
                tvBikeState.setText("锁定中");
                tvScan.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_come), null, null, null);
                tvScan.setText("继续用车");
                LogUtil.d("lockPing , result =  " + result);
            }
        };
        HttpMethods.getInstance().lockPing(new ProgressSubscriber<String>(subscriberOnNextListener, this, null), mPreferences.getToken(), sID);

    }

    /**
     * Asks to resume a temporarily locked bike; on acceptance biekContinuePing polls until
     * unlocked. Error 641 is handled as if the bike were already running, setting lock to 0 and
     * the stop label without polling.
     */
    private void biekContinue(final String sID) {
        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<String>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof ApiException) {
                    if (((ApiException) e).getCode() == 641) {
                        lock = 0;
                        tvBikeState.setText("用车中");
                        tvScan.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_stop), null, null, null);
                        tvScan.setText("临时停车");
                    } else {
                        showToast("继续租车失败，请重新操作");
                    }
                } else {
                    showToast("继续租车失败，请重新操作");
                }
                LogUtil.d("biekContinue , Error =  " + e.getMessage());
            }

            @Override
            public void onNext(String result) {
                debLockDialog.show();
                biekContinuePing(sID);
                LogUtil.d("biekContinue , result =  " + result);
            }
        };
        HttpMethods.getInstance().biekContinue(new ProgressSubscriber(subscriberOnNextListener, this), mPreferences.getToken(), sID);
    }

    /**
     * Polls the resume result with the same retry rules as lockPing; success sets lock to 0,
     * restores the stop label and closes the unlock dialog.
     */
    private void biekContinuePing(final String sID) {
        SubscriberOnNextListener<String> subscriberOnNextListener = new SubscriberOnNextListener<String>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof ApiException) {
                    if (((ApiException) e).getCode() == 604) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                biekContinuePing(sID);
                            }
                        }, 1500);

                    } else {
                        debLockDialog.dismiss();
                        showToast("继续租车失败，请重新操作");
                    }

                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            biekContinuePing(sID);
                        }
                    }, 1500);
                }
                LogUtil.d("biekContinuePing , Error =  " + e.getMessage());
            }

            @Override
            public void onNext(String result) {
                lock = 0;
                tvBikeState.setText("用车中");
                tvScan.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_stop), null, null, null);
                tvScan.setText("临时停车");
                debLockDialog.dismiss();

                LogUtil.d("biekContinuePing , result =  " + result);
            }
        };
        HttpMethods.getInstance().biekContinuePing(new ProgressSubscriber<String>(subscriberOnNextListener, this, null), mPreferences.getToken(), sID);
    }


    /**
     * Time of the last back press that showed the exit hint; starting at 0 makes the first press
     * always show the hint.
     */
    private long exitTime;

    /**
     * Back press exits the app only when pressed again within 2000 ms. Example: a press at 10000
     * ms stores 10000; a press at 11500 gives 1500, so the app exits, while a press at 12500 gives
     * 2500, so the hint is shown again and the time reset. The event is consumed either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {//按两次返回键退出APP
            if ((System.currentTimeMillis() - exitTime) > 2000)
            {
                showToast("再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                MyApplication.instance.exit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Inner class so it can update the activity's views and fields directly; registered in
     * onCreate without a handler, so onReceive runs on the main thread. A temporary-lock extra is
     * applied first, then 401 takes precedence over order start, and order start over order end.
     */
    public class HartBeatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String ebike_order_end = bundle.getString("ebike_order_end");
            String battery_order_end = bundle.getString("battery_order_end");
            String ebike_order_start = bundle.getString("ebike_order_start");
            String ebike_temp_lock = bundle.getString("ebike_temp_lock");
            int code = bundle.getInt("code", 0);//401 账号在其他设备登录
            LogUtil.d("HartBeatReceiver , ebike_order_end =  " + ebike_order_end + "  ; battery_order_end = " + battery_order_end + "  ,code = " + code + "  ,ebike_order_start = " + ebike_order_start);
            // Handled like the stored flag in onResume, but DialogOutActivity is opened at once
            // and bikeID is left as it is.
            if (ebike_temp_lock != null) {
                MyApplication.instance.save_ebike_temp_lock(MainActivity.this, "");
                lock = 1;
                if (WORKTYPE == 0) {
                    tvBikeState.setText("锁定中");
                    tvScan.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_come), null, null, null);
                    tvScan.setText("继续用车");
                }

                Intent outIntent = new Intent(MainActivity.this, DialogOutActivity.class);
                outIntent.putExtra("longitude", currentLocation.longitude);
                outIntent.putExtra("latitude", currentLocation.latitude);
                startActivity(outIntent);
            }

            // The token is cleared and the dialog shown only for the first 401 this instance
            // receives; builderIndex counts every 401, so later ones are ignored. Because of the
            // else-if chain, start and end extras in a 401 broadcast are not applied.
            if (code == 401) {
                if (builderIndex == 0) {//只显示一次
                    mPreferences.setToken(null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("登录异常");
                    builder.setMessage("账号在另一台设备上登录，是否重新登录？");
                    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                        }
                    });
                    builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            MyApplication.instance.exit();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
                builderIndex++;
            } else if (ebike_order_start != null) {
                // performClick runs before the panel is made visible, so the bike-tab branch still
                // sees it hidden and queries the usage state; the visibility and loop start below
                // apply at once without waiting for that reply.
                if (rlBikeUse.getVisibility() != View.VISIBLE) {
                    lock = 0;
                    rlBike.performClick();
                    rlBikeUse.setVisibility(View.VISIBLE);
                    llPrerogative.setVisibility(View.GONE);

                    if (!handler.hasMessages(QUERYBIKEUSINGSTATE)) {
                        handler.sendEmptyMessage(QUERYBIKEUSINGSTATE);
                    }
                    if (!handler.hasMessages(BIKEUSERTIME)) {
                        handler.sendEmptyMessage(BIKEUSERTIME);
                    }
                }
            } else if (ebike_order_end != null || battery_order_end != null) {
                // Both order types can end in the same broadcast, so each is reset independently
                // before OrderFinishActivity is considered.
                if (ebike_order_end != null) {//ebike还车
                    rlBikeUse.clearAnimation();
                    rlBikeUse.setVisibility(View.GONE);
                    if (isShowLlPrerogative) {
                        llPrerogative.setVisibility(View.VISIBLE);
                    }
                    bikeUseTime = 0;
                    handler.removeMessages(QUERYBIKEUSINGSTATE);
                    handler.removeMessages(BIKEUSERTIME);

                    lock = -1;
                    tvBikeState.setText("用车中");
                    tvScan.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.main_qr_image), null, null, null);
                    if (WORKTYPE == 0) {
                        tvScan.setText("扫码解锁");
                    } else {
                        tvScan.setText("扫码借电");
                    }
                }

                if (battery_order_end != null) {//电池还车
                    rlBatteryUse.clearAnimation();
                    rlBatteryUse.setVisibility(View.GONE);
                    batteryUseTime = 0;
                    handler.removeMessages(QUERYBATTERYUSINGSTATE);
                    handler.removeMessages(BATTERYUSERTIME);
                }

                // Opened at most once per resume; the flag is set again only in onResume.
                if (isJumpToOrderFinishActivity) {
                    isJumpToOrderFinishActivity = false;
                    startActivity(new Intent(MainActivity.this, OrderFinishActivity.class));
                }
            }
        }
    }


    /**
     * Counts 401 broadcasts; the logout dialog appears only while it is 0.
     */
    private int builderIndex;//只显示一次
    private HartBeatReceiver hartBeatReceiver;

    /**
     * Shared instance from DeviceDataService.getInstance; the connection state it holds outlives
     * this activity, which is why onDestroy disconnects it.
     */
    private DeviceDataService mBleServer;
    private DeviceInterface deviceInterface;
    /**
     * Resend loop for BLE commands, replaced on each new connection and cancelled by a matching
     * reply or onDestroy.
     */
    private Timer timer;

    /**
     * Becomes true only when the Bluetooth enable prompt returns RESULT_OK; while false, rent and
     * forced return skip the BLE steps.
     */
    private boolean isOpenBle;

    /**
     * Fetches the user's free-use days; a positive "left" sets isShowLlPrerogative and shows
     * "left" out of "term" in the prerogative strip, while 0 or less changes nothing. Errors are
     * only logged.
     */
    private void queryFreeLeft() {
        SubscriberOnNextListener<Map<String, Integer>> subscriberOnNextListener = new SubscriberOnNextListener<Map<String, Integer>>() {
            @Override
            public void onError(Throwable e) {
                LogUtil.d("queryFreeLeft , Throwable =  " + e.getMessage());
            }

            @Override
            public void onNext(Map<String, Integer> result) {
                LogUtil.d("queryFreeLeft , result =  " + result);
                if (result.get("left") > 0) {
                    isShowLlPrerogative = true;
                    tvPrerogativeAllDay.setText("" + String.valueOf(result.get("term")));
                    tvPrerogativeDay.setText("" + String.valueOf(result.get("left")));
                    llPrerogative.setVisibility(View.VISIBLE);
                }
            }
        };
        HttpMethods.getInstance().queryFreeLeft(new ProgressSubscriber<Map<String, Integer>>(subscriberOnNextListener, this, null), mPreferences.getToken());
    }

    /**
     * Looks up the bike's Bluetooth address by its serial without a token, converts the reply with
     * FormatUtil.toMacAddress and connects; the deviceConnected callback then starts sending the
     * packet chosen by bleWorkeType. Errors are only logged, so the server-side flow continues
     * without BLE.
     */
    private void queryBikeMacAddress(final String sn) {
        SubscriberOnNextListener<String> subscriberOnNextListener = new SubscriberOnNextListener<String>() {
            @Override
            public void onError(Throwable e) {
                LogUtil.d("####queryBikeMacAddress , Throwable =  " + e.getMessage());
            }

            @Override
            public void onNext(String result) {
                LogUtil.d("####queryBikeMacAddress , result =  " + result);
                mBleServer.connect(FormatUtil.toMacAddress(result));
            }
        };
        HttpMethods.getInstance().queryBikeMacAddress(new ProgressSubscriber<String>(subscriberOnNextListener, this, null), sn);
    }
}
