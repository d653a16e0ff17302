/*
 * Integer resource identifiers for two dimension values, read by other code.
 */
package com.google.android.material;

public abstract class R$dimen {
    public static int mtrl_exposed_dropdown_menu_popup_elevation = 2131100323;
    public static int mtrl_min_touch_target_size = 2131100354;
}
