/*
 * Lists the app's selectable languages in an Android list view, marking the current choice and
 * locking paid ones for non-subscribers. The companion builds a fixed language table once,
 * restores the saved choice from the "languageCode" preference, and holds the selected and default
 * languages for the whole process. Each adapter copies the visible entries, sorts them with
 * compareLanguages, and renders one row per entry in getView. A tap on an allowed row writes the
 * preference, updates selectedLanguage and closes the hosting activity. A tap on a locked row
 * opens the purchase popup instead.
 */
package app.language

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.LocaleList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import com.tortetor.billing.PurchasePopupActivity
import com.tortetor.settings.LanguageActivity
import com.tortetor.utils.TorteTor
import java.util.Locale

/**
 * The display order is fixed when the adapter is built. Selecting a language later redraws the
 * rows but does not re-sort them, so the new choice only moves to the top in a newly built
 * adapter.
 */
class LanguageAdapter(private val context: Context) : BaseAdapter() {
    /**
     * Holds the visible languages in sorted order, and every row position is an index into this
     * array.
     */
    private val visibleLanguages: Array<Language>
    private val inflater: LayoutInflater

    override fun getCount(): Int {
        return visibleLanguages.size
    }

    override fun getItem(position: Int): Any {
        return 0
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Inflates a new row on every call instead of reusing convertView, so each visibility and
     * image below must be set explicitly for this position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val vi = inflater.inflate(LayoutIds.languageListItem, null)

        val title: TextView = vi.findViewById(ViewIds.languageName)
        val flag: ImageView = vi.findViewById(ViewIds.languageFlag)
        val status: ImageView = vi.findViewById(ViewIds.languageStatus)
        val info: TextView = vi.findViewById(ViewIds.languageInfo)

        title.text = visibleLanguages[position].name
        // Hidden by default, and only the branch below turns it back on.
        info.visibility = View.GONE

        flag.setImageDrawable(ContextCompat.getDrawable(context, visibleLanguages[position].flagRes))

        // The "00" entry shows the default language's flag and name
        if (visibleLanguages[position].code == "00") {
            flag.setImageDrawable(ContextCompat.getDrawable(context, defaultLanguage.flagRes))
            info.setText(defaultLanguage.name)
            info.visibility = View.VISIBLE
        }

        // The selected check runs first, so the current language shows the selected mark even when
        // it is not free and the user is not subscribed. The lock only appears on other paid
        // entries.
        if (selectedLanguage.code == visibleLanguages[position].code) {
            status.visibility = View.VISIBLE
            status.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.languageSelected))
        } else if (!TorteTor.isSubscribed() && !visibleLanguages[position].isFree) {
            status.visibility = View.VISIBLE
            status.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.languageLocked))
        } else {
            status.visibility = View.GONE
        }

        // The listener captures this row's position, which is used to index visibleLanguages when
        // the row is tapped.
        vi.setOnClickListener { v -> onLanguageClicked(position, v) }

        return vi
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Free languages, or any language for a subscriber, are applied at once. Any other language
     * opens the purchase popup and leaves the selection unchanged.
     */
    private fun onLanguageClicked(position: Int, v: View?) {
        if (TorteTor.isSubscribed() || visibleLanguages[position].isFree) {
            // Persisting the code lets the companion init and getLanguage pick up this choice on
            // the next start.
            TorteTor.setStringPref("languageCode", visibleLanguages[position].code)
            selectedLanguage = visibleLanguages[position]
            // Redraws the rows so the selected mark moves, but the order is not recomputed.
            notifyDataSetChanged()
            // Closes the screen only when the adapter was created with a LanguageActivity. With
            // any other context the cast throws, the exception is swallowed and the screen stays
            // open.
            try {
                (context as LanguageActivity).finish()
            } catch (_: Exception) {
            }
        } else {
            // The popup receives localized title and description strings and an isDark flag as
            // extras.
            val intent = Intent(context, PurchasePopupActivity::class.java)
            intent.putExtra("title", TorteTor.getLocalizedString(context, "DictionaryLanguageErrorTitle"))
            intent.putExtra("description", TorteTor.getLocalizedString(context, "DictionaryLanguageErrorDescription"))
            intent.putExtra("isDark", true)
            context.startActivity(intent)
        }
    }

    companion object {
        /**
         * Process-wide state shared by all adapters. Both values are assigned in the init block
         * below.
         */
        lateinit var selectedLanguage: Language
        lateinit var defaultLanguage: Language

        @JvmField
        val LANGUAGES: Array<Language>

        private lateinit var systemLocales: LocaleList

        /**
         * Runs once, on first use of the companion, and reads localized names through the
         * application context, so that context must already be available. For example, with "fr"
         * saved, selectedLanguage becomes French while defaultLanguage stays the "en" entry. With
         * nothing saved, or an unknown code saved, both stay "en".
         */
        init {
            var LANGUAGES1 = arrayOf<Language?>()
            // Entry order matters, because index 0 becomes the default language. Several entries
            // share a locale or flag: "zh", "zh-tw" and "zh-cn" all use Locale.CHINESE, and "en"
            // and "en_US" both use en-US.
            LANGUAGES1 += Language("en", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "English"), DrawableIds.flagEnglish, Locale("en", "US"))
            LANGUAGES1 += Language("en_UK", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "English (UK)"), DrawableIds.flagEnglish, Locale("en", "GB"))
            LANGUAGES1 += Language("en_AU", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "English (AU/NZD)"), DrawableIds.flagEnglishAu, Locale("en", "AU"))
            LANGUAGES1 += Language("en_US", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "English (US)"), DrawableIds.flagEnglishUs, Locale("en", "US"))
            LANGUAGES1 += Language("fr", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "French"), DrawableIds.flagFrench, Locale.FRENCH)
            LANGUAGES1 += Language("de", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "German"), DrawableIds.flagGerman, Locale.GERMAN)
            LANGUAGES1 += Language("es", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Spanish"), DrawableIds.flagSpanish, Locale("es", "MX"))
            LANGUAGES1 += Language("ja", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Japanese"), DrawableIds.flagJapanese, Locale.JAPANESE)
            LANGUAGES1 += Language("it", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Italian"), DrawableIds.flagItalian, Locale.ITALIAN)
            LANGUAGES1 += Language("zh", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Chinese"), DrawableIds.flagChinese, Locale.CHINESE)
            LANGUAGES1 += Language("zh-tw", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "ChineseTraditional"), DrawableIds.flagChinese, Locale.CHINESE)
            LANGUAGES1 += Language("zh-cn", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "ChineseSimplified"), DrawableIds.flagChinese, Locale.CHINESE)
            LANGUAGES1 += Language("nl", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Dutch"), DrawableIds.flagDutch, Locale("nl", "NL"))
            LANGUAGES1 += Language("pt", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Portuguese"), DrawableIds.flagPortuguese, Locale("pt", "PT"))
            LANGUAGES1 += Language("ru", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Russian"), DrawableIds.flagRussian, Locale("ru", "RU"))
            LANGUAGES1 += Language("ko", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Korean"), DrawableIds.flagKorean, Locale.KOREAN)
            LANGUAGES1 += Language("sv", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Swedish"), DrawableIds.flagSwedish, Locale("sv", "SE"))
            LANGUAGES1 += Language("nb", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Norweigian"), DrawableIds.flagNorwegian, Locale("nb", "NO"))
            LANGUAGES1 += Language("ar", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Arabic"), DrawableIds.flagArabic, Locale("ar", "EG"))
            LANGUAGES1 += Language("pl", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Polish"), DrawableIds.flagPolish, Locale("pl", "PL"))
            LANGUAGES1 += Language("da", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Danish"), DrawableIds.flagDanish, Locale("da", "DK"))
            LANGUAGES1 += Language("tr", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Turkish"), DrawableIds.flagTurkish, Locale("tr", "TR"))
            LANGUAGES1 += Language("he", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Hebrew"), DrawableIds.flagHebrew, Locale("he", "IL"))
            LANGUAGES1 += Language("hi", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Hindi"), DrawableIds.flagHindi, Locale("hi", "IN"))
            LANGUAGES1 += Language("id", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Indonesian"), DrawableIds.flagIndonesian, Locale("id", "ID"))
            LANGUAGES1 += Language("vi", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Vietnamese"), DrawableIds.flagVietnamese, Locale("vi", "VN"))
            LANGUAGES1 += Language("ms", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Malaysian"), DrawableIds.flagMalaysian, Locale("ms", "MY"))
            LANGUAGES1 += Language("cs", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Czech"), DrawableIds.flagCzech, Locale("cs", "CZ"))
            LANGUAGES1 += Language("tl", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Tagalog"), DrawableIds.flagTagalog, Locale("tl", "PH"))
            LANGUAGES1 += Language("fi", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Finnish"), DrawableIds.flagFinnish, Locale("fi", "FI"))
            LANGUAGES1 += Language("hr", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Croatian"), DrawableIds.flagCroatian, Locale("hr", "HR"))
            LANGUAGES1 += Language("el", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Greek"), DrawableIds.flagGreek, Locale("el", "GR"))
            LANGUAGES1 += Language("th", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Thai"), DrawableIds.flagThai, Locale("th", "TH"))
            LANGUAGES1 += Language("ro", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Romanian"), DrawableIds.flagRomanian, Locale("ro", "RO"))
            LANGUAGES1 += Language("hu", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Hungarian"), DrawableIds.flagHungarian, Locale("hu", "HU"))
            LANGUAGES1 += Language("fa", TorteTor.getLocalizedString(TorteTor.getAppContext().applicationContext, "Persian"), DrawableIds.flagPersian, Locale("fa", "IR"))
            // Every slot was filled above, so requireNoNulls only turns the nullable array into
            // Array<Language>.
            LANGUAGES = LANGUAGES1.requireNoNulls()
            selectedLanguage = LANGUAGES[0]
            // Assigned before the saved preference is applied, so the default is always
            // LANGUAGES[0].
            defaultLanguage = selectedLanguage
            // The choice saved by onLanguageClicked is selected again on the next start.
            LANGUAGES.firstOrNull { it.code == TorteTor.getStringPref("languageCode", "") }?.let { selectedLanguage = it }
            systemLocales = Resources.getSystem().configuration.locales
        }

        // Selected language first, then free languages, then by name
        private fun compareLanguages(a: Language, b: Language): Int {
            if (selectedLanguage.code == a.code) {
                return -1
            } else if (selectedLanguage.code == b.code) {
                return 1
            }

            // For example, with "de" selected, "de" sorts before every other entry. If "fr" is
            // free and "ja" is not, "fr" comes before "ja" regardless of their names.
            if (a.isFree && !b.isFree) {
                return -1
            } else if (b.isFree && !a.isFree) {
                return 1
            }

            // Ties fall back to String.compareTo on the localized names. That comparison is
            // case-sensitive and goes by character code, not by locale collation.
            return a.name.compareTo(b.name)
        }

        /**
         * Returns the "LanguageCode" string from the text table localized for ctx.
         */
        fun localizeLanguageCode(ctx: Context): String {
            return TorteTor.getLocalizedString(ctx, "LanguageCode")
        }

        // The language sent to the server: the one picked in LanguageActivity, else the loaded text table's.
        fun getLanguage(ctx: Context): String {
            // An empty stored value means no choice was ever saved, so ifEmpty falls back to the
            // localized code.
            return TorteTor.getStringPref("languageCode", "").ifEmpty { localizeLanguageCode(ctx) }
        }
    }

    /**
     * Sets inflater and visibleLanguages at construction, before the list calls getCount or
     * getView.
     */
    init {
        inflater = LayoutInflater.from(context)

        val list = mutableListOf<Language>()
        for (item in LANGUAGES) {
            // Entries whose isVisible is false never appear in the list and cannot be tapped.
            if (item.isVisible) {
                list.add(item)
            }
        }

        // Sorts with compareLanguages, so the order depends on the value of selectedLanguage at
        // construction time.
        list.sortWith { a: Language, b: Language -> compareLanguages(a, b) }

        visibleLanguages = list.toTypedArray()
    }
}
