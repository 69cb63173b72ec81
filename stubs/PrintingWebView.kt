// Stand-in for the WebView's renderer, which Robolectric lacks: a WebView shadow whose print adapter
// writes the page it was given into the descriptor.
package stubs

import android.os.*
import android.print.*
import android.webkit.WebView
import java.io.FileOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class PrintingWebView : ShadowWebView() {
    @Implementation
    fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal?,
                              callback: LayoutResultCallback, extras: Bundle?) =
            callback.onLayoutFinished(PrintDocumentInfo.Builder(name).setPageCount(1).build(), true)

        override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor, cancel: CancellationSignal?,
                             callback: WriteResultCallback) {
            // Writes the HTML source itself, where a real WebView's adapter writes rendered PDF
            // pages.
            FileOutputStream(destination.fileDescriptor).write(lastLoadDataWithBaseURL.data.toByteArray())
            callback.onWriteFinished(pages)
        }
    }
}
