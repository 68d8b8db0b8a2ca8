/*
 * Lists the three theme choices, which ThemeManager saves and reads back by name.
 */
package com.ralrelor.app.ui.theme

enum class ThemeMode { LIGHT, DARK, AUTO }
