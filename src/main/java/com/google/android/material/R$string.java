/*
 * Integer identifiers for string resources: an expand action label, three checkbox state
 * descriptions and a pane title. Each is a non-final static read at run time.
 */
package com.google.android.material;

public abstract class R$string {
    public static int bottomsheet_action_expand_halfway = 2131689504;
    public static int mtrl_checkbox_state_description_checked = 2131689573;
    public static int mtrl_checkbox_state_description_indeterminate = 2131689574;
    public static int mtrl_checkbox_state_description_unchecked = 2131689575;
    public static int side_sheet_accessibility_pane_title = 2131689635;
}
