/*
 * Sets up the main screen. It builds the update view model through its factory, seeds the shown
 * HTML with the placeholder page, then composes the UI under the chosen theme. The XSL index and
 * dark-mode choice are read once from the "settings" preferences and held as Compose state, which
 * MainContent changes through callbacks. An update check runs on first composition. The intent
 * handler reruns whenever onNewIntent stores a new intent in observable state.
 */
package it.agap.fxmlviewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import it.agap.fxmlviewer.ui.theme.FXMLViewerTheme

class MainActivity : ComponentActivity() {
    private lateinit var updateViewModel: UpdateViewModel
    private var newIntent by mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before any WebView exists, so it comes before super.onCreate and setContent; it
        // makes WebViews draw the whole page, not only the visible part.
        WebView.enableSlowWholeDocumentDraw()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        val factory = UpdateViewModel.Factory(applicationContext)
        updateViewModel = ViewModelProvider(this, factory)[UpdateViewModel::class.java]
        
        currentHtmlContent = getInitialHtml(this)

        setContent {
            val scope = rememberCoroutineScope()
            val context = LocalContext.current

            LaunchedEffect(Unit) {
                updateViewModel.checkForUpdate(force = false)
            }
            
            val prefs = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
            var selectedXslIndex by remember { mutableStateOf(prefs.getInt("selected_xsl_index", 0)) }
            
            val isSystemInDark = isSystemInDarkTheme()
            // A stored choice wins; only when the key was never written does the system dark
            // setting decide.
            var isDarkTheme by remember { 
                mutableStateOf(
                    if (prefs.contains("dark_theme")) prefs.getBoolean("dark_theme", false) else isSystemInDark
                ) 
            }

            // Prefers the intent from onNewIntent; as the effect key, each new intent restarts the
            // handler with the index read at that moment.
            val intent = newIntent ?: intent
            LaunchedEffect(intent) {
                launchIntentHandler(this@MainActivity, context, scope, selectedXslIndex)
            }

            FXMLViewerTheme(darkTheme = isDarkTheme, dynamicColor = false) {
                MainContent(
                    activity = this,
                    prefs = prefs,
                    context = context,
                    scope = scope,
                    selectedXslIndex = selectedXslIndex,
                    onXslIndexChanged = { selectedXslIndex = it },
                    isDarkTheme = isDarkTheme,
                    onDarkThemeChanged = { isDarkTheme = it }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        newIntent = intent
    }

}
