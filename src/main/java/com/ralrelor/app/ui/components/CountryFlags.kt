package com.ralrelor.app.ui.components

import com.weldara.countrypicker.R

/**
 * The flag drawable for a two-letter country code ("US" or "us"); an unknown code gives the `xx` flag.
 */
fun getCountryFlagDrawable(countryCode: String): Int =
    runCatching { R.drawable::class.java.getField(countryCode.lowercase()).getInt(null) }
        .getOrDefault(R.drawable.xx)
