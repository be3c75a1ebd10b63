package com.example.unitvplusnative.util

// A UPnP media renderer found by SSDP; locationUrl is its description XML
data class DlnaDevice(val name: String, val locationUrl: String)
