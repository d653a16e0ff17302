/*
 * Integer identifiers for six style resources. The fields are non-final statics, so each use reads
 * the field when it runs rather than a copied constant.
 */
package com.google.android.material;

public abstract class R$style {
    public static int Widget_AppCompat_AutoCompleteTextView = 2131755763;
    public static int Widget_Design_BottomSheet_Modal = 2131755830;
    public static int Widget_Material3_SideSheet = 2131755980;
    public static int Widget_MaterialComponents_Button = 2131756031;
    public static int Widget_MaterialComponents_CompoundButton_CheckBox = 2131756055;
    public static int Widget_MaterialComponents_CompoundButton_RadioButton = 2131756056;
}
