/*
 * Live-TV shapes in two layers. The Xtream classes are what Gson reads from the panel: snake_case
 * names and all fields nullable. ChannelCategory, Channel and EpgProgram are what the screens use.
 * toEpgProgram converts one guide entry: it decodes the title and description and derives start
 * and end in epoch milliseconds.
 */
package com.example.unitvplusnative.models

import com.google.gson.annotations.SerializedName
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Locale

data class ChannelCategory(val id: String, val name: String, val position: Int)

data class Channel(
    val id: String,
    val categoryId: String,
    val name: String,
    val streamIcon: String?,
    val streamUrl: String,
    val num: Int
)

data class EpgProgram(
    val title: String,
    val description: String,
    val start: String,
    val end: String,
    val startMillis: Long,
    val endMillis: Long
)

data class XtreamCategory(
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?
)

data class XtreamLiveStream(
    @SerializedName("stream_id") val streamId: String?,
    @SerializedName("category_id") val categoryId: String?,
    val name: String?,
    @SerializedName("stream_icon") val streamIcon: String?,
    val num: Int?
)

// One element of get_short_epg's epg_listings; title and description come base64 encoded
data class XtreamEpgProgram(
    val title: String?,
    val description: String?,
    val start: String?,
    val end: String?,
    @SerializedName("start_timestamp") val startTimestamp: String?,
    @SerializedName("stop_timestamp") val stopTimestamp: String?
)

/**
 * Times prefer the second-based timestamps times 1000, so "1000" becomes 1000000 ms. A missing or
 * non-numeric timestamp falls back to parsing the start or end text.
 */
fun XtreamEpgProgram.toEpgProgram(): EpgProgram = EpgProgram(
    title = decodeEpgText(title),
    description = decodeEpgText(description),
    start = start ?: "",
    end = end ?: "",
    startMillis = startTimestamp?.toLongOrNull()?.times(1000) ?: parseEpgDate(start),
    endMillis = stopTimestamp?.toLongOrNull()?.times(1000) ?: parseEpgDate(end)
)

/**
 * Parsed in the device's default time zone and locale. Null, empty or malformed text gives 0.
 */
private fun parseEpgDate(text: String?): Long =
    try { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(text ?: "")?.time ?: 0L } catch (e: Exception) { 0L }

// Text that is not base64 of valid UTF-8 is kept as it came
private fun decodeEpgText(text: String?): String {
    // Null and empty both give "".
    if (text.isNullOrEmpty()) return ""
    return try {
        val bytes = android.util.Base64.decode(text, android.util.Base64.DEFAULT)
        // A fresh CharsetDecoder reports malformed input as an exception rather than replacing
        // bytes. So bytes that are valid base64 but not valid UTF-8 also fall back to the original
        // text.
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
    } catch (e: Exception) {
        text
    }
}
