/*
 * Integer view identifiers for the checked, indeterminate and unchecked entries.
 */
package com.google.android.material;

public abstract class R$id {
    public static int checked = 2131230818;
    public static int indeterminate = 2131230915;
    public static int unchecked = 2131231156;
}
