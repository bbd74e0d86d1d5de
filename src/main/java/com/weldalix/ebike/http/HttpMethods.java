/*
 * Wraps the app's server calls behind one lazily created singleton. switchServer builds an OkHttp
 * client and a Retrofit instance bound to the current server URL, then creates the EbikeService
 * proxy. Each public request method asks that proxy for an Observable of HttpResult, unwraps it
 * with HttpResultFunc and hands it to toSubscribe, which runs the request on the io scheduler and
 * delivers the result or error to the caller's Subscriber on the Android main thread. Authorized
 * calls send the token as a "bearer " value built here, while getCaptcha bypasses Retrofit and
 * fetches image bytes on a plain thread through IHttpStreamReceiver.
 */
package com.weldalix.ebike.http;

import com.google.gson.Gson;
import com.weldalix.ebike.MyConfiguration;
import com.weldalix.ebike.entity.BatteryListInfo;
import com.weldalix.ebike.entity.BikeList;
import com.weldalix.ebike.entity.ChargeRecordInfo;
import com.weldalix.ebike.entity.ExpenseRecordInfo;
import com.weldalix.ebike.entity.HttpResult;
import com.weldalix.ebike.entity.LoginData;
import com.weldalix.ebike.entity.MonthCardInfo;
import com.weldalix.ebike.entity.RechargeInfo;
import com.weldalix.ebike.entity.RefreshData;
import com.weldalix.ebike.entity.StandInfo;
import com.weldalix.ebike.entity.TripDetailInfo;
import com.weldalix.ebike.entity.TripListInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Query;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class HttpMethods {

    /**
     * Rebuilt each time switchServer runs and used only there to create ebikeService.
     */
    private Retrofit retrofit;
    /**
     * Proxy that every Retrofit-based request goes through; switchServer replaces it, so requests
     * started after a switch use the new Retrofit instance and its base URL.
     */
    private EbikeService ebikeService;

    /**
     * Private so the only instance is the one SingletonHolder creates; the service proxy is ready
     * as soon as getInstance returns.
     */
    private HttpMethods() {
        switchServer();
    }

    /**
     * Holder idiom: the JVM initializes this class, and so builds INSTANCE, once and thread-safely
     * on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final HttpMethods INSTANCE = new HttpMethods();
    }

    /**
     * 更改服务器地址
     */
    public void switchServer() {
        //手动创建一个OkHttpClient，并设置超时时间
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Only the connect timeout comes from configuration; read and write timeouts keep OkHttp's
        // defaults.
        builder.connectTimeout(MyConfiguration.DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        // In debug builds the BODY level logs full request and response bodies together with
        // headers, including the bearer values.
        if (MyConfiguration.isDebug()) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(logging);
        }
        // Called before CURRENT_SERVER_URL is read below, so whatever it changes in configuration
        // is in place when the base URL is taken.
        MyConfiguration.setServerURL();
        // Gson turns JSON bodies into HttpResult wrappers and the RxJava adapter lets service
        // methods return Observables; Retrofit rejects a base URL whose path does not end in a
        // slash.
        retrofit = new Retrofit.Builder()
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(MyConfiguration.CURRENT_SERVER_URL)
                .build();
        ebikeService = retrofit.create(EbikeService.class);
    }

    /**
     * Every caller shares this one instance, so a switchServer call from anywhere affects all
     * later requests.
     */
    public static HttpMethods getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Nothing is sent until subscribe runs: the network call happens on the io pool,
     * unsubscription is also moved there off the caller's thread, and onNext, onError and
     * onCompleted reach the subscriber on the main thread, where it may touch views.
     */
    private <T> void toSubscribe(Observable<T> o, Subscriber<T> s) {
        o.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s);
    }


    /**
     * Unwraps the server envelope: a code of 600 yields the result payload for onNext, and any
     * other code is thrown as ApiException with the code and error text, which RxJava routes to
     * the subscriber's onError instead.
     */
    private class HttpResultFunc<T> implements Func1<HttpResult<T>, T> {

        @Override
        public T call(HttpResult<T> httpResult) {
            int errorCode = httpResult.getCode();
            if (errorCode != 600) {
                throw new ApiException(errorCode, httpResult.getError());
            }

            // If the envelope carries no result, onNext receives null, which RxJava 1 permits.
            return httpResult.getResult();
        }
    }

    /**
     * Callback for getCaptcha: it gets the image bytes, or null when the request failed, on
     * getCaptcha's background thread rather than the main thread.
     */
    public interface IHttpStreamReceiver {
        void receiveData(byte[] bytes);
    }

    /**
     * The parameter map is forwarded as given with no token; the Object result type means callers
     * act only on success or error.
     */
    public void getPassCode(Subscriber<Object> subscriber, Map<String, Object> params) {
        Observable observable = ebikeService.passCode(params).map(new HttpResultFunc<Object>());
        toSubscribe(observable, subscriber);
    }

    /**
     * The current token goes out with the same "bearer " prefix every authorized call uses, and
     * the new token data comes back as RefreshData.
     */
    public void refreshToken(Subscriber<RefreshData> subscriber, String token) {
        Observable observable = ebikeService.refreshToken("bearer " + token).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    public void getLoginCode(Subscriber<Object> subscriber, Map<String, Object> params) {
        Observable observable = ebikeService.getLoginCode(params).map(new HttpResultFunc<Object>());
        toSubscribe(observable, subscriber);
    }

    /**
     * Sends no token; phone, code and registration id are passed as given and LoginData carries
     * the result.
     */
    public void login(Subscriber<LoginData> subscriber, String mobilePhone, String loginCode, String registrationId) {
        Observable observable = ebikeService.login(mobilePhone, loginCode, registrationId).map(new HttpResultFunc<LoginData>());
        toSubscribe(observable, subscriber);
    }

    public void logout(Subscriber<Object> subscriber, String token) {
        Observable observable = ebikeService.logout("bearer " + token).map(new HttpResultFunc<Object>());
        toSubscribe(observable, subscriber);
    }

    /**
     * The photo arrives as a ready multipart part, so its field name and content type are set by
     * the caller.
     */
    public void updateAvatar(Subscriber<String> subscriber, String token, MultipartBody.Part profile_photo) {
        Observable observable = ebikeService.updateAvatar("bearer " + token, profile_photo).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 修改用户信息
     *
     * @param subscriber
     */
    public void updateUser(Subscriber<Object> subscriber, String token, int flag, Object value) {
        // A flag outside 1..3 returns without a request, so the subscriber gets no callback at
        // all.
        if (flag < 1 || flag > 3) {
            return;
        }
        // The flag picks which of the three fields is sent and leaves the others null, and value
        // must match that field's type: flag 2 with value 5 sends (null, 5, null), while flag 3
        // with an Integer fails the Long cast with ClassCastException on the caller's thread
        // before any request.
        Observable observable = ebikeService.updateUser("bearer " + token,
                flag == 1 ? (String) value : null,
                flag == 2 ? (Integer) value : null,
                flag == 3 ? (Long) value : null
        ).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 历史骑行轨迹列表
     *
     * @param subscriber
     */
    public void getTrackList(Subscriber<TripListInfo> subscriber, String token, int page, int pageSize) {
        // Paged listing; page and pageSize pass through unchanged, so the numbering base is
        // whatever the server uses.
        Observable observable = ebikeService.getTrackList("bearer " + token, page, pageSize).map(new HttpResultFunc<TripListInfo>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 历史骑行轨迹详情
     *
     * @param subscriber
     */
    public void getTrackDetail(Subscriber<List<TripDetailInfo>> subscriber, String token, String orderNum) {
        // One ride's points are selected by its order number and come back as a list of
        // TripDetailInfo.
        Observable observable = ebikeService.getTrackDetail("bearer " + token, orderNum).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 电池骑行轨迹列表
     *
     * @param subscriber
     */
    public void getBatteryList(Subscriber<BatteryListInfo> subscriber, String token, int page, int pageSize) {
        // Overloaded with the nearby-battery getBatteryList below; this one takes int paging
        // arguments and yields BatteryListInfo.
        Observable observable = ebikeService.getBatteryList("bearer " + token, page, pageSize).map(new HttpResultFunc<BatteryListInfo>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 获取图片验证码
     *
     * @param captchaCode
     */
    public void getCaptcha(IHttpStreamReceiver receiver, String captchaCode) {
        // Runs on a new plain thread instead of Retrofit and OkHttp, so the debug logging and
        // connect timeout set in switchServer do not apply here.
        new Thread(new Runnable() {
            @Override
            public void run() {//线程
                try {
                    // Built from the base URL current at call time, with captchaCode appended as
                    // is and not URL-encoded.
                    URL url = new URL(MyConfiguration.CURRENT_SERVER_URL + "user/getcaptcha?captchaCode=" + captchaCode);//创建路径。
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();//打开连接。
                    conn.setRequestMethod("GET");//设置请求方式。
                    // Only the read timeout is set, to 10 seconds; the connect timeout keeps the
                    // connection's default.
                    conn.setReadTimeout(10 * 1000);//设置超时时间。
                    // Any status other than 200 skips the read and falls through to the null
                    // callback below.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {//如果连接响应码为200说明请求数据成功。
                        InputStream fis = conn.getInputStream();//返回服务器响应的流。
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();//内存流
                        // The whole body is buffered in memory in 1024-byte reads; a 3000-byte
                        // image takes two full reads and one of 952 bytes before read returns -1.
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        while ((len = fis.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                        byte[] picByte = bos.toByteArray();
                        bos.close();
                        fis.close();
                        // A null receiver is allowed; the image is then fetched and dropped.
                        if (null != receiver) {
                            receiver.receiveData(picByte);//返回图片数据。
                        }
                        // Returning here keeps the success path from also firing the null callback
                        // below.
                        return;
                    }
                } catch (IOException e) {
                    // An IOException from connecting or reading is only printed, and control then
                    // reaches the null callback.
                    e.printStackTrace();
                }
                // Failure is signalled only by null, so the receiver must check for it before
                // decoding the image.
                if (null != receiver) {
                    receiver.receiveData(null);//获取失败，返回空数据。
                }
            }
        }).start();
    }

    /**
     * 获取可用自行车标识
     *
     * @param subscriber
     */
    public void getBikeList(Subscriber<BikeList> subscriber, String token, double lon, double lat, double radius) {
        // Asks for bikes within radius of the given point, with longitude sent before latitude.
        Observable observable = ebikeService.getBikeList("bearer " + token, lon, lat, radius).map(new HttpResultFunc<BikeList>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 获取可用电池标识
     *
     * @param subscriber
     */
    public void getBatteryList(Subscriber<BikeList> subscriber, String token, double lon, double lat, double radius) {
        // Takes the same point and radius as getBikeList but calls the battery query, and the
        // result still uses the BikeList type.
        Observable observable = ebikeService.getGetBattery("bearer " + token, lon, lat, radius).map(new HttpResultFunc<BikeList>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 用车结束后提交用车信息
     *
     * @param subscriber
     */
    public void bikeEnd(Subscriber<String> subscriber, String token, String bikeOrderId, double lon, double lat, String placeId, String placeName) {
        // Ends the ride for bikeOrderId at the given position and place; the String result goes to
        // onNext unchanged.
        Observable observable = ebikeService.bikeEnd("bearer " + token, bikeOrderId, lon, lat, placeId, placeName).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 获取地图充电桩，车桩，还车区域数据
     *
     * @param subscriber
     * @param token
     * @param lon
     * @param lat
     */
    public void getStandData(Subscriber<List<StandInfo>> subscriber, String token, double lon, double lat) {
        // Longitude is again sent before latitude, as in the other location calls.
        Observable observable = ebikeService.getStandData("bearer " + token, lon, lat).map(new HttpResultFunc<List<StandInfo>>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 提交反馈
     *
     * @param subscriber
     * @param token
     * @param content
     */
    public void feedBack(Subscriber<String> subscriber, String token, String content) {
        Observable observable = ebikeService.feedBack("bearer " + token, content).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 获取可用充值选项
     *
     * @param subscriber
     * @param token
     */
    public void chargeAvailable(Subscriber<List<RechargeInfo>> subscriber, String token) {
        Observable observable = ebikeService.chargeAvailable("bearer " + token).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 获取可用月卡类型
     *
     * @param subscriber
     * @param token
     */
    public void getBatteryCardPayList(Subscriber<List<MonthCardInfo>> subscriber, String token) {
        Observable observable = ebikeService.getBatteryCardPayList("bearer " + token).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 微信支付预提单
     *
     * @param subscriber
     * @param token
     * @param amount     充值金额
     * @param flag
     */
    public void wxPayPreOrder(Subscriber<Map<String, String>> subscriber, String token, float amount, @Query("type") int flag) {
        // The amount is a float sent as given together with flag, and the order data comes back as
        // a string map for the caller to use.
        Observable observable = ebikeService.wxPayPreOrder("bearer " + token, amount, flag).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 支付宝支付
     *
     * @param subscriber
     * @param token
     * @param amount     充值金额
     * @param flag
     */
    public void zfbPayOrder(Subscriber<Map<String, String>> subscriber, String token, float amount, @Query("type") int flag) {
        // Same shape as wxPayPreOrder, sending amount and flag and returning a string map.
        Observable observable = ebikeService.zfbPayOrder("bearer " + token, amount, flag).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 续费支付
     *
     * @param subscriber
     * @param token
     * @param type
     * @param channel
     * @param amount     金额
     * @param months     充值月份
     */
    public void reMainPay(Subscriber<Object> subscriber, String token, String type, int channel, float amount, int months) {
        // Nothing here ties amount to months; both are sent exactly as the caller gives them,
        // along with type and channel.
        Observable observable = ebikeService.reMainPay("bearer " + token, type, channel, amount, months).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 微信支付查询
     *
     * @param subscriber
     * @param token
     * @param tradeNo    商户订单号
     */
    public void wxPayOrderQuery(Subscriber<Object> subscriber, String token, String tradeNo) {
        // Queries by merchant trade number; with an Object result only success or ApiException
        // matters to the caller.
        Observable observable = ebikeService.wxPayOrderQuery("bearer " + token, tradeNo).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 支付宝支付查询
     *
     * @param subscriber
     * @param token
     * @param tradeNo    商户订单号
     */
    public void zfbPayOrderQuery(Subscriber<Object> subscriber, String token, String tradeNo) {
        Observable observable = ebikeService.zfbPayOrderQuery("bearer " + token, tradeNo).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 充值退款
     *
     * @param subscriber
     * @param token
     */
    public void refund(Subscriber<Map<String, String>> subscriber, String token) {
        // Takes no amount or order, so the token alone identifies the account for the request.
        Observable observable = ebikeService.refund("bearer " + token).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 充值历史记录
     *
     * @param subscriber
     * @param token
     * @param page
     * @param pageSize
     */
    public void getChargeData(Subscriber<ChargeRecordInfo> subscriber, String token, int page, int pageSize) {
        // Paged like getTrackList, with page and pageSize passed through unchanged.
        Observable observable = ebikeService.getChargeData("bearer " + token, page, pageSize).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 消费历史记录
     *
     * @param subscriber
     * @param token
     * @param page
     * @param pageSize
     */
    public void getExpenseData(Subscriber<ExpenseRecordInfo> subscriber, String token, int page, int pageSize) {
        Observable observable = ebikeService.getExpenseData("bearer " + token, page, pageSize).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 请求开始骑行
     *
     * @param subscriber
     * @param token
     */
    public void postBikeBegin(Subscriber<String> subscriber, String token, String sID, double lon, double lat) {
        // sID and the current position are sent together, and the String result reaches onNext
        // unchanged.
        Observable observable = ebikeService.postBikeBegin("bearer " + token, sID,lon, lat).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 请求开始使用电池
     *
     * @param subscriber
     * @param token
     */
    public void postBatteryBegin(Subscriber<String> subscriber, String token, String sn) {
        // Starts battery use by serial number alone and sends no position, unlike postBikeBegin.
        Observable observable = ebikeService.postBatteryBegin("bearer " + token, sn).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 查询开锁状态
     *
     * @param subscriber
     * @param token
     * @param deBlockID
     */
    public void queryBikeDeblockState(Subscriber<Map<String, String>> subscriber, String token, String deBlockID) {
        // Bike and battery unlock states go through separate service methods of the same shape,
        // each keyed by deBlockID.
        Observable observable = ebikeService.queryBikeDeblockState("bearer " + token, deBlockID).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 查询开锁状态
     *
     * @param subscriber
     * @param token
     * @param deBlockID
     */
    public void queryBatteryDeblockState(Subscriber<Map<String, String>> subscriber, String token, String deBlockID) {
        Observable observable = ebikeService.queryBatteryDeblockState("bearer " + token, deBlockID).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 查询剩余免费信息
     *
     * @param subscriber
     * @param token
     */
    public void queryFreeLeft(Subscriber<Map<String, Integer>> subscriber, String token) {
        // Values arrive as Integer, unlike the string maps the other query calls return.
        Observable observable = ebikeService.queryFreeLeft("bearer " + token).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 实名认证
     *
     * @param subscriber
     * @param token
     * @param name
     * @param idCard
     */
    public void auth(Subscriber<String> subscriber, String token, String name, String idCard) {
        // Name and ID card number are sent as given, with no local checks.
        Observable observable = ebikeService.auth("bearer " + token, name, idCard).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 查询自行车使用情况
     *
     * @param subscriber
     * @param token
     */
    public void queryBikeUsingState(Subscriber<Map<String, String>> subscriber, String token) {
        Observable observable = ebikeService.queryBikeUsingState("bearer " + token).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 查询电池使用情况
     *
     * @param subscriber
     * @param token
     */
    public void queryBatteryUsingState(Subscriber<Map<String, String>> subscriber, String token) {
        Observable observable = ebikeService.queryBatteryUsingState("bearer " + token).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 车辆上锁
     *
     * @param subscriber
     * @param token
     * @param orderCode
     */
    public void bikeLock(Subscriber<String> subscriber, String token, String orderCode) {
        // bikeLock and lockPing both send only the order code and differ only in the service
        // method they call.
        Observable observable = ebikeService.bikeLock("bearer " + token, orderCode).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 车辆上锁探测设置
     *
     * @param subscriber
     * @param token
     * @param orderCode
     */
    public void lockPing(Subscriber<String> subscriber, String token, String orderCode) {
        Observable observable = ebikeService.lockPing("bearer " + token, orderCode).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }



    /**
     * 继续计费
     *
     * @param subscriber
     * @param token
     * @param orderNo
     */
    public void biekContinue(Subscriber<String> subscriber, String token, String orderNo) {
        // biekContinue and biekContinuePing mirror bikeLock and lockPing, keyed by order number
        // instead.
        Observable observable = ebikeService.biekContinue("bearer " + token, orderNo).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 继续计费探头
     *
     * @param subscriber
     * @param token
     * @param orderNo
     */
    public void biekContinuePing(Subscriber<String> subscriber, String token, String orderNo) {
        Observable observable = ebikeService.biekContinuePing("bearer " + token, orderNo).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 查询心跳包信息
     *
     * @param subscriber
     * @param token
     */
    public void queryHartBeat(Subscriber<Map<String, String>> subscriber, String token) {
        // Takes only the token; the heartbeat data comes back as a string map.
        Observable observable = ebikeService.queryHartBeat("bearer " + token).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 上传骑行位置点
     *
     * @param subscriber
     * @param token
     */
    public void uploadBikeUseLoction(Subscriber<Map<String, String>> subscriber, String token, Map<String, Object> params) {
        // The location map is forwarded untouched, so its keys must match what the service
        // expects.
        Observable observable = ebikeService.uploadBikeUseLoction("bearer " + token, params).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 设备固件升级
     *
     * @param subscriber
     */
    public void upgrade(Subscriber<Map<String, String>> subscriber, String version, String type) {
        // Needs no token; version and type are sent as given and the reply comes back as a string
        // map.
        Observable observable = ebikeService.upgrade(version, type).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }

    /**
     * 查询设备MAC 地址
     *
     * @param subscriber
     */
    public void queryBikeMacAddress(Subscriber<String> subscriber, String sn) {
        // Looks up the address by serial number with no token and delivers it as a plain String.
        Observable observable = ebikeService.queryBikeMacAddress(sn).map(new HttpResultFunc<>());
        toSubscribe(observable, subscriber);
    }
}
