package com.torrolix.alarm

import org.json.JSONArray
import org.json.JSONObject

// ═══ JSON 보조 함수 ═══
fun JSONArray.objects(): List<JSONObject> {
    // Throws if any element is not a JSON object.
    return (0 until length()).map { getJSONObject(it) }
}
fun JSONObject.doubleOrNull(key: String): Double? = optDouble(key, Double.NaN).takeUnless {
    // Returns null when the key is missing, JSON null, or not a number.
    !has(key) || isNull(key) || it.isNaN()
}
