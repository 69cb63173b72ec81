/*
 * Turns an XML invoice into an HTML page with one of five raw stylesheets, shows it in a WebView
 * and can print that page to a PDF. An intent or the document picker calls showXml, which runs
 * XML2HTML on the IO dispatcher, wraps the nullable path it returns in a File, reads its text and
 * publishes it through htmlState; MainContent's WebView reloads whenever that state changes.
 * currentXmlUri and currentHtmlFile are top-level state shared by savePdf and the stylesheet menu;
 * assigning currentHtmlContent clears them, so they must be set after it. The drawer saves the
 * stylesheet index and theme in SharedPreferences, and update checks come from UpdateViewModel's
 * flows.
 */
package it.agap.fxmlviewer

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.*
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Order matters: selectedXslIndex and the saved "selected_xsl_index" index into this array, and
 * the drawer labels each entry with its resource entry name in upper case, so an index outside
 * 0..4 throws.
 */
val xslIds = intArrayOf(R.raw.fest, R.raw.feas, R.raw.feiw, R.raw.fepa, R.raw.feade)

/**
 * Both are set only when showXml finishes; savePdf needs currentHtmlFile, and choosing a
 * stylesheet reruns showXml on currentXmlUri.
 */
var currentXmlUri: Uri? = null
var currentHtmlFile: File? = null
/**
 * Compose state: the AndroidView update block reads it through currentHtmlContent, so each new
 * page reloads the WebView.
 */
private val htmlState = mutableStateOf("")

// A page set here is no invoice until showXml names its source
var currentHtmlContent: String
    get() = htmlState.value
    set(value) {
        htmlState.value = value
        currentXmlUri = null
        currentHtmlFile = null
    }

/**
 * Hands the activity's current intent to handleIntent with the chosen stylesheet's resource id and
 * showXml as the callback.
 */
fun launchIntentHandler(activity: ComponentActivity, context: Context, scope: CoroutineScope, selectedXslIndex: Int) =
    handleIntent(activity.intent, context, scope, xslIds[selectedXslIndex], ::showXml)

/**
 * The launched coroutine is not cancelled or tracked, so a later call does not stop an earlier
 * one.
 */
fun showXml(context: Context, uri: Uri, scope: CoroutineScope, xslResId: Int) {
    // Showing the loading page first also clears the previous source and file, so Save refuses
    // while the transform runs.
    currentHtmlContent = "<p>${context.getString(R.string.loading)}</p>"
    scope.launch {
        // A null result leaves file null, which selects the error page below.
        val file = withContext(Dispatchers.IO) { XML2HTML(context, uri, xslResId) }?.let(::File)
        currentHtmlContent = file?.readText()
            ?: "<h3>${context.getString(R.string.error_title)}</h3><p>${context.getString(R.string.error_extract)}</p>"
        // Set after the content because its setter clears them; on failure the uri is still kept,
        // so picking another stylesheet retries, while currentHtmlFile stays null and Save
        // refuses.
        currentXmlUri = uri
        currentHtmlFile = file
    }
}

fun toast(context: Context, id: Int) = Toast.makeText(context, id, Toast.LENGTH_SHORT).show()

/**
 * Prints the WebView straight through its print adapter: onLayout first, onWrite from the layout
 * callback, and the PDF is opened only when writing succeeds.
 */
fun savePdf(context: Context, webView: WebView?) {
    val html = currentHtmlFile
    // The loading and error pages leave currentHtmlFile null, so this also stops a save before a
    // transform has succeeded.
    if (webView == null || html == null) {
        toast(context, R.string.msg_load_file_first)
        return
    }
    // The PDF sits next to the HTML file with the same base name: inv.html gives inv.pdf in the
    // same folder.
    val pdf = File(html.parentFile, html.nameWithoutExtension + ".pdf")
    // Shared by layout failure, write failure and thrown exceptions: one log line and one error
    // toast.
    val fail = { error: CharSequence? ->
        addlog("Errore PDF: $error")
        toast(context, R.string.msg_pdf_error)
    }
    try {
        val adapter = webView.createPrintDocumentAdapter(pdf.name)
        // A4 at 300 by 300 dpi with no margins; the two "pdf" strings are the resolution's id and
        // label.
        val attributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        // Called directly, not through the print framework, with null old attributes, cancel
        // signal and extras.
        adapter.onLayout(null, attributes, null, object : PrintCallbackHelper.LayoutResultCallbackProxy() {
            override fun onLayoutFinished(info: PrintDocumentInfo?, changed: Boolean) {
                // Mode "w" creates or truncates the file for writing; both write callbacks close
                // the descriptor.
                val fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.parseMode("w"))
                // Asks for all pages with a fresh signal that nothing ever cancels.
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), fd, CancellationSignal(), object : PrintCallbackHelper.WriteResultCallbackProxy() {
                    override fun onWriteFinished(pages: Array<out PageRange>?) {
                        fd.close()
                        toast(context, R.string.msg_pdf_saved)
                        // Runs only after the descriptor is closed, so the opened PDF is complete.
                        openPdf(context, pdf)
                    }

                    override fun onWriteFailed(error: CharSequence?) {
                        fd.close()
                        fail(error)
                    }
                })
            }

            // Layout failure never opens the file, so there is no descriptor to close.
            override fun onLayoutFailed(error: CharSequence?) = fail(error)
        }, null)
    } catch (e: Exception) {
        fail(e.message)
    }
}

/**
 * Dialog with scrollable text; title, button and other are string ids, the confirm button defaults
 * to closing, and the second button appears only when other is given.
 */
@Composable
private fun TextDialog(title: Int, text: String, onClose: () -> Unit, button: Int = R.string.btn_close,
                       onButton: () -> Unit = onClose, other: Int? = null, onOther: () -> Unit = onClose) =
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(title)) },
        text = { Text(text, Modifier.verticalScroll(rememberScrollState())) },
        confirmButton = { TextButton(onButton) { Text(stringResource(button)) } },
        dismissButton = other?.let { { TextButton(onOther) { Text(stringResource(it)) } } }
    )

/**
 * dialog holds the string id of the drawer entry whose dialog is open, or null when none is.
 */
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
    // Scoped to the activity, so the update state outlives recomposition and configuration
    // changes.
    val updates: UpdateViewModel = viewModel(activity, factory = UpdateViewModel.Factory(context.applicationContext))
    val updateInfo by updates.updateInfo.collectAsState()
    val noUpdateNotice by updates.noUpdateNotice.collectAsState()
    val checkInProgress by updates.checkInProgress.collectAsState()
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // Filled in by the AndroidView factory so Save and Zoom can reach the view; null until it is
    // created.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var dialog by remember { mutableStateOf<Int?>(null) }
    // A cancelled picker yields null and nothing loads.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { showXml(context, it, scope, xslIds[selectedXslIndex]) }
    }

    // Each entry starts closing the drawer in a coroutine and runs its action at once, without
    // waiting for the close.
    @Composable
    fun Entry(label: String, selected: Boolean = false, onClick: () -> Unit) = NavigationDrawerItem(
        label = { Text(label) }, selected = selected, onClick = { scope.launch { drawer.close() }; onClick() })

    @Composable
    fun Action(icon: Int, label: Int, onClick: () -> Unit) =
        Column(Modifier.clickable(onClick = onClick).padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Color.Unspecified keeps the drawable's own colours instead of tinting it.
            Icon(painterResource(icon), null, Modifier.size(24.dp), Color.Unspecified)
            Text(stringResource(label), style = MaterialTheme.typography.labelSmall)
        }

    ModalNavigationDrawer(drawerState = drawer, drawerContent = {
        ModalDrawerSheet {
            // R.raw.feas, for example, is labelled FEAS; the entry for the current index is drawn
            // selected.
            xslIds.forEachIndexed { index, id ->
                Entry(context.resources.getResourceEntryName(id).uppercase(), index == selectedXslIndex) {
                    prefs.edit().putInt("selected_xsl_index", index).apply()
                    onXslIndexChanged(index)
                    // Uses id rather than selectedXslIndex, which still holds the old index until
                    // the caller recomposes; does nothing before an invoice is loaded.
                    currentXmlUri?.let { showXml(context, it, scope, id) }
                }
            }
            HorizontalDivider()
            Entry(stringResource(R.string.menu_show_log)) { dialog = R.string.menu_show_log }
            // The label names the theme to switch to, and the saved flag is the negation of the
            // current one.
            Entry(stringResource(if (isDarkTheme) R.string.menu_theme_light else R.string.menu_theme_dark)) {
                prefs.edit().putBoolean("dark_theme", !isDarkTheme).apply()
                onDarkThemeChanged(!isDarkTheme)
            }
            Entry(stringResource(R.string.menu_info)) { dialog = R.string.menu_info }
            // While a check runs the entry reads the loading text and clicking it does nothing, so
            // checks from here never overlap.
            Entry(stringResource(if (checkInProgress) R.string.loading else R.string.menu_check_update)) {
                if (!checkInProgress) updates.checkForUpdate(force = true)
            }
        }
    }) {
        // The body is an AndroidView whose factory hands the WebView to webView and whose update
        // block calls loadDataWithBaseURL again each time currentHtmlContent changes.
        Scaffold(topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                navigationIcon = {
                    IconButton({ scope.launch { drawer.open() } }) {
                        Icon(Icons.Default.Menu, stringResource(R.string.menu_open_drawer))
                    }
                },
                actions = {
                    Action(R.drawable.documents, R.string.btn_open) { picker.launch(arrayOf("text/xml", "application/xml")) }
                    Action(R.drawable.download, R.string.btn_save) { savePdf(context, webView) }
                    Action(R.drawable.zoom, R.string.btn_zoom) {
                        // Flips between 100 and 150 percent; any other value goes back to 100.
                        webView?.settings?.apply { textZoom = if (textZoom == 100) 150 else 100 }
                    }
                }
            )
        }) { padding ->
            AndroidView(
                factory = { WebView(it).also { webView = it } },
                update = { it.loadDataWithBaseURL(null, currentHtmlContent, "text/html", "UTF-8", null) },
                modifier = Modifier.padding(padding).fillMaxSize()
            )
        }
    }

    // The dialogs below are drawn beside the drawer, so one can be open whatever the drawer shows.
    val close = { dialog = null }
    when (dialog) {
        R.string.menu_show_log -> {
            // Collected only while the log dialog shows; Clear empties the repository and the
            // dialog stays open with the empty-log text.
            val log by LogRepository.entries.collectAsState()
            TextDialog(R.string.dialog_log_title, log.joinToString("\n").ifEmpty { stringResource(R.string.dialog_log_empty) },
                close, other = R.string.btn_clear, onOther = LogRepository::clear)
        }
        R.string.menu_info -> TextDialog(R.string.header_info, listOf(
            stringResource(R.string.info_version, UpdateHelper.getAppVersion(context)),
            stringResource(R.string.info_copyright), stringResource(R.string.info_description)).joinToString("\n"), close)
    }
    // Shown whenever the view model publishes update info, independently of dialog; Update opens
    // the download page then dismisses, while Later and outside taps only dismiss.
    updateInfo?.let {
        TextDialog(R.string.update_available_title, stringResource(R.string.update_available_text, it.siteVersion),
            updates::dismissUpdateDialog, R.string.update_btn_update, {
                UpdateHelper.openDownloadPage(context)
                updates.dismissUpdateDialog()
            }, R.string.update_btn_later)
    }
    // Shown after a check that found nothing newer; Close dismisses it through the view model.
    if (noUpdateNotice) TextDialog(R.string.update_current_title, stringResource(R.string.update_current_text),
        updates::dismissNoUpdateNotice)
}
