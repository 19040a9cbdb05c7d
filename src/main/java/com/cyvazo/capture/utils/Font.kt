/*
 * Each constant loads its typeface on its first apply and reuses it afterwards; a null textView
 * still triggers that load.
 */
package com.cyvazo.capture.utils

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView

/** The app's Lato faces, loaded once from assets/fonts. */
enum class Font(private val assetPath: String) {
    Lato_Regular("fonts/Lato-Regular.ttf"),
    Lato_Light("fonts/Lato-Light.ttf"),
    Lato_Medium("fonts/Lato-Medium.ttf");

    private var typeface: Typeface? = null

    fun apply(context: Context, textView: TextView?) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.assets, assetPath)
        }
        textView?.typeface = typeface
    }
}
