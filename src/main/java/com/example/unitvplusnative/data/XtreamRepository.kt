/*
 * Talks to a server's player_api.php endpoint and turns its JSON into the app's channel, category,
 * VOD, series and EPG models. Every request URL is built from the base URL, username and password
 * in SettingsRepository, so a missing setting makes the call fail. Each public fetch runs on
 * Dispatchers.IO and returns a Result instead of throwing. Category and stream lists go through
 * retryIO with backoff, while info and EPG requests are tried once. Live and VOD categories are
 * kept in DataCache, and EPG grids whose dates are stale are shifted forward by whole days.
 */
package com.example.unitvplusnative.data

import android.net.Uri
import com.example.unitvplusnative.models.Channel
import com.example.unitvplusnative.models.ChannelCategory
import com.example.unitvplusnative.models.EpgProgram
import com.example.unitvplusnative.models.VodCategory
import com.example.unitvplusnative.models.VodItem
import com.example.unitvplusnative.models.XtreamCategory
import com.example.unitvplusnative.models.XtreamEpgProgram
import com.example.unitvplusnative.models.XtreamLiveStream
import com.example.unitvplusnative.models.XtreamSeriesInfoResponse
import com.example.unitvplusnative.models.XtreamVodInfoResponse
import com.example.unitvplusnative.models.toEpgProgram
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Settings are read again on every call, so changing the server or credentials takes effect on the
 * next request without building a new repository.
 */
class XtreamRepository(private val settings: SettingsRepository) {
    
    /**
     * A single client is shared by every request, with 15-second connect and read timeouts for
     * each attempt.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    private fun getBaseUrl(): String {
        var url = settings.dnsUrl ?: throw Exception("DNS URL not set")
        if (url.endsWith("/")) url = url.dropLast(1)
        return url
    }

    /**
     * Makes up to `times` attempts. Each failure before the last one is swallowed and followed by
     * a wait, and the last attempt's result or exception goes straight back to the caller. With
     * the defaults, two failures wait 1500 ms and then 3000 ms before the third and final try.
     * With times = 1 there is a single attempt and no wait.
     */
    private suspend fun <T> retryIO(
        times: Int = 3,
        initialDelay: Long = 1500,
        factor: Double = 2.0,
        block: suspend () -> T
    ): T {
        var currentDelay = initialDelay
        repeat(times - 1) {
            try {
                return block()
            } catch (e: Exception) {
                delay(currentDelay)
                // The wait grows by `factor` after each failure, and the Long conversion truncates
                // any fraction.
                currentDelay = (currentDelay * factor).toLong()
            }
        }
        return block()
    }

    /**
     * Only the username and password are URL-encoded. The action and every extra key and value are
     * appended as given, so callers must pass text that is already valid in a query string. This
     * runs inside the retryIO blocks, so a missing username or password is retried with delays
     * before the failure is returned.
     */
    private fun buildApiUrl(action: String, extraParams: Map<String, String> = emptyMap()): String {
        val baseUrl = getBaseUrl()
        val user = settings.username ?: throw Exception("Username not set")
        val pass = settings.password ?: throw Exception("Password not set")
        var url = "$baseUrl/player_api.php?username=${Uri.encode(user)}&password=${Uri.encode(pass)}&action=$action"
        extraParams.forEach { (k, v) -> url += "&$k=$v" }
        return url
    }

    /**
     * A non-empty cache is returned as a copy without any request. An empty cache, including one
     * left by an earlier empty response, triggers a new fetch.
     */
    suspend fun getLiveCategories(): Result<List<ChannelCategory>> = withContext(Dispatchers.IO) {
        if (DataCache.liveCategories.isNotEmpty()) {
            return@withContext Result.success(DataCache.liveCategories.toList())
        }
        try {
            val result = retryIO {
                val url = buildApiUrl("get_live_categories")
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                // A non-2xx status closes the response and throws, which makes retryIO try again.
                if (!response.isSuccessful) { response.close(); throw Exception("Failed to fetch live categories") }
                val body = response.body?.string() ?: throw Exception("Empty body")
                // An empty body, or a body that has "user_info" but no "category_id", is treated
                // as a server that is not ready yet. The method throws so the request is retried
                // rather than parsed as categories.
                if (body.isEmpty() || (body.contains("\"user_info\":") && !body.contains("category_id"))) throw Exception("Backend not ready yet")
                val type = object : TypeToken<List<XtreamCategory>>() {}.type
                val cats: List<XtreamCategory> = gson.fromJson(body, type)
                // The position in the server's list becomes the category's order value. A missing
                // id becomes "" and a missing name becomes "Desconhecida".
                cats.mapIndexed { index, cat -> ChannelCategory(cat.categoryId ?: "", cleanForLegacyTv(cat.categoryName ?: "Desconhecida"), index) }
            }
            // The cache is cleared and then refilled, so it always matches the latest successful
            // response.
            DataCache.liveCategories.clear()
            DataCache.liveCategories.addAll(result)
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * There is no cache here. A null categoryId omits the filter, so every live stream is
     * requested.
     */
    suspend fun getLiveStreams(categoryId: String? = null): Result<List<Channel>> = withContext(Dispatchers.IO) {
        try {
            val result = retryIO {
                val extra = if (categoryId != null) mapOf("category_id" to categoryId) else emptyMap()
                val url = buildApiUrl("get_live_streams", extra)
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) { response.close(); throw Exception("Failed to fetch live streams") }
                val body = response.body?.string() ?: throw Exception("Empty body")
                // Uses the same readiness check as the category fetch, but requires "stream_id" in
                // the body.
                if (body.isEmpty() || (body.contains("\"user_info\":") && !body.contains("stream_id"))) throw Exception("Backend not ready yet")
                val type = object : TypeToken<List<XtreamLiveStream>>() {}.type
                val streams: List<XtreamLiveStream> = gson.fromJson(body, type)
                streams.map { 
                    // The play URL is built for each stream when the list is mapped. A stream with
                    // no id gets an empty id, and its URL ends in a slash.
                    Channel(it.streamId?.toString() ?: "", it.categoryId ?: "", it.name ?: "Desconhecido", it.streamIcon, getLiveStreamUrl(it.streamId?.toString() ?: ""), it.num ?: 0)
                }
            }
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Builds the path base/user/pass/streamId with no extension. A missing credential becomes an
     * empty path segment here instead of an error.
     */
    private fun getLiveStreamUrl(streamId: String): String {
        val baseUrl = getBaseUrl()
        val user = Uri.encode(settings.username ?: "")
        val pass = Uri.encode(settings.password ?: "")
        return "$baseUrl/$user/$pass/$streamId"
    }

    /**
     * Only "series" selects the series categories, and any other typeStr selects VOD categories.
     * The cache is keyed by the raw typeStr, and any stored entry counts as a hit, including an
     * empty list.
     */
    suspend fun getVodCategories(typeStr: String): Result<List<VodCategory>> = withContext(Dispatchers.IO) {
        val cached = DataCache.vodCategories[typeStr]
        if (cached != null) return@withContext Result.success(cached)
        try {
            val result = retryIO {
                val action = if (typeStr == "series") "get_series_categories" else "get_vod_categories"
                val url = buildApiUrl(action)
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) { response.close(); throw Exception("Failed to fetch VOD categories") }
                val body = response.body?.string() ?: throw Exception("Empty body")
                if (body.isEmpty() || (body.contains("\"user_info\":") && !body.contains("category_id"))) throw Exception("Backend not ready yet")
                val tType = object : TypeToken<List<XtreamCategory>>() {}.type
                val cats: List<XtreamCategory> = gson.fromJson(body, tType)
                cats.map { VodCategory(it.categoryId ?: "", cleanForLegacyTv(it.categoryName ?: "Desconhecida")) }
            }
            DataCache.vodCategories[typeStr] = result
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Items are read through JsonParser instead of a typed model so the same code handles both
     * series and movie field names. If the body is not a JSON array, asJsonArray throws and the
     * attempt is retried.
     */
    suspend fun getVodStreams(typeStr: String, categoryId: String? = null): Result<List<VodItem>> = withContext(Dispatchers.IO) {
        try {
            val result = retryIO {
                val isSeries = typeStr == "series"
                val action = if (isSeries) "get_series" else "get_vod_streams"
                val extra = if (categoryId != null) mapOf("category_id" to categoryId) else emptyMap()
                val url = buildApiUrl(action, extra)
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) { response.close(); throw Exception("Failed to fetch VOD streams") }
                val body = response.body?.string() ?: throw Exception("Empty body")
                if (body.isEmpty()) throw Exception("Backend not ready yet")
                val items = JsonParser.parseString(body).asJsonArray
                // Elements that are not objects are dropped instead of failing the whole list.
                items.mapNotNull { element ->
                    if (!element.isJsonObject) return@mapNotNull null
                    val obj = element.asJsonObject
                    // Returns null for a missing key or a JSON null. A number comes back as its
                    // text, while a nested object or array makes asString throw and fails the
                    // attempt.
                    fun field(key: String): String? = obj.get(key)?.takeUnless { it.isJsonNull }?.asString
                    val id = (if (isSeries) field("series_id") else field("stream_id")) ?: ""
                    // Movies with no container extension default to "mp4" in their play URL.
                    val ext = field("container_extension") ?: "mp4"
                    VodItem(
                        id = id,
                        title = cleanForLegacyTv(field("name") ?: "Desconhecido"),
                        categoryId = field("category_id") ?: "",
                        poster = if (isSeries) field("cover") else field("stream_icon"),
                        rating = parseRating(field("rating"), field("rating_5based")?.toDoubleOrNull()),
                        streamUrl = if (isSeries) "" else getMovieStreamUrl(id, ext),
                        type = typeStr
                    )
                }
            }
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * For example, id "42" with ext "mkv" gives base/movie/user/pass/42.mkv.
     */
    private fun getMovieStreamUrl(streamId: String, ext: String): String {
        val baseUrl = getBaseUrl()
        val user = Uri.encode(settings.username ?: "")
        val pass = Uri.encode(settings.password ?: "")
        return "$baseUrl/movie/$user/$pass/$streamId.$ext"
    }

    /**
     * Produces a rating on a 0–10 scale. A null or non-numeric rating falls back to rating5Based ×
     * 2, or 0.0 if that is also missing. A numeric rating above 0 and up to 5 that equals
     * rating5Based is taken as five-based and doubled, so "4.0" with 4.0 gives 8.0. Any other
     * number is kept as it is, so "7.5" stays 7.5 and "4.0" with 3.5 stays 4.0.
     */
    private fun parseRating(ratingAny: Any?, rating5Based: Double?): Double {
        if (ratingAny == null) return (rating5Based ?: 0.0) * 2.0
        val doubleStr = ratingAny.toString().trim().toDoubleOrNull()
        return if (doubleStr != null) {
            if (doubleStr > 0.0 && doubleStr <= 5.0 && rating5Based == doubleStr) {
                doubleStr * 2.0
            } else {
                doubleStr
            }
        } else {
            (rating5Based ?: 0.0) * 2.0
        }
    }

    /**
     * This is the public counterpart of the movie URL for episodes, using the /series/ path
     * segment.
     */
    fun getEpisodeStreamUrl(streamId: String, ext: String): String {
        val baseUrl = getBaseUrl()
        val user = Uri.encode(settings.username ?: "")
        val pass = Uri.encode(settings.password ?: "")
        return "$baseUrl/series/$user/$pass/$streamId.$ext"
    }

    /**
     * Makes a single attempt with no retry. If the body is missing, Gson gets "" and returns null,
     * which becomes the "Empty body" failure.
     */
    suspend fun getSeriesInfo(seriesId: String): Result<XtreamSeriesInfoResponse> = withContext(Dispatchers.IO) {
        try {
            val url = buildApiUrl("get_series_info", mapOf("series_id" to seriesId))
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) { response.close(); throw Exception("Failed to fetch series info") }
            val bodyStr = response.body?.string() ?: ""
            // The whole response body, including anything the server sends back, is written to the
            // debug log.
            android.util.Log.d("XtreamRepo", "getSeriesInfo body: $bodyStr")
            val info = gson.fromJson(bodyStr, XtreamSeriesInfoResponse::class.java) ?: throw Exception("Empty body")
            Result.success(info)
        } catch (e: Exception) {
            android.util.Log.e("XtreamRepo", "getSeriesInfo error", e)
            Result.failure(e)
        }
    }

    /**
     * Makes a single attempt with no retry, and both a missing body and a null parse result fail
     * as "Empty body".
     */
    suspend fun getVodInfo(vodId: String): Result<XtreamVodInfoResponse> = withContext(Dispatchers.IO) {
        try {
            val url = buildApiUrl("get_vod_info", mapOf("vod_id" to vodId))
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) { response.close(); throw Exception("Failed to fetch vod info") }
            val body = response.body?.string() ?: throw Exception("Empty body")
            val info = gson.fromJson(body, XtreamVodInfoResponse::class.java) ?: throw Exception("Empty body")
            Result.success(info)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Makes at most two requests and no retries. A limited request comes first, and a plain
     * request follows only if the first reply looks empty.
     */
    suspend fun getXtreamEpg(channelId: String): Result<List<EpgProgram>> = withContext(Dispatchers.IO) {
        try {
            // First, try with limit=5000
            val urlWithLimit = buildApiUrl("get_short_epg", mapOf("stream_id" to channelId, "limit" to "5000"))
            val requestWithLimit = Request.Builder().url(urlWithLimit).build()
            val responseWithLimit = client.newCall(requestWithLimit).execute()
            // `use` closes the first response in every case. A non-2xx status becomes an empty
            // body here, which forces the fallback request instead of failing.
            var body = responseWithLimit.use { if (it.isSuccessful) it.body?.string() ?: "" else "" }

            // Fallback to standard get_short_epg if the limit=5000 request returned nothing or is suspicious/empty
            if (body.isEmpty() || body == "null" || !body.contains("epg_listings") || body.contains("\"epg_listings\":[]") || body.contains("\"epg_listings\": {}") || body == "{\"epg_listings\":[]}") {
                // A failure of the fallback request is returned as Result.failure.
                val urlStandard = buildApiUrl("get_short_epg", mapOf("stream_id" to channelId))
                val requestStandard = Request.Builder().url(urlStandard).build()
                val responseStandard = client.newCall(requestStandard).execute()
                if (!responseStandard.isSuccessful) { responseStandard.close(); throw Exception("Failed to fetch EPG") }
                body = responseStandard.body?.string() ?: throw Exception("Empty body")
            }

            android.util.Log.d("XtreamEpg", "EPG Response for $channelId: $body")

            // Text that is not JSON throws and becomes a failure. A top-level value that is not an
            // object, or an epg_listings that is not an array, gives a successful empty list.
            val jsonElement = JsonParser.parseString(body)
            val programList = mutableListOf<EpgProgram>()
            
            if (jsonElement.isJsonObject) {
                val epgListings = jsonElement.asJsonObject.get("epg_listings")
                if (epgListings != null && epgListings.isJsonArray) {
                    val jsonArray = epgListings.asJsonArray
                    for (i in 0 until jsonArray.size()) {
                        try {
                            // Each entry is parsed on its own, so one malformed program drops only
                            // that entry and not the whole grid.
                            val progResp = gson.fromJson(jsonArray[i], XtreamEpgProgram::class.java)
                            programList.add(progResp.toEpgProgram())
                        } catch (e: Exception) {
                            // skip programs that fail to parse
                        }
                    }
                }
            }
            if (programList.size > 1) {
                // The list is sorted by start time so that callers receive it in chronological
                // order.
                programList.sortBy { it.startMillis }
            }
            
            // Realinha as datas da grade EPG para o dia atual caso venha defasada
            val realignedList = alignEpgDatesToToday(programList)
            
            Result.success(realignedList)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Realinha as datas da grade EPG para o dia atual caso venha defasada.
     * Desloca todos os programas em dias inteiros para que o dia de início do último programa seja HOJE.
     */
    private fun alignEpgDatesToToday(programs: List<EpgProgram>): List<EpgProgram> {
        // An empty list is returned as it is, since there is nothing to shift.
        if (programs.isEmpty()) return programs

        val nowMillis = System.currentTimeMillis()
        // The margin is 14,400,000 ms. If it is 20:00 now, a program ending at 17:00 keeps the
        // grid as it is, while a grid whose latest end is 15:00 gets shifted.
        val gale = 4 * 60 * 60 * 1000L // 4 horas de margem

        // Verifica se a grade está saudável (algum programa termina dentro do limite gale do 'agora')
        val isHealthy = programs.any { it.endMillis >= nowMillis - gale }

        // A grid is shifted only when every program ended more than four hours ago.
        if (isHealthy) return programs

        // A grade está defasada! Calcula a diferença em dias para realinhar a data final para "hoje"
        val lastProgram = programs.maxByOrNull { it.endMillis } ?: return programs
        
        // Both calendars use the default time zone, so days are counted as local calendar days.
        val calLast = java.util.Calendar.getInstance().apply { timeInMillis = lastProgram.startMillis }
        val calNow = java.util.Calendar.getInstance().apply { timeInMillis = nowMillis }

        // Zera as horas para contar apenas os dias corridos reais
        calLast.set(java.util.Calendar.HOUR_OF_DAY, 0)
        calLast.set(java.util.Calendar.MINUTE, 0)
        calLast.set(java.util.Calendar.SECOND, 0)
        calLast.set(java.util.Calendar.MILLISECOND, 0)

        calNow.set(java.util.Calendar.HOUR_OF_DAY, 0)
        calNow.set(java.util.Calendar.MINUTE, 0)
        calNow.set(java.util.Calendar.SECOND, 0)
        calNow.set(java.util.Calendar.MILLISECOND, 0)

        // toDays truncates any part of a day. A latest program that starts on a future day gives a
        // negative count and shifts the grid backwards.
        val diffDays = TimeUnit.MILLISECONDS.toDays(calNow.timeInMillis - calLast.timeInMillis)

        // Se já for hoje, não faz nada
        if (diffDays == 0L) return programs

        // Each day counts as a fixed 86,400,000 ms, so a shift of two days adds 172,800,000 ms to
        // every start and end.
        val offsetMillis = diffDays * 24L * 60L * 60L * 1000L
        // The shifted times are written back in the same text pattern, in the device's default
        // zone, so the start/end strings match the shifted millisecond values.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).apply {
            timeZone = java.util.TimeZone.getDefault()
        }

        return programs.map { prog ->
            val shiftStart = prog.startMillis + offsetMillis
            val shiftEnd = prog.endMillis + offsetMillis

            // If formatting fails, the original text is kept while the millisecond values are
            // still shifted.
            val startStrFormatted = try { sdf.format(java.util.Date(shiftStart)) } catch (e: Exception) { prog.start }
            val endStrFormatted = try { sdf.format(java.util.Date(shiftEnd)) } catch (e: Exception) { prog.end }

            // Only the four time fields change, and all other program fields are copied unchanged.
            prog.copy(
                start = startStrFormatted,
                end = endStrFormatted,
                startMillis = shiftStart,
                endMillis = shiftEnd
            )
        }
    }

    /**
     * Removes every UTF-16 surrogate, which drops all characters outside the Basic Multilingual
     * Plane, such as most emoji. It also removes every OTHER_SYMBOL character, then trims the
     * result, so "⭐ Filmes" becomes "Filmes".
     */
    private fun cleanForLegacyTv(text: String): String {
        return text.filter { char ->
            val type = Character.getType(char)
            type != Character.SURROGATE.toInt() && type != Character.OTHER_SYMBOL.toInt()
        }.trim()
    }
}
