/*
 * Lets a rider report a faulty bike together with a written description, and asks the server to
 * end the trip. The bike id and coordinates arrive as intent extras. An asynchronous AMap
 * reverse-geocode lookup turns the coordinates into a readable address in place. A text watcher
 * keeps desc and the remaining-character count in step with what is typed. Pressing commit sends
 * the id, coordinates, place and desc through bikeEnd, and success returns result code 200 to the
 * caller; place is still empty if commit comes before the lookup answers. Helpers also place a
 * phone call after a permission result, record a Bluetooth enable result and format a hex bike
 * address with colons.
 */
package com.weldalix.ebike.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.weldalix.ebike.R;
import com.weldalix.ebike.ble.BluetoothUtils;
import com.weldalix.ebike.ble.DeviceDataService;
import com.weldalix.ebike.ble.DeviceInterface;
import com.weldalix.ebike.http.ApiException;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;
import com.weldalix.ebike.utils.LogUtil;

import java.util.Timer;

public class ProblemBikeActivity extends BaseActivity {


    private TextView tvOrder;
    private TextView tvNumber;
    private EditText editDescribe;
    private Button btnCommit;

    private boolean isOpenBle;
    private Timer timer;

    /**
     * These defaults stay in place when the extras or the geocode lookup do not supply values; all
     * five are sent by the commit handler.
     */
    private String bikeID = "";
    private String place = "";
    private String desc = "";
    private double longitude = 0.0;
    private double latitude = 0.0;
    private DeviceDataService mBleServer;
    private DeviceInterface deviceInterface;
    /**
     * Number shown in the call dialog; callPhone shows nothing while it is empty.
     */
    private String phone = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_bike);
        findView();
        initData();
    }

    /**
     * getExtras() must be non-null, so the caller has to start this screen with extras. Missing
     * keys fall back to an empty id and 0.0 coordinates.
     */
    private void initData() {
        bikeID = getIntent().getExtras().getString("bikeID", "");
        tvOrder.setText("车牌号：NO." + bikeID);
        longitude = getIntent().getExtras().getDouble("longitude", 0.0);
        latitude = getIntent().getExtras().getDouble("latitude", 0.0);
        LogUtil.i("bikeID = " + bikeID + " ,longitude= " + longitude + " ,latitude= " + latitude);

        //逆地理编码
        GeocodeSearch geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                // 1000 表示查询成功
                if (rCode == 1000) {
                    if (result != null && result.getRegeocodeAddress() != null) {
                        // place is overwritten only on success with a non-null address, so a
                        // failed lookup leaves it empty for the commit.
                        place = result.getRegeocodeAddress().getFormatAddress();
                        LogUtil.i("place = " + place);
                    }
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

            }
        });
        //逆编码查询条件：逆地理编码查询的地理坐标点、查询范围、坐标类型。
        LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
        //异步查询
        geocoderSearch.getFromLocationAsyn(query);
    }

    private void findView() {
        tvOrder = findViewById(R.id.tv_order);
        tvNumber = findViewById(R.id.tv_number);
        editDescribe = findViewById(R.id.edit_describe);
        btnCommit = findViewById(R.id.btn_commit);
        // Commit starts disabled and is enabled only while the description is non-empty.
        btnCommit.setEnabled(false);

        editDescribe.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter is 140 minus the current length; for example, 12 typed characters
                // show 128.
                tvNumber.setText("还可输入" + (140 - editDescribe.getText().length()) + "字");
                if (editDescribe.getText().length() == 0) {
                    btnCommit.setEnabled(false);
                } else {
                    btnCommit.setEnabled(true);
                }
                // desc is copied on every change, so the commit handler sends the latest text
                // without reading the field.
                desc = editDescribe.getText().toString();
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bikeEnd(bikeID, longitude, latitude, place, desc);
            }
        });

    }


    /**
     * Sends the report that ends the trip. On success it shows a toast, returns result 200 and
     * finishes. Server code 640 also closes the screen after a toast, while any other error keeps
     * it open so the user can try again.
     */
    private void bikeEnd(String bikeID, double longitude, double latitude, String place, String desc) {

        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<String>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof ApiException) {
                    LogUtil.d("bikeEnd , Error =  " + ((ApiException) e).getCode());
                    if (((ApiException) e).getCode() == 640) { //640（订单已结束）
                        showToast("订单已结束");
                        finish();
                    } else
                        showToast("上传信息失败，请重试！");
                } else {
                    showToast("上传信息失败，请重试！");
                    LogUtil.d("bikeEnd , Error =  " + e.getMessage());
                }
            }

            @Override
            public void onNext(String result) {
                LogUtil.d("bikeEnd , result =  " + result);

                showToast("操作成功！");
                Intent intent = new Intent();
                ProblemBikeActivity.this.setResult(200, intent);
                ProblemBikeActivity.this.finish();
            }
        };
        HttpMethods.getInstance().bikeEnd(new ProgressSubscriber(subscriberOnNextListener, this),
                mPreferences.getToken(), bikeID, longitude, latitude, place, desc);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles request code 100 by placing the call when the first result is granted, and
        // passes any other code to the superclass.
        if (requestCode == 100) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callPhone();
            } else {
                showToast("请去设置中允许拨打电话权限，否则不能拨打电话！");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows a dialog with the number that cannot be cancelled. Only the confirm button starts
     * ACTION_CALL, which dials at once and needs the call permission that request code 100 deals
     * with.
     */
    private void callPhone() {
        if (!phone.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ProblemBikeActivity.this);
            builder.setMessage("如果不能拨打电话，请去设置里面允许拨打电话权限。\n\n" + phone);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + phone));
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        LogUtil.d("resultCode= " + resultCode);
        switch (requestCode) {
            // Records that the user agreed to turn Bluetooth on; a refusal is only logged.
            case BluetoothUtils.REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    isOpenBle = true;
                    LogUtil.i("#####打开了蓝牙#####");
                } else {
                    //Bluetooth not enabled.
                    LogUtil.i("#####没有打开蓝牙#####");
                }
                break;

        }
    }


    /**
     * Looks up the bike's Bluetooth address by serial number, formats it with toMacAddress and
     * connects mBleServer to it. An error gives the same outcome as a successful report: a toast,
     * result 200 and finish. mBleServer must already be set when the answer arrives.
     */
    private void queryBikeMacAddress(String bike_sn) {

        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<String>() {
            @Override
            public void onError(Throwable e) {
                showToast("操作成功！");
                Intent intent = new Intent();
                ProblemBikeActivity.this.setResult(200, intent);
                ProblemBikeActivity.this.finish();
                LogUtil.d("####queryBikeMacAddress , Throwable =  " + e.getMessage());
            }

            @Override
            public void onNext(String result) {
                LogUtil.d("####queryBikeMacAddress , result =  " + result);
                mBleServer.connect(toMacAddress(result));
            }
        };
        HttpMethods.getInstance().queryBikeMacAddress(new ProgressSubscriber(subscriberOnNextListener, this, null),
                bike_sn);
    }

    /**
     * Puts a colon after every second character except the last one. For example, AABBCCDDEEFF
     * becomes AA:BB:CC:DD:EE:FF, while ABC gives AB:C, and an empty string returns empty.
     */
    private String toMacAddress(String str) {
        String macAddress = "";
        for (int i = 0; i < str.length(); i++) {
            macAddress += str.charAt(i);
            if (i != str.length() - 1 && i % 2 == 1) {
                macAddress += ":";
            }
        }
        return macAddress;
    }

}
