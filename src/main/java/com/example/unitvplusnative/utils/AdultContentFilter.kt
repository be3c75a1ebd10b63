package com.example.unitvplusnative.utils

/**
 * Keyword checks, case-insensitive and by whole word, so "hot" does not match "Hotel".
 */
object AdultContentFilter {
    private val categoryWords = setOf("adult", "adulto", "adultos", "xxx", "+18", "18+", "hot", "sexy", "porn", "porno")
    private val contentWords = setOf("xxx", "+18", "18+", "porn", "porno", "erotic", "erótico", "sexy")

    private fun words(text: String): List<String> = text.lowercase().split(Regex("[^\\p{L}\\p{N}+]+"))

    fun isAdultCategory(name: String): Boolean = words(name).any { it in categoryWords }

    fun isAdultContent(title: String): Boolean = words(title).any { it in contentWords }
}
