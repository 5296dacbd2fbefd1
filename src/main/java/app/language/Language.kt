package app.language

import java.util.Locale

/**
 * One entry of the language list: its code (saved as the "languageCode" preference), the localized
 * display name, the flag drawable and the locale. English is free; the other languages need a
 * subscription (LanguageAdapter).
 */
data class Language(
    val code: String,
    val name: String,
    val flagRes: Int,
    val locale: Locale,
    val isFree: Boolean = locale.language == Locale.ENGLISH.language,
    val isVisible: Boolean = true
)
