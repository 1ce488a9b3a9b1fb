package games.my.mrgs.internal.utils

import android.graphics.Color

/**
 * The scrim drawn behind light system bar icons: the same translucent dark grey that
 * androidx.activity's SystemBarStyle uses by default.
 */
val DefaultDarkScrim: Int = Color.argb(0x80, 0x1b, 0x1b, 0x1b)
