package com.tortetor.utils

import android.net.Uri

/**
 * Recognises YouTube links and reads the video id out of them (watch, youtu.be, shorts, embed and
 * live URLs).
 */
object LinkUtils {
    private val hosts = setOf("youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com", "youtu.be", "www.youtu.be")

    @JvmStatic
    fun isYouTube(url: String?): Boolean = videoId(url) != ""

    /** The video id of a YouTube link, or "" when the link has none. */
    @JvmStatic
    fun videoId(url: String?): String {
        if (url == null) return ""
        val uri = try { Uri.parse(url.trim()) } catch (e: Exception) { return "" }
        val host = uri.host?.lowercase() ?: return ""
        if (host !in hosts) return ""
        val segments = uri.pathSegments
        val id = when {
            host.endsWith("youtu.be") -> segments.firstOrNull()
            segments.size >= 2 && segments[0] in setOf("shorts", "embed", "live", "v") -> segments[1]
            else -> uri.getQueryParameter("v")
        }
        return id?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{6,}")) } ?: ""
    }
}
