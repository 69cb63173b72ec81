/*
 * Helpers shared by the activity: logging to both Logcat and LogRepository, a placeholder page,
 * XML-to-HTML conversion through a bundled XSL stylesheet, opening a PDF in another app, and
 * routing view intents. XML2HTML writes a timestamped file and returns its path, or null on any
 * failure, so callers test for null rather than catch exceptions.
 */
package it.agap.fxmlviewer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import javax.xml.XMLConstants
import javax.xml.transform.TransformerFactory
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.stream.StreamSource
import kotlinx.coroutines.CoroutineScope

fun addlog(testo: String) {
    Log.d("FXMLViewer", testo)
    LogRepository.add(testo)
}

fun getInitialHtml(context: Context): String {
    val title = context.getString(R.string.initial_title)
    val desc = context.getString(R.string.initial_desc)
    val instruction = context.getString(R.string.initial_instruction)
    // String resources are inserted unescaped, so any markup in them renders as HTML.
    return """
        <html>
        <body style='font-family: sans-serif; padding: 16px;'>
            <h3>$title</h3>
            <p>$desc</p>
            <p>$instruction</p>
        </body>
        </html>
    """.trimIndent()
}

fun XML2HTML(context: Context, xmlUri: Uri, xslResId: Int): String? {
    var inputStream: InputStream? = null
    var xslInputStream: InputStream? = null
    try {
        addlog("Lettura file XML: $xmlUri")
        // Returning here still runs the finally block, which closes whatever was opened.
        inputStream = context.contentResolver.openInputStream(xmlUri) ?: run {
            addlog("Errore: impossibile aprire lo stream del file XML.")
            return null
        }

        addlog("Avvio trasformazione XSL (ID: $xslResId)...")
        xslInputStream = context.resources.openRawResource(xslResId)
        val factory = TransformerFactory.newInstance()
        // Enables the JAXP secure-processing feature before the stylesheet is compiled, so it
        // applies to this transformer.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
        val transformer = factory.newTransformer(StreamSource(xslInputStream))

        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val xmlDownloadDir = File(downloadDir, "xml")
        
        // If the public Downloads/xml folder can't be created, output goes to cacheDir/xml_temp;
        // an existing folder skips this branch.
        if (!xmlDownloadDir.exists()) {
            if (!xmlDownloadDir.mkdirs()) {
                addlog("Impossibile creare cartella xml, uso cartella cache come fallback.")
                val fallbackDir = File(context.cacheDir, "xml_temp")
                if (!fallbackDir.exists()) fallbackDir.mkdirs()
                // The millisecond timestamp gives each conversion its own file name, so repeated
                // runs don't overwrite each other.
                val fallbackFile = File(fallbackDir, "transformed_${System.currentTimeMillis()}.html")
                transformer.transform(
                    StreamSource(inputStream),
                    StreamResult(fallbackFile)
                )
                // Only a non-empty file counts as success; otherwise null is returned.
                if (fallbackFile.exists() && fallbackFile.length() > 0) {
                    addlog("HTML salvato (fallback): ${fallbackFile.absolutePath} (${fallbackFile.length()} bytes)")
                    return fallbackFile.absolutePath
                }
                return null
            }
        }

        val outputFile = File(xmlDownloadDir, "transformed_${System.currentTimeMillis()}.html")
        addlog("Salvataggio HTML in: ${outputFile.absolutePath}")
        
        transformer.transform(
            StreamSource(inputStream),
            StreamResult(outputFile)
        )

        if (outputFile.exists() && outputFile.length() > 0) {
            addlog("Trasformazione completata: ${outputFile.absolutePath} (${outputFile.length()} bytes)")
            return outputFile.absolutePath
        } else {
            addlog("Trasformazione completata ma il file è vuoto.")
        }
    } catch (e: Exception) {
        // Parse, stylesheet or I/O failures all end here, are logged, and lead to the null return.
        addlog("Eccezione in XML2HTML: ${e.message}")
    } finally {
        // runCatching stops a failing close from throwing out of finally.
        inputStream?.runCatching { close() }
        xslInputStream?.runCatching { close() }
    }
    return null
}

fun openPdf(context: Context, file: File) {
    try {
        addlog("Apertura PDF: ${file.absolutePath}")
        // The authority is the package name plus ".fileprovider"; if the file or authority isn't
        // matched, this throws and the catch shows a toast.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            // The read grant lets the chosen app open the content URI; NEW_TASK allows starting
            // from a non-activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.chooser_open_pdf)))
    } catch (e: Exception) {
        addlog("Errore durante l'apertura del PDF: ${e.message}")
        Toast.makeText(context, context.getString(R.string.msg_no_pdf_app), Toast.LENGTH_SHORT).show()
    }
}

fun handleIntent(
    intent: Intent?,
    context: Context,
    scope: CoroutineScope,
    xslResId: Int,
    onShowXml: (Context, Uri, CoroutineScope, Int) -> Unit
) {
    // Only ACTION_VIEW with non-null data is forwarded; any other intent, null included, is
    // ignored.
    if (intent?.action == Intent.ACTION_VIEW) {
        val uri = intent.data
        if (uri != null) {
            addlog("Ricevuto Intent ACTION_VIEW con URI: $uri")
            onShowXml(context, uri, scope, xslResId)
        }
    }
}
