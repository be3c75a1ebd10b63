package com.example.unitvplusnative.ui.dashboard

/**
 * Returns null for every item, so no item gets a custom key.
 */
object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
