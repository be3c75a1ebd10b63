package com.example.unitvplusnative.util

import android.app.Activity
import android.content.res.Resources

object DensityHelper {
    // Re-applies the display's real density to the activity's metrics, which Compose's dp use
    fun apply(activity: Activity) {
        val real = Resources.getSystem().displayMetrics
        val metrics = activity.resources.displayMetrics
        metrics.density = real.density
        metrics.densityDpi = real.densityDpi
    }
}
