/*
 * Robolectric tests that drive MainActivity end to end. They launch it with or without a VIEW
 * intent for an invoice copied into the cache, find the WebView by walking the view tree, and poll
 * the last HTML Robolectric recorded from loadDataWithBaseURL until the expected text appears.
 * Compose nodes are found by the text of the app's string resources. Some tests depend on state
 * kept across launches in the same test, such as saved preferences, and rely on stubs for WebView
 * printing and for the update site.
 */
package it.agap.fxmlviewer

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.os.Environment.getExternalStoragePublicDirectory
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.UpdateSite

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Empty rule: each test starts activities itself through ActivityScenario, and the rule finds
     * their compositions.
     */
    @get:Rule val rule = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)
    /**
     * Writes the bytes into the cache folder and returns a file Uri for them.
     */
    fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })
    /**
     * The invoice fixture is a test resource at the classpath root.
     */
    fun invoice() = file("invoice.xml", javaClass.getResourceAsStream("/invoice.xml")!!.readBytes())

    fun launch(uri: Uri? = null): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(app, MainActivity::class.java).apply { if (uri != null) setAction(Intent.ACTION_VIEW).setData(uri) })

    /**
     * Depth-first: the view itself if it is a WebView, else the first WebView found among its
     * children, recursively; null if none.
     */
    fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }

    /**
     * Reads the view tree on the activity's thread; throws if no WebView exists yet.
     */
    fun ActivityScenario<MainActivity>.webView(): WebView {
        var view: WebView? = null
        onActivity { view = it.window.decorView.webView() }
        return view!!
    }

    /**
     * Polls for up to 10 s until the last page loaded into the WebView contains every given text.
     */
    fun ActivityScenario<MainActivity>.waitShown(vararg texts: String) = rule.waitUntil(10_000) {
        val html = shadowOf(webView()).lastLoadDataWithBaseURL?.data ?: ""
        texts.all { html.contains(it) }
    }

    fun click(id: Int) = rule.onNodeWithText(text(id)).performClick()
    /**
     * Opens the drawer through the menu icon's content description, then clicks the entry with
     * that label.
     */
    fun drawer(label: String) {
        rule.onNodeWithContentDescription(text(R.string.menu_open_drawer)).performClick()
        rule.onNodeWithText(label).performClick()
    }
    /**
     * Matches substrings, so a text inside a longer dialog body also counts.
     */
    fun waitText(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun startShowsWelcomePage() {
        launch().waitShown(text(R.string.initial_title))
    }

    @Test fun viewIntentShowsInvoice() {
        // The second launch delivers the intent through onNewIntent to an activity that is already
        // running.
        launch(invoice()).waitShown("Rossi Srl", "122.00 EUR", "Consulenza")
        launch().onActivity { getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, invoice())) }
            .waitShown("Rossi Srl")
    }

    @Test fun fileThatIsNotXmlShowsError() {
        // Content that is not XML must end in the error page.
        launch(file("note.xml", "not xml".toByteArray())).waitShown(text(R.string.error_extract))
    }

    @Test fun everyStylesheetShowsHeaderAndItsSection() {
        val uri = invoice()
        // zip relies on the order of xslIds: fest is paired with Consulenza, feas with 22.00%, and
        // so on, each text expected only in its own stylesheet's section.
        xslIds.zip(listOf("Consulenza", "22.00%", "IT60X054", "IT01234567890", "Via Roma")).forEach { (id, own) ->
            val html = File(XML2HTML(app, uri, id)!!).readText()
            listOf("TD01 n. 7 del 2026-01-15", "Mario Bianchi", "122.00 EUR", own).forEach {
                assertTrue("$id: $it", html.contains(it))
            }
        }
    }

    @Test fun openButtonThenStylesheetChoice() {
        val scenario = launch()
        click(R.string.btn_open)
        scenario.onActivity {
            // Robolectric records the picker launch instead of running it, and the test answers it
            // with the invoice uri.
            val started = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.action)
            shadowOf(it).receiveResult(started, Activity.RESULT_OK, Intent().setData(invoice()))
        }
        scenario.waitShown("Rossi Srl", "Righe")
        // Choosing FEAS reruns the transform on the same uri.
        drawer("FEAS")
        scenario.waitShown("Rossi Srl", "Riepilogo IVA")
        // A fresh launch still shows the FEAS section, so the choice was saved.
        scenario.close()
        launch(invoice()).waitShown("Riepilogo IVA")
    }

    @Test fun saveNeedsAnInvoice() {
        launch()
        click(R.string.btn_save)
        // No activity may start when nothing is loaded.
        assertEquals(text(R.string.msg_load_file_first), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun saveWritesPdfAndOpensIt() {
        // Download lies in external storage, as on a phone
        ShadowEnvironment.setExternalStorageDirectory(getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        launch(invoice()).waitShown("Rossi Srl")
        click(R.string.btn_save)
        assertEquals(text(R.string.msg_pdf_saved), ShadowToast.getTextOfLatestToast())
        // The started intent wraps another in EXTRA_INTENT, whose data is the PDF's content Uri.
        val pdf = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!
        assertEquals("content", pdf.scheme)
        // Only checks that bytes were written, not their format.
        assertTrue(app.contentResolver.openInputStream(pdf)!!.readBytes().isNotEmpty())
    }

    @Test fun zoomTogglesTextZoom() {
        // The settings object is taken once and read again after each click.
        val settings = launch().webView().settings
        click(R.string.btn_zoom)
        assertEquals(150, settings.textZoom)
        click(R.string.btn_zoom)
        assertEquals(100, settings.textZoom)
    }

    @Test fun logListsEntriesAndClears() {
        launch(invoice()).waitShown("Rossi Srl")
        drawer(text(R.string.menu_show_log))
        waitText("Lettura file XML")
        click(R.string.btn_clear)
        waitText(text(R.string.dialog_log_empty))
    }

    @Test fun themeFlipsAndIsKept() {
        // Switching to dark in one launch must offer the light entry in the next, so the flag was
        // kept.
        launch().apply { drawer(text(R.string.menu_theme_dark)) }.close()
        launch()
        drawer(text(R.string.menu_theme_light))
    }

    @Test fun infoShowsVersion() {
        launch()
        drawer(text(R.string.menu_info))
        // Expects the version the test build reports to be 1.0.0.
        waitText(text(R.string.info_version, "1.0.0"))
    }

    @Test fun updateCheckAgainstTheSite() {
        // UpdateSite serves cache/site, so this file answers the path the update check requests.
        val latest = File(app.cacheDir, "site/versions/fxmlviewer-droid.latest").apply { parentFile!!.mkdirs() }
        val server = UpdateSite.start(File(app.cacheDir, "site"))
        try {
            launch()
            fun check(shown: String) {
                // Waits until the entry leaves the loading state before starting another check.
                waitText(text(R.string.menu_check_update))
                drawer(text(R.string.menu_check_update))
                waitText(shown)
            }
            latest.writeText("9.9.9\n")
            check(text(R.string.update_available_text, "9.9.9"))
            click(R.string.update_btn_update)
            // The Update button must open the download page.
            assertEquals(Uri.parse("https://updates.example/"), shadowOf(app).nextStartedActivity.data)
            // The same version as the app, without a trailing newline, counts as current.
            latest.writeText("1.0.0")
            check(text(R.string.update_current_text))
            click(R.string.btn_close)
            rule.onNodeWithText(text(R.string.update_current_text)).assertDoesNotExist()
            // A missing file, served as 404, must also end in the up-to-date notice.
            latest.delete()
            check(text(R.string.update_current_text))
        } finally {
            // Stops at once so port 443 is free for later tests.
            server.stop(0)
        }
    }
}
