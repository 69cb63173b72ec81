/*
 * Publishes update-check state to the UI as three StateFlows and runs UpdateHelper.runUpdateCheck
 * on the IO dispatcher inside viewModelScope. checkForUpdate raises the in-progress flag,
 * publishes the result, then clears the flag. It raises noUpdateNotice only for forced checks that
 * found nothing. The dismiss methods reset the dialog and the notice, and Factory supplies the
 * Context constructor argument.
 */
package it.agap.fxmlviewer

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateViewModel(private val appContext: Context) : ViewModel() {

    /**
     * Returns an UpdateViewModel whatever class is requested, so the cast is unchecked and only
     * correct for UpdateViewModel.
     */
    class Factory(private val appContext: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            UpdateViewModel(appContext) as T
    }

    /**
     * Non-null while a newer version awaits the user's response; null means nothing to show.
     */
    private val _updateInfo = MutableStateFlow<VersionInfo?>(null)
    val updateInfo: StateFlow<VersionInfo?> = _updateInfo

    private val _checkInProgress = MutableStateFlow(false)
    val checkInProgress: StateFlow<Boolean> = _checkInProgress

    private val _noUpdateNotice = MutableStateFlow(false)
    val noUpdateNotice: StateFlow<Boolean> = _noUpdateNotice

    fun checkForUpdate(force: Boolean = false) {
        viewModelScope.launch {
            _checkInProgress.value = true
            val info = withContext(Dispatchers.IO) {
                UpdateHelper.runUpdateCheck(appContext, force)
            }
            // Overwrites any earlier value, so a later check that returns null also clears a
            // pending dialog.
            _updateInfo.value = info
            // Unforced checks return null when randomly skipped, so the notice is limited to
            // forced checks, which always query the site.
            if (force && info == null) _noUpdateNotice.value = true
            _checkInProgress.value = false
        }
    }

    fun dismissUpdateDialog() {
        _updateInfo.value = null
    }

    fun dismissNoUpdateNotice() {
        _noUpdateNotice.value = false
    }
}
