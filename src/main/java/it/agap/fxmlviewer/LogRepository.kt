/*
 * Keeps an in-memory, observable log of timestamped text lines, which collectors of entries see
 * change on each add or clear.
 */
package it.agap.fxmlviewer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object LogRepository {
    private const val MAX_ENTRIES = 200
    private val _entries = MutableStateFlow<List<String>>(emptyList())
    val entries: StateFlow<List<String>> = _entries

    fun add(text: String) {
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        // Appends then trims, so once there are 200 entries each add drops the oldest.
        _entries.value = (_entries.value + "[$timestamp] $text").takeLast(MAX_ENTRIES)
    }

    fun clear() {
        _entries.value = emptyList()
    }
}
