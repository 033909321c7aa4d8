/*
 * Decides whether this app build may keep running by fetching a JSON document over HTTP and
 * comparing the current version name against the minimum and latest versions it names. checkStatus
 * does the network read off the main thread and passes the parsed object to evaluate, and any
 * failure along the way yields UpToDate. evaluate keeps a reminder counter in SharedPreferences
 * for each advertised latest version, so repeated calls while an update is pending count up and
 * eventually become Blocked. compareVersions supplies the dotted numeric ordering used by both
 * checks.
 */
package com.evsator.client

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object VersionGate {
    const val PROTOCOL_VERSION = 1

    const val MINIMUM_SUPPORTED_SERVER_PROTOCOL_VERSION = 1

    const val MAX_UPDATE_WARNINGS = 3

    private const val REMOTE_CHECK_URL =
        "https://config.example/evsator-version.json"

    private const val PREFS = "evsator"
    private const val KEY_LAST_SEEN_LATEST = "versionGate.lastSeenLatestVersion"
    private const val KEY_WARNING_COUNT = "versionGate.updateWarningCount"

    /**
     * UpdateAvailable carries the reminder text and an optional download link, and Blocked carries
     * the text explaining the refusal.
     */
    sealed class Status {
        object UpToDate : Status()
        data class UpdateAvailable(val message: String, val downloadUrl: String?) : Status()
        data class Blocked(val message: String) : Status()
    }

    suspend fun checkStatus(context: Context, currentVersionName: String): Status =
        withContext(Dispatchers.IO) {
            try {
                // -Devsator.versionUrl points the check at another server, such as the stand-in in stubs/.
                val connection = (URL(System.getProperty("evsator.versionUrl", REMOTE_CHECK_URL)).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                    requestMethod = "GET"
                }
                // An HTTP error status makes inputStream throw, which lands in the catch below.
                val json = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                connection.disconnect()
                evaluate(context, currentVersionName, JSONObject(json))
            } catch (e: Exception) {
                // Fail open: if the check can't be performed (offline, timeout, unreachable, malformed JSON),
                // treat the app as up to date.
                Status.UpToDate
            }
        }

    private fun evaluate(context: Context, currentVersionName: String, json: JSONObject): Status {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // getString throws when minVersionAndroid is absent, so such a document ends in UpToDate
        // through the catch in checkStatus.
        val minVersion = json.getString("minVersionAndroid")
        if (compareVersions(currentVersionName, minVersion) < 0) {
            val message = json.optString("message")
                .ifBlank { "This version of EvsaTor is no longer supported. Please update from Google Play." }
            return Status.Blocked(message)
        }

        // With no latest version given, latest equals the minimum, so any version that passed the
        // minimum check counts as up to date.
        val latestVersion = json.optString("latestVersionAndroid").ifBlank { minVersion }
        if (compareVersions(currentVersionName, latestVersion) >= 0) {
            // Reaching the latest version clears the reminder state, so a later release starts
            // counting from zero.
            prefs.edit().remove(KEY_LAST_SEEN_LATEST).remove(KEY_WARNING_COUNT).apply()
            return Status.UpToDate
        }

        val previouslySeenLatest = prefs.getString(KEY_LAST_SEEN_LATEST, null)
        // The stored count carries over only while the advertised latest version is unchanged, and
        // a newer release restarts it at 0.
        val reminderCount = if (previouslySeenLatest == latestVersion) {
            prefs.getInt(KEY_WARNING_COUNT, 0)
        } else {
            0
        }
        val updateMessage = json.optString("updateMessage")
            .ifBlank { "A new version of EvsaTor is available." }

        // Example: the first three calls store counts 1, 2 and 3 and return UpdateAvailable, and
        // the fourth reads 3 and returns Blocked.
        if (reminderCount >= MAX_UPDATE_WARNINGS) {
            val message = json.optString("message")
                .ifBlank { "$updateMessage You've been reminded 3 times - please update to keep using EvsaTor." }
            return Status.Blocked(message)
        }

        prefs.edit()
            .putString(KEY_LAST_SEEN_LATEST, latestVersion)
            .putInt(KEY_WARNING_COUNT, reminderCount + 1)
            .apply()

        return Status.UpdateAvailable(
            message = updateMessage,
            downloadUrl = json.optString("downloadUrlAndroid").ifBlank { null }
        )
    }

    /**
     * Example: "1.10" against "1.9" gives 1, "1.2" equals "1.2.0" because missing parts count as
     * 0, and a non-numeric part such as "3-beta" also counts as 0.
     */
    private fun compareVersions(a: String, b: String): Int {
        val aParts = a.split(".").map { it.toIntOrNull() ?: 0 }
        val bParts = b.split(".").map { it.toIntOrNull() ?: 0 }
        val length = maxOf(aParts.size, bParts.size)
        for (i in 0 until length) {
            val aVal = aParts.getOrElse(i) { 0 }
            val bVal = bParts.getOrElse(i) { 0 }
            if (aVal != bVal) return aVal.compareTo(bVal)
        }
        return 0
    }
}
