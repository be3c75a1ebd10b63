/*
 * Lets the user search for a place by name and then see its current weather, both taken from the
 * weather server set in the settings. search GETs "search?name=…" and parses a list of
 * WeatherLocation. Choosing a result GETs "forecast" with its latitude and longitude and parses
 * CurrentWeather. Both requests run in the composition's coroutine scope and share the isLoading
 * and message states. The weather card appears only when a place is selected and its weather has
 * loaded.
 */
package com.example.unitvplusnative.ui.weather

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.unitvplusnative.R
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.models.WeatherLocation
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

// Current weather of a place, as the weather server's forecast answers it.
private data class CurrentWeather(
    val temperature: Double,
    val description: String?,
    val humidity: Int,
    val windSpeed: Double
)

/**
 * One client serves every weather request and is built on first use.
 */
private val weatherClient: OkHttpClient by lazy { OkHttpClient.Builder().build() }

// GET {weatherUrl}path?params and the body as text; a failed answer throws.
private suspend fun fetchWeatherJson(baseUrl: String, path: String, params: Map<String, String>): String = withContext(Dispatchers.IO) {
    val url = "$baseUrl$path".toHttpUrl().newBuilder().apply {
        // addQueryParameter percent-encodes each value, so city names with spaces or accents go
        // through.
        params.forEach { (k, v) -> addQueryParameter(k, v) }
    }.build()
    // execute blocks, which is why the function runs on Dispatchers.IO; use closes the response
    // whether it returns or throws.
    weatherClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
        // A non-2xx answer throws "HTTP <code>", which the callers turn into their error text.
        response.body?.string() ?: throw Exception("Empty body")
    }
}

@Composable
fun WeatherScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one repository for the composition, but weatherUrl is still read from the
    // preferences on each request.
    val settings = remember { SettingsRepository(context) }
    val scope = rememberCoroutineScope()
    val gson = remember { Gson() }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<WeatherLocation>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<WeatherLocation?>(null) }
    var weather by remember { mutableStateOf<CurrentWeather?>(null) }

    BackHandler { onBack() }

    // Earlier results are cleared at once. A blank query only shows a prompt and sends no request.
    val search: () -> Unit = {
        val name = query.trim()
        results = emptyList()
        if (name.isEmpty()) {
            message = "Digite o nome de uma cidade"
        } else {
            message = null
            isLoading = true
            scope.launch {
                try {
                    val body = fetchWeatherJson(settings.weatherUrl, "search", mapOf("name" to name))
                    // Gson returns null for an empty or "null" body, hence the empty-list
                    // fallback. A body that is not a JSON array throws and ends in the catch.
                    val found: List<WeatherLocation> = gson.fromJson(body, object : TypeToken<List<WeatherLocation>>() {}.type) ?: emptyList()
                    results = found
                    // An empty answer shows a message instead of an empty screen.
                    if (found.isEmpty()) message = "Nenhum local encontrado"
                } catch (e: Exception) {
                    message = "Erro ao buscar: ${e.message}"
                }
                // Runs after success and after a caught failure, so the spinner stops in both
                // cases.
                isLoading = false
            }
        }
    }

    // selected changes at once, and clearing weather hides the previous card until the new
    // forecast arrives.
    val onSelectLocation: (WeatherLocation) -> Unit = { location ->
        selected = location
        weather = null
        message = null
        isLoading = true
        scope.launch {
            try {
                val body = fetchWeatherJson(
                    settings.weatherUrl, "forecast",
                    mapOf("latitude" to location.latitude.toString(), "longitude" to location.longitude.toString())
                )
                // The whole forecast body is mapped onto CurrentWeather, so its fields must be
                // named temperature, description, humidity and windSpeed.
                weather = gson.fromJson(body, CurrentWeather::class.java)
            } catch (e: Exception) {
                message = "Erro ao carregar o tempo: ${e.message}"
            }
            isLoading = false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0F172A))
    ) {
        // The background picture is drawn at 30% opacity over the dark fill, so the text stays
        // readable.
        Image(
            painter = painterResource(R.drawable.bg_tempo),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.3f
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Previsão do Tempo", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text("Cidade") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search() }),
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White)
                )
                Button(onClick = { search() }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF334155))) {
                    Text("Buscar", color = Color.White)
                }
            }
            if (isLoading) CircularProgressIndicator(color = Color.White)
            message?.let { Text(it, color = Color.White) }

            // The chosen place's current weather
            val place = selected
            val current = weather
            if (place != null && current != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF1E293B), RoundedCornerShape(10.dp))
                        .padding(16.dp)
                ) {
                    // listOfNotNull drops a null country, so the line reads "Porto" or "Porto,
                    // Portugal".
                    Text(listOfNotNull(place.name, place.country).joinToString(", "), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // format uses the device locale, so 21.46 shows as "21.5°C" or "21,5°C".
                    Text("%.1f°C".format(current.temperature), color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                    current.description?.let { Text(it, color = Color.White, fontSize = 16.sp) }
                    Text("Umidade: ${current.humidity}%", color = Color.LightGray, fontSize = 14.sp)
                    Text("Vento: %.1f km/h".format(current.windSpeed), color = Color.LightGray, fontSize = 14.sp)
                }
            }

            // results is read once here, so the count and the item content are built from the same
            // list.
            val locations = results
            val itemContent = ItemsIndexedItemContent(locations, onSelectLocation)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    locations.size,
                    key = ItemsIndexedKeyLambda({ index, _ -> index }, locations),
                    contentType = ItemsIndexedContentTypeLambda(locations)
                ) { index ->
                    itemContent(this, index)
                }
            }
        }
    }
}

/**
 * One search result: the name in bold and, when present, the country below it.
 */
@Composable
fun LocationSearchResultContent(location: WeatherLocation) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(location.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        location.country?.let { Text(it, color = Color.LightGray, fontSize = 13.sp) }
    }
}
