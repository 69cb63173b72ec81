package it.agap.fxmlviewer

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

val xslIds = intArrayOf(R.raw.fest, R.raw.feas, R.raw.feiw, R.raw.fepa, R.raw.feade)

var currentXmlUri: Uri? = null
var currentHtmlFile: File? = null
private val htmlState = mutableStateOf("")

/** The page the WebView shows; a page set here is no invoice, until showXml names its source. */
var currentHtmlContent: String
    get() = htmlState.value
    set(value) {
        htmlState.value = value
        currentXmlUri = null
        currentHtmlFile = null
    }

fun launchIntentHandler(activity: ComponentActivity, context: Context, scope: CoroutineScope, selectedXslIndex: Int) =
    handleIntent(activity.intent, context, scope, xslIds[selectedXslIndex], ::showXml)

fun showXml(context: Context, uri: Uri, scope: CoroutineScope, xslResId: Int) {
    currentHtmlContent = "<p>${context.getString(R.string.loading)}</p>"
    scope.launch {
        val file = withContext(Dispatchers.IO) { XML2HTML(context, uri, xslResId) }?.let(::File)
        currentHtmlContent = file?.readText()
            ?: "<h3>${context.getString(R.string.error_title)}</h3><p>${context.getString(R.string.error_extract)}</p>"
        currentXmlUri = uri
        currentHtmlFile = file
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainContent(
    activity: ComponentActivity,
    prefs: SharedPreferences,
    context: Context,
    scope: CoroutineScope,
    selectedXslIndex: Int,
    onXslIndexChanged: (Int) -> Unit,
    isDarkTheme: Boolean,
    onDarkThemeChanged: (Boolean) -> Unit
) {
    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.app_name)) }) }) { padding ->
        AndroidView(
            factory = { WebView(it) },
            update = { it.loadDataWithBaseURL(null, currentHtmlContent, "text/html", "UTF-8", null) },
            modifier = Modifier.padding(padding).fillMaxSize()
        )
    }
}
