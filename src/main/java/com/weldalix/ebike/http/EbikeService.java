/*
 * Declares the app's HTTP API as a Retrofit interface. Retrofit builds an implementation that
 * turns each method call into a request whose path, headers and parameters come from the
 * annotations. Each call returns an RxJava Observable that emits the response decoded into
 * HttpResult, which wraps the typed payload. Most calls take the caller's Authorization header
 * value as their first argument; the code-sending, passcode, login, MAC lookup and upgrade calls
 * take none. Apart from the three @Body calls and the multipart avatar upload, all parameters are
 * @Query, so they go into the URL even on POST requests, whatever Content-Type header is declared.
 */
package com.weldalix.ebike.http;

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

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Paths carry no leading slash, so Retrofit resolves them against the base URL the service is
 * built with. Retrofit leaves null query values out of the URL, so updateUser sends only whichever
 * of name, sex and birthday are non-null. Primitive double, int and float parameters are always
 * sent. Calls typed HttpResult<Object> or Map do not fix the payload's shape, so callers read
 * those payloads by key.
 */
public interface EbikeService {

    /*------------------------------body------------------------------------*/
    /**
     * body传入参数
     * 获取登录验证码
     */
    @Headers("Content-Type: application/json")
    @POST("user/oauth/send")
    Observable<HttpResult<Object>> getLoginCode(@Body Object mode);

    /**
     * 获取登录验证码
     */
    @POST("user/passcode")
    Observable<HttpResult<Object>> passCode(@Body Object o);

    /**
     * 上传用户单车位置
     */
    @Headers("Content-Type: application/json")
    @POST("location/upload/android")
    Observable<HttpResult<Map<String, String>>> uploadBikeUseLoction(@Header("Authorization") String authorization, @Body Object o);

    /*------------------------------PartField------------------------------------*/
    /**
     * 修改用户头像
     */
    @Multipart
    @POST("user/avatar")
    Observable<HttpResult<String>> updateAvatar(@Header("Authorization") String authorization, @Part MultipartBody.Part part);
    /*------------------------------Field------------------------------------*/
    /**
     * 手机号登录
     */
    @POST("user/oauth/token")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<LoginData>> login(@Query("phone") String phone,
                                            @Query("cCode") String cCode,
                                            @Query("deviceToken") String deviceToken);

    /**
     * 获取租赁单车列表:半径（单位：M）
     */
    @POST("nearby")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<BikeList>> getBikeList(@Header("Authorization") String authorization,
                                                 @Query("longitude") double longitude,
                                                 @Query("latitude") double latitude,
                                                 @Query("radius") double radius);

    /**
     * 根据用户经纬度获取还车站点信息
     */
    @GET("fence")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<List<StandInfo>>> getStandData(@Header("Authorization") String authorization,
                                                         @Query("longitude") double longitude,
                                                         @Query("latitude") double latitude);

    /**
     * 根据用户经纬度获取租电池列表:半径（单位：M）
     */
    @POST("dock/nearby")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<BikeList>> getGetBattery(@Header("Authorization") String authorization,
                                                   @Query("longitude") double longitude,
                                                   @Query("latitude") double latitude,
                                                   @Query("radius") double radius);

    /**
     * 电池仓开锁
     */
    @POST("dock/rent/begin")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<String>> postBatteryBegin(@Header("Authorization") String authorization,
                                                    @Query("sID") String batteryId);


    /**
     * 租电池月卡，流量卡列表
     */
    @GET("card/list")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<List<MonthCardInfo>>> getBatteryCardPayList(@Header("Authorization") String authorization);


    /**
     * 租电池月卡，流量卡支付
     */
    @POST("card/remain/pay")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<Object>> reMainPay(@Header("Authorization") String authorization,
                                             @Query("cID") String cID,
                                             @Query("type") int type,
                                             @Query("price") float price,
                                             @Query("month") int month);

    /**
     * 获取电池列表
     */
    @GET("dock/battery/list")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<BatteryListInfo>> getBatteryList(@Header("Authorization") String authorization,
                                                       @Query("page") int page,
                                                           @Query("size") int size);


    /**
     * 查询用自己使用电池信息
     */
    @POST("dock/rent/using")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<Map<String, String>>> queryBatteryUsingState(@Header("Authorization") String authorization);

    /**
     * 电池解除预定
     */
    @POST("dock/rent/ping")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<Map<String, String>>> queryBatteryDeblockState(@Header("Authorization") String authorization,
                                                                         @Query("bid") String bid);

    /**
     * 查询用自己使用单车信息
     */
    @POST("rent/using")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<Map<String, String>>> queryBikeUsingState(@Header("Authorization") String authorization);

    /**
     * 解除预定
     */
    @POST("rent/ping")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<Map<String, String>>> queryBikeDeblockState(@Header("Authorization") String authorization,
                                                                      @Query("id") String id);

    /**
     * 二维码开单车:电子围栏id（非必须）
     */
    @POST("rent/begin")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<String>> postBikeBegin(@Header("Authorization") String authorization,
                                                 @Query("id") String id,
                                                 @Query("longitude") double longitude,
                                                 @Query("latitude") double latitude);


    /**
     * 根据自行车编号查询MAC地址
     */
    @GET("api/bike/mac")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<String>> queryBikeMacAddress(@Query("sn") String sn);

    /**
     * 查询剩余免费骑行
     */
    @GET("user/free/left")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<Map<String, Integer>>> queryFreeLeft(@Header("Authorization") String authorization);

    /**
     * 锁车,根据预定订单 id 锁车:扫码进入的订单ID
     */
    @POST("temp/lock")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<String>> bikeLock(@Header("Authorization") String authorization,
                                            @Query("sID") String id);

    /**
     * 锁车的请求ping接口
     */
    @POST("temp/lock/ping")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<String>> lockPing(@Header("Authorization") String authorization,
                                            @Query("sID") String id);

    /**
     * 结束租车
     */
    @POST("rent/end")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<String>> bikeEnd(@Header("Authorization") String authorization,
                                           @Query("sID") String id,
                                           @Query("longitude") double longitude,
                                           @Query("latitude") double latitude,
                                           @Query("place") String place,
                                           @Query("desc") String desc);

    /**
     * 锁车后并未进行支付之前，进行继续使用操作
     */
    @POST("temp/continue")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<String>> biekContinue(@Header("Authorization") String authorization, @Query("sID") String id);

    /**
     * 锁车后并未进行支付之前，进行继续使用的请求ping接口
     */
    @POST("temp/unlock/ping")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<String>> biekContinuePing(@Header("Authorization") String authorization, @Query("sID") String id);

    /**
     * 上传用户信息
     */
    @POST("user/update")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<Object>> updateUser(@Header("Authorization") String authorization,
                                              @Query("name") String name,
                                              @Query("sex") Integer sex,
                                              @Query("birthday") Long birthday);

    /**
     * 退出登录
     */
    @POST("user/logout")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<Object>> logout(@Header("Authorization") String authorization);


    /**
     * 更新Token
     */
    @POST("user/token/refresh")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<RefreshData>> refreshToken(@Header("Authorization") String authorization);


    /**
     * 充值获取充值列表
     */
    @GET("pay/recharge/list")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<List<RechargeInfo>>> chargeAvailable(@Header("Authorization") String authorization);


    /**
     * 充值(生成微信支付订单)
     */
    @POST("pay/wx/preOrder")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<Map<String, String>>> wxPayPreOrder(@Header("Authorization") String authorization,
                                                              @Query("money") float money,
                                                              @Query("type") int type);

    /**
     * 查询微信支付订单
     */
    @GET("pay/wx/orderQuery")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<Object>> wxPayOrderQuery(@Header("Authorization") String authorization, @Query("out_trade_no") String out_trade_no);


    /**
     * 充值(生成支付宝支付订单)
     */
    @POST("pay/ali/preOrder")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<Map<String, String>>> zfbPayOrder(@Header("Authorization") String authorization,
                                                            @Query("money") float money,
                                                            @Query("type") int type);

    /**
     * 查询支付宝支付订单
     */
    @GET("pay/ali/orderQuery")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<Object>> zfbPayOrderQuery(@Header("Authorization") String authorization, @Query("out_trade_no") String out_trade_no);


    /**
     * 获取骑行轨迹
     */
    @GET("track/list")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<TripListInfo>> getTrackList(@Header("Authorization") String authorization,
                                                      @Query("page") int page,
                                                      @Query("size") int size);

    /**
     * 获取骑行轨迹详情
     */
    @GET("track/detail")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<List<TripDetailInfo>>> getTrackDetail(@Header("Authorization") String authorization, @Query("orderId") String orderId);

    /**
     * 提交意见
     */
    @POST("user/feedback")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<String>> feedBack(@Header("Authorization") String authorization,@Query("content") String content);


    /**
     * 获取充值记录
     */
    @GET("user/recharge")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<ChargeRecordInfo>> getChargeData(@Header("Authorization") String authorization,
                                                           @Query("page") int page,
                                                           @Query("size") int size);

    /**
     * 获取消费记录
     */
    @GET("user/consume")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<ExpenseRecordInfo>> getExpenseData(@Header("Authorization") String authorization,
                                                             @Query("page") int page,
                                                             @Query("size") int size);

    /**
     * 退押金
     */
    @POST("pay/refund")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<Map<String,String>>> refund(@Header("Authorization") String authorization);


    /**
     * 获取版本升级信息：version， type
     */
    @GET("api/app/upgrade")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<Map<String,String>>> upgrade(@Query("version") String version,@Query("type") String type);

    /**
     * 实名认证
     */
    @POST("user/realName/auth")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<String>> auth(@Header("Authorization") String authorization,@Query("name") String name,@Query("idcard") String idcard);

    /**
     * 心跳包
     */
    @POST("hartbeat")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    Observable<HttpResult<Map<String, String>>> queryHartBeat(@Header("Authorization") String authorization);

}
