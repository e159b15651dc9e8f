/*
 * A region is online only when status equals "online"; its code is the uppercased id.
 */
package app.obvarel.net

data class Region(val id: String, val country: String, val city: String, val status: String) {
    val online get() = status == "online"
    val code get() = id.uppercase()
}
