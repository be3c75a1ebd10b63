package com.example.unitvplusnative.ui.dashboard

/**
 * Returns null for every item, so no item gets a content type.
 */
object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
