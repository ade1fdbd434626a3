/*
 * Holds one what's-new notice with bullets and optional version and build requirements.
 */
package com.talvetix.v2

data class WhatsNew(
    val id: Int,
    val enabled: Boolean,
    val title: String,
    val bullets: List<String>,
    val requiredVersion: String?,
    val requiredBuild: Int?
)
