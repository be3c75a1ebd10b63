/*
 * A function that ignores its argument and always returns null.
 */
package com.example.unitvplusnative.ui.karaoke

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
