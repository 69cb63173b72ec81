/*
 * Picks the Material 3 colour scheme: with dynamicColor on Android 12 (API S) or later, the
 * system's dynamic light or dark scheme; otherwise a default dark or light scheme with only
 * primary taken from colour resources, then wraps content in MaterialTheme.
 */
package it.agap.fxmlviewer.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import it.agap.fxmlviewer.R

@Composable
fun FXMLViewerTheme(darkTheme: Boolean, dynamicColor: Boolean, content: @Composable () -> Unit) {
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> LocalContext.current.let {
            if (darkTheme) dynamicDarkColorScheme(it) else dynamicLightColorScheme(it)
        }
        darkTheme -> darkColorScheme(primary = colorResource(R.color.purple_200))
        else -> lightColorScheme(primary = colorResource(R.color.purple_500))
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
