/*
 * Carries a newer version string found by the update check.
 */
package it.agap.fxmlviewer

data class VersionInfo(
    val siteVersion: String,
  val isNewVersion: Boolean
)
