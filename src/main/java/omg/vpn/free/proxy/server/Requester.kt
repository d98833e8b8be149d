/*
 * Gives one shared object whose properties wrap the Transporter service calls, subscribing on the
 * io scheduler and delivering on the Android main thread.
 */
package omg.vpn.free.proxy.server

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import omg.vpn.free.proxy.model.serversentity.ServersList

/**
 * Private constructor: the instance comes only from INSTANCE, built on first access through the
 * holder object.
 */
class Requester private constructor() {

    companion object {
        /*
          Lazily created singleton instance
         */
        val INSTANCE: Requester by lazy { HolderRequester.INSTANCE }
    }

    private object HolderRequester {
        val INSTANCE = Requester()
    }

    /**
     * Every read builds a new Single, and nothing is requested until it is subscribed.
     */
    val premiumSever: Single<ServersList>? get() = Transporter.requestTransportService.getPremiumSever().subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())

    val basicServer: Single<ServersList>? get() = Transporter.requestTransportService.getBasicServer().subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())

    val country: Single<ResponseBody>? get() = Transporter.requestTransportService.getCountry().subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
}
