/*
 * Requests the top-up address pair once and publishes it to state; a failure leaves the previous
 * pair unchanged.
 */
package app.obvarel

import androidx.compose.runtime.MutableState

import app.obvarel.net.Api

/** Fetch the USDT top-up address; failure -> notice. */
internal class TopUpAddressLoader(
    private val api: Api,
    private val topUp: MutableState<Pair<String, String>?>,
    private val notice: MutableState<String?>,
) {
    suspend fun run() {
        try {
            topUp.value = api.usdtAddress()
        } catch (t: Throwable) {
            notice.value = t.message
        }
    }
}
