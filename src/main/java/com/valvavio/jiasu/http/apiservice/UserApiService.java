package com.valvavio.jiasu.http.apiservice;

import com.galsatix.vpn.bean.BannerMo;
import com.galsatix.vpn.bean.BaseMo;
import com.galsatix.vpn.bean.ConfigMo;
import com.galsatix.vpn.bean.CrashMo;
import com.galsatix.vpn.bean.GooglePayMo;
import com.galsatix.vpn.bean.LoginMo;
import com.galsatix.vpn.bean.NoticeMo;
import com.galsatix.vpn.bean.OrderMo;
import com.galsatix.vpn.bean.PayChannelMo;
import com.galsatix.vpn.bean.ShopMo;
import com.galsatix.vpn.bean.UserInfoMo;

import java.util.ArrayList;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The account and shop panel's API. Form calls take the multipart body their callers build
 * (MultipartBody.Builder with FORM type), so the parts named there reach the server as they are.
 */
public interface UserApiService {

    @GET("api/config")
    Observable<BaseMo<ConfigMo>> config();

    @GET("api/notice")
    Observable<BaseMo<NoticeMo>> getNotice();

    /** Parts: email, passwd. */
    @POST("api/user/login")
    Observable<LoginMo> Login(@Body RequestBody body);

    /** Parts: phone, phoneCode, device, type. */
    @POST("api/user/phoneLogin")
    Observable<BaseMo<Object>> phoneLogin(@Body RequestBody body);

    /** Tourist sign-in of this device. Part: device (Utils.getUniqueId). */
    @POST("api/user/deviceLogin")
    Observable<BaseMo<Object>> deviceLogin(@Body RequestBody body);

    @GET("api/user/info")
    Observable<BaseMo<UserInfoMo>> userInfo();

    /** Parts: phone, type. */
    @POST("api/code/sms")
    Observable<BaseMo<Object>> sendSms(@Body RequestBody body);

    /** Parts: email, type. */
    @POST("api/code/email")
    Observable<BaseMo<Object>> sendEmail(@Body RequestBody body);

    /** Parts: phone, phoneCode, type. */
    @POST("api/user/bindPhone")
    Observable<BaseMo<Object>> bindPhone(@Body RequestBody body);

    /** Parts: email, emailCode, type, password, repasswd. */
    @POST("api/user/bindEmail")
    Observable<BaseMo<Object>> bindEmail(@Body RequestBody body);

    /** Parts: email, emailCode, type, password, repasswd. */
    @POST("api/user/resetPassword")
    Observable<BaseMo<Object>> emailReset(@Body RequestBody body);

    /** Reports one watched reward ad. */
    @POST("api/user/ad")
    Observable<BaseMo<Object>> Ad();

    @GET("api/shop")
    Observable<BaseMo<ArrayList<ShopMo>>> shop(@Query("platform") int platform);

    /** Parts: shop, and discount_id when a coupon is chosen. data is the RechargeMo JSON for a plan. */
    @POST("api/shop/buy")
    Observable<BaseMo<String>> buy(@Body RequestBody body);

    /** Parts: shop, pay_server. */
    @POST("api/shop/googleBuy")
    Observable<BaseMo<GooglePayMo>> googleBuy(@Body RequestBody body);

    @GET("api/user/coupons")
    Observable<BaseMo<ArrayList<CrashMo>>> getCrash(@Query("platform") int platform);

    @GET("api/user/orders")
    Observable<BaseMo<ArrayList<OrderMo>>> payOrder();

    @FormUrlEncoded
    @POST("api/user/inviteCode")
    Observable<BaseMo<Object>> bindInviteCode(@Field("code") String code);

    @GET("api/banners")
    Observable<BaseMo<ArrayList<BannerMo>>> getBanner(@Query("platform") int platform);

    @GET("api/payChannels")
    Observable<BaseMo<ArrayList<PayChannelMo>>> getChannelList(@Query("platform") int platform, @Query("version") int version);
}
