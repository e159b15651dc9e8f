/*
 * A key function that returns null for every item.
 */
package app.obvarel

object RegionPickerDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
