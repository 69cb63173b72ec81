package it.agap.fxmlviewer

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()

    fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })
    fun invoice() = file("invoice.xml", javaClass.getResourceAsStream("/invoice.xml")!!.readBytes())

    fun launch(uri: Uri? = null): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(app, MainActivity::class.java).apply { if (uri != null) setAction(Intent.ACTION_VIEW).setData(uri) })

    fun View.webView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    fun ActivityScenario<MainActivity>.webView(): WebView {
        var view: WebView? = null
        onActivity { view = it.window.decorView.webView() }
        return view!!
    }

    fun ActivityScenario<MainActivity>.waitShown(vararg texts: String) = rule.waitUntil(10_000) {
        val html = shadowOf(webView()).lastLoadDataWithBaseURL?.data ?: ""
        texts.all { html.contains(it) }
    }

    @Test fun startShowsWelcomePage() {
        launch().waitShown(app.getString(R.string.initial_title))
    }

    @Test fun viewIntentShowsInvoice() {
        launch(invoice()).waitShown("Rossi Srl", "122.00 EUR", "Consulenza")
    }

    @Test fun fileThatIsNotXmlShowsError() {
        launch(file("note.xml", "not xml".toByteArray())).waitShown(app.getString(R.string.error_extract))
    }

    @Test fun everyStylesheetShowsHeaderAndItsSection() {
        val uri = invoice()
        xslIds.zip(listOf("Consulenza", "22.00%", "IT60X054", "IT01234567890", "Via Roma")).forEach { (id, own) ->
            val html = File(XML2HTML(app, uri, id)!!).readText()
            listOf("TD01 n. 7 del 2026-01-15", "Rossi Srl", "Mario Bianchi", "122.00 EUR", own).forEach {
                assertTrue("$id: $it", html.contains(it))
            }
        }
    }
}
