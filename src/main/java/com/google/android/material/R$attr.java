/*
 * Integer identifiers for theme attributes, one public static field per name, for other code to
 * look up. The fields are not final, so each reference reads the field at run time instead of
 * having a constant copied into the caller.
 */
package com.google.android.material;

public abstract class R$attr {
    /**
     * Values rise with the alphabetical order of the names, so no two fields share an identifier.
     */
    public static int autoCompleteTextViewStyle = 2130903098;
    public static int bottomSheetStyle = 2130903158;
    public static int checkboxStyle = 2130903201;
    public static int colorControlActivated = 2130903264;
    public static int colorError = 2130903267;
    public static int colorOnSurface = 2130903283;
    public static int colorPrimary = 2130903292;
    public static int colorPrimaryVariant = 2130903299;
    public static int colorSurface = 2130903305;
    public static int elevationOverlayAccentColor = 2130903427;
    public static int elevationOverlayColor = 2130903428;
    public static int elevationOverlayEnabled = 2130903429;
    public static int isMaterial3Theme = 2130903584;
    public static int isMaterialTheme = 2130903585;
    public static int materialButtonStyle = 2130903729;
    public static int materialThemeOverlay = 2130903765;
    public static int motionDurationLong2 = 2130903800;
    public static int motionDurationMedium4 = 2130903806;
    public static int motionEasingEmphasizedInterpolator = 2130903816;
    public static int radioButtonStyle = 2130903896;
    public static int state_error = 2130903980;
    public static int state_indeterminate = 2130903981;
    public static int textAppearanceLineHeightEnabled = 2130904066;
    public static int theme = 2130904093;
}
