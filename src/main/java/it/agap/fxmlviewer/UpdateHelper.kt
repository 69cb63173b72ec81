/*
 * Checks whether a newer build is published by fetching a plain-text version string over HTTPS and
 * comparing it numerically with the installed versionName. runUpdateCheck drives the flow: an
 * optional random gate, then fetchSiteVersion, getAppVersion and isNewerVersion. Any failure, skip
 * or non-newer result collapses to null, so callers get a VersionInfo only when an update exists.
 * The request blocks, so callers run it on a background dispatcher.
 */
package it.agap.fxmlviewer

import android.content.Context
import android.content.Intent
import android.net.Uri

import java.net.URL

import javax.net.ssl.HttpsURLConnection

import kotlin.random.Random

private const val SITE_URL = "https://updates.example/versions/"

private const val APP_NAME = "fxmlviewer-droid"

private const val DOWNLOAD_URL = "https://updates.example/"

private const val TIMEOUT_MS = 3000

object UpdateHelper {

    fun runUpdateCheck(context: Context, force: Boolean = false): VersionInfo? {
        addlog("Controllo aggiornamenti in corso...")
        // Unless forced, the check proceeds on about one call in ten; a skipped check returns
        // null, exactly like "no update".
        if (!force && !chanceOneOfX(10)) return null
        // A null here means the request failed, which ends the check without comparing.
        val siteVersion = fetchSiteVersion("$SITE_URL$APP_NAME.latest") ?: return null
        addlog("UpdateCheck: versione sito = $siteVersion")
        val appVersion = getAppVersion(context)
        addlog("UpdateCheck: versione app = $appVersion")
        // Only a strictly newer site version yields a result; an equal or older one returns null.
        return if (isNewerVersion(siteVersion, appVersion)) {
            VersionInfo(siteVersion = siteVersion, isNewVersion = true)
        } else {
            addlog("Nessun aggiornamento disponibile (versione attuale aggiornata)")
            null
        }
    }

    fun getAppVersion(context: Context): String {
        return try {
            // versionName may be null; the "0.0.0" fallback makes any published version with a
            // nonzero part count as newer.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.0.0"
        } catch (_: Exception) {
            "0.0.0"
        }
    }

    fun openDownloadPage(context: Context) {
        addlog("Apertura pagina download...")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL)).apply {
            // Android requires NEW_TASK when starting an activity from a non-activity context,
            // such as the application context the ViewModel passes.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    private fun fetchSiteVersion(url: String): String? {
        return try {
            addlog("UpdateHelper: richiesta HTTPS a $url")
            (URL(url).openConnection() as HttpsURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                requestMethod = "GET"
                // With redirects disabled, a 3xx response fails the HTTP_OK check below and yields
                // null.
                instanceFollowRedirects = false
            }.run {
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    addlog("UpdateHelper: risposta HTTP $responseCode per $url")
                    // Non-local return: this exits fetchSiteVersion itself, not just the run
                    // block.
                    return null
                }
                inputStream.bufferedReader().use { it.readText() }.trim().also {
                    addlog("UpdateHelper: risposta OK, versione='$it'")
                }
            }
        } catch (e: Exception) {
            addlog("UpdateHelper: errore connessione: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    // Each dot-separated part keeps only its digits; parts without a number count as 0
    private fun parse(versionStr: String): List<Int> {
        // For example, "v1.2.3" gives [1, 2, 3] and "1..x" gives [1, 0, 0]; a digit run too large
        // for Int also becomes 0.
        return versionStr.split(".").map { part ->
            part.filter { it.isDigit() }.toIntOrNull() ?: 0
        }
    }

    // Compares major, minor and patch; missing parts count as 0
    private fun isNewerVersion(siteVersion: String, currentVersion: String): Boolean {
        val siteParts = parse(siteVersion)
        val currentParts = parse(currentVersion)
        for (i in 0 until 3) {
            val sitePart = siteParts.getOrElse(i) { 0 }
            val currentPart = currentParts.getOrElse(i) { 0 }
            if (sitePart > currentPart) return true
            if (sitePart < currentPart) return false
        }
        return false
    }

    private fun chanceOneOfX(x: Int): Boolean {
        // Returns true with probability 1/x; nextInt throws if x is not positive.
        return Random.nextInt(x) == 0
    }
}
