/*
 * Turns a pick callback and its region into a no-argument click handler.
 */
package app.obvarel

import app.obvarel.net.Region

internal class RegionPickerClick(
    private val onPick: (Region) -> Unit,
    private val region: Region,
) : () -> Unit {
    override fun invoke() {
        onPick(region)
    }
}
