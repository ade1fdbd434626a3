/*
 * Two app states: active or in the background.
 */
package com.talvetix.v2

enum class AppState { ACTIVE, BACKGROUND }
