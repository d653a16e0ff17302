/*
 * Integer resource identifiers for three checkbox button drawables, read at run time.
 */
package com.google.android.material;

public abstract class R$drawable {
    public static int mtrl_checkbox_button = 2131165372;
    public static int mtrl_checkbox_button_checked_unchecked = 2131165373;
    public static int mtrl_checkbox_button_icon = 2131165374;
}
