/*
 * Declares the backend calls as a Retrofit service interface. Each method returns an unexecuted
 * Call whose response body is converted into the shared GenericClass envelope. Methods with @Field
 * parameters send form-encoded POST bodies, while the GET methods pass their inputs as query
 * parameters. Paths are relative and resolve against the base URL the Retrofit instance is built
 * with.
 */
package com.valneria.busservice.extra;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiClient {

    String BASE_URL="https://transit.example/beta/index.php/";
    /**
     * Retrofit requires a base URL ending in a slash, so this one keeps relative paths such as
     * sendOtp appended after service_v1 rather than replacing it.
     */
    String API_BASE_URL=BASE_URL+"service/service_v1/";

    @FormUrlEncoded
    @POST("sendOtp")
    Call<GenericClass> sendOtp(@Field("mobile") String mobile);

    @FormUrlEncoded
    @POST("checkOtp")
    Call<GenericClass> checkOtp(@Field("otp") String otp,@Field("mobile") String mobile);

    @FormUrlEncoded
    @POST("registerUser")
    Call<GenericClass> register(@Field("name") String name, @Field("email") String email, @Field("password") String password, @Field("mobile") String mobile, @Field("otpid") String otpid);

    @FormUrlEncoded
    @POST("userLogin")
    Call<GenericClass> login(@Field("mobile") String mobile, @Field("password") String password);

    /**
     * Field keys must match the server exactly: this call and setNewPassword send phone, while the
     * sign-up and login calls send mobile.
     */
    @FormUrlEncoded
    @POST("forgotPassword")
    Call<GenericClass> forgotpassword(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("setNewPassword")
    Call<GenericClass> setnewPswd(@Field("phone") String phone, @Field("password") String password);

    @FormUrlEncoded
    @POST("changePassword")
    Call<GenericClass> changePswd(@Field("userId") String userId, @Field("oldPassword") String oldpswd, @Field("newPassword") String newPswd);

    @FormUrlEncoded
    @POST("editProfile")
    Call<GenericClass> updateProfile(@Field("userId") String userId, @Field("name") String name, @Field("email") String email, @Field("phone") String phone);


    @GET("getFromCity")
    Call<GenericClass> getFromCity();

    @FormUrlEncoded
    @POST("getToCity")
    Call<GenericClass> getToCity(@Field("id") String id);

    /**
     * Retrofit leaves out any query parameter whose argument is null.
     */
    @GET("getAvailableBus")
    Call<GenericClass>getBusList(@Query("from") String from,@Query("to") String to,@Query("date") String date,@Query("pickup") String pickup);

    @FormUrlEncoded
    @POST("getPickupPoints")
    Call<GenericClass> getPickUp(@Field("id") String id);

    @GET("myBookingList")
    Call<GenericClass>getBookedList(@Query("cid") String cid);

    @GET("myCancelBookingList")
    Call<GenericClass> getCancleList(@Query("cid") String cid);

    @FormUrlEncoded
    @POST("cancelBooking")
    Call<GenericClass>canclebooking(@Field("id") String id);

}
