package app.obvarel

import androidx.compose.runtime.MutableState

import app.obvarel.net.Account
import app.obvarel.net.Api

/** Start/renew the subscription then refresh account; sets notice and subscribing=false.
 * The flag reset is unconditional. */
internal class SubscriptionStarter(
    private val api: Api,
    private val account: MutableState<Account?>,
    private val notice: MutableState<String?>,
    private val subscribing: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            api.subscribeBalance()
            // The account is refreshed only if the subscribe call did not throw.
            account.value = api.account()
            notice.value = "Unlimited active"
        } catch (t: Throwable) {
            notice.value = t.message ?: "Subscription failed"
        }
        // Sits outside the try, so the flag clears after both success and failure.
        subscribing.value = false
    }
}
