/*
 * Content-type function that returns null for any item it receives.
 */
package com.example.unitvplusnative.ui.home

object CategoryItemNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
