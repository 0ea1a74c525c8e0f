/*
 * A Retrofit interface that maps each pay endpoint to a POST whose body is a prebuilt JSON
 * RequestBody. The paths are relative, so Retrofit resolves them against the base URL that
 * PayApiClient supplies. Each reply is typed as an ApiResponse wrapping a bean, which the Gson
 * converter fills. Each method only returns a Call, which sends nothing until it is executed or
 * enqueued.
 */
package com.ld.sdk.charge.http;

import com.ld.sdk.charge.http.bean.ApiResponse;
import com.ld.sdk.charge.http.bean.ChargePlaceAnOrderBean;
import com.ld.sdk.charge.http.bean.CreateOrderBean;
import com.ld.sdk.charge.http.bean.CreateOtherOrderBean;
import com.ld.sdk.charge.http.bean.InitPageBean;
import com.ld.sdk.charge.http.bean.QueryOrderBean;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PayNetApiService {
    @POST("service/pay/order/create")
    Call<ApiResponse<CreateOrderBean>> createOrder(@Body RequestBody body);

    @POST("client/pay/order/query")
    Call<ApiResponse<QueryOrderBean>> queryOrder(@Body RequestBody body);

    @POST("client/pay/other/create")
    Call<ApiResponse<CreateOtherOrderBean>> createThirdPartyOrder(@Body RequestBody body);

    @POST("open/pay/qr/generate")
    Call<ApiResponse<CreateOtherOrderBean>> createScanOrder(@Body RequestBody body);

    @POST("client/pay/order/init-page")
    Call<ApiResponse<InitPageBean>> initPage(@Body RequestBody body);

    @POST("v3/pay/create-order")
    Call<ApiResponse<ChargePlaceAnOrderBean>> chargePlaceAnOrder(@Body RequestBody body);
}
