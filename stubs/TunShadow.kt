// Stand-in for the TUN device under Robolectric, not Android's: takes the calls of VpnService.Builder
// that Robolectric can't run (addresses are checked, the app is taken as it is) and has establish()
// hand the service the read end of a pipe as its tunnel. Listed in robolectric.properties.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class TunShadow {
    @RealObject lateinit var builder: VpnService.Builder

    @Implementation fun addAddress(address: String, prefix: Int) = check(address)

    @Implementation fun addRoute(address: String, prefix: Int) = check(address)

    @Implementation fun addDnsServer(address: String) = check(address)

    @Implementation fun addDisallowedApplication(packageName: String) = builder

    @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]

    private fun check(address: String) = builder.also { InetAddress.getByName(address) }
}
