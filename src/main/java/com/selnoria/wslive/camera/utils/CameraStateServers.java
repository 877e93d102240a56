/*
 * Retrofit interface for the camera platform. Each method declares one POST under camera/ and
 * returns an unexecuted Call, which the caller must execute or enqueue before reading the raw
 * ResponseBody. Every method except getparam sends token and imei as its first two fields. Every
 * method except sendUploadvideo is form-encoded; sendUploadvideo sends a multipart body.
 */
package com.selnoria.wslive.camera.utils;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * 摄像机平台接口
 */
public interface CameraStateServers {

    /**
     * 推流状态 2开始 3出错 4结束
     */
    @FormUrlEncoded
    @POST("camera/stream_status")
    Call<ResponseBody> ReportStatus(@Field("token") String token, @Field("imei") String imei, @Field("status") String status);

    /**
     * Reports device state as form fields: position as longitude and latitude strings, city and
     * district, and the ICCIDs of both SIM slots.
     */
    @FormUrlEncoded
    @POST("camera/camera_status")
    Call<ResponseBody> CamerasStatus(@Field("token") String token, @Field("imei") String imei,
                                     @Field("longitude") String longitude, @Field("latitude") String latitude,
                                     @Field("city") String city, @Field("district") String district,
                                     @Field("iccid1") String iccid1, @Field("iccid2") String iccid2);

    /**
     * 考勤照片
     */
    @FormUrlEncoded
    @POST("camera/attendance")
    Call<ResponseBody> sendCheckPhote(@Field("token") String token, @Field("imei") String imei, @Field("image") String image);

    /**
     * Snapshot upload with time and sign fields beside the image; nothing here builds sign, so the
     * caller must supply it.
     */
    @FormUrlEncoded
    @POST("camera/snapshot")
    Call<ResponseBody> sendSnapshoot(@Field("token") String token, @Field("imei") String imei, @Field("time") String time,
                                     @Field("sign") String sign, @Field("image") String image);

    @FormUrlEncoded
    @POST("camera/alarm")
    Call<ResponseBody> sendAlarmpicture(@Field("token") String token, @Field("imei") String imei, @Field("image") String image,
                                        @Field("time") String time, @Field("alerts") String alerts);

    /**
     * Multipart upload where token and imei go as named parts, while the playback part is built by
     * the caller with its own name and body.
     */
    @Multipart
    @POST("camera/playback")
    Call<ResponseBody> sendUploadvideo(@Part("token") String token, @Part("imei") String imei, @Part MultipartBody.Part playback);

    @FormUrlEncoded
    @POST("camera/video_index")
    Call<ResponseBody> sendVideoIndex(@Field("token") String token, @Field("imei") String imei, @Field("index") String index);

    @FormUrlEncoded
    @POST("camera/param")
    Call<ResponseBody> getparam(@Field("token") String token, @Field("user") String user);
}
