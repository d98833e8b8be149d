/*
 * Builds, once, when the object is first used, the Retrofit service that makes the app's three API
 * GET calls through OkHttp. Gson converts the server lists, and the RxJava2 adapter returns
 * Singles.
 */
package omg.vpn.free.proxy.server

import io.reactivex.Single
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import omg.vpn.free.proxy.model.serversentity.ServersList
import omg.vpn.free.proxy.ping.ColorsAnim
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

object Transporter {
    /**
     * Joins the ColorsAnim fields a to f in that order, creating a new ColorsAnim for each one.
     */
    private val VPN_HOST_NAME = ColorsAnim().a + ColorsAnim().b + ColorsAnim().c + ColorsAnim().d + ColorsAnim().e + ColorsAnim().f

    /**
     * The API address in the system property omg.vpn.free.proxy.api_url, where one is set, takes
     * the place of VPN_HOST_NAME.
     */
    private val apiUrl = System.getProperty("omg.vpn.free.proxy.api_url") ?: VPN_HOST_NAME

    /**
     * Get converted data to pojo objects
     */
    val requestTransportService = newInstance()

    private fun newInstance(): TransportService {
        val logging = HttpLoggingInterceptor().apply {
            // NONE makes this interceptor log nothing.
            level = HttpLoggingInterceptor.Level.NONE
        }

        val httpClient = OkHttpClient.Builder().apply {
            // Interceptors run in the order they are added: logging first, then HttpInterceptor.
            addInterceptor(logging).addInterceptor(HttpInterceptor())
        }

        return Retrofit.Builder().client(httpClient.build()).baseUrl(apiUrl).addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(TransportService::class.java)
    }

    /**
     * OkHttpClient interceptor that passes the request through unchanged
     */
    private class HttpInterceptor : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request().newBuilder().build()

            return chain.proceed(request)
        }
    }

    interface TransportService {
        /**
         * The leading slash resolves each path against the host of the base URL, replacing any
         * path the base URL has.
         */
        @GET("/api/servers?isPremium=1")
        fun getPremiumSever(): Single<ServersList>

        @GET("/api/servers?isPremium=0")
        fun getBasicServer(): Single<ServersList>

        /**
         * ResponseBody is handed back unconverted, so the caller reads it and closes it.
         */
        @GET("/api/client_country")
        fun getCountry(): Single<ResponseBody>

    }

}
