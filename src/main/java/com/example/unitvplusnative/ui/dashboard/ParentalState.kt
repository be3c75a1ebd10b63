/*
 * Lists the parental screen states: overview and PIN entry.
 */
package com.example.unitvplusnative.ui.dashboard

internal enum class ParentalState {
    OVERVIEW, ENTER_PIN
}
