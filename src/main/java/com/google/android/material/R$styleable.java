/*
 * Pairs styleable attribute arrays with index constants. Each int[] lists attribute identifiers in
 * ascending order, and each Name_attr constant gives that attribute's position in the Name array,
 * so a value from a styled-attributes lookup is found by index. Reordering an array without
 * updating its constants would make reads land on the wrong attribute. The fields are non-final
 * statics, read at run time.
 */
package com.google.android.material;

public abstract class R$styleable {
    /**
     * 24 entries. Named indices cover 0–21 and 23, leaving slot 22 without a constant, although it
     * holds the same identifier that MaterialShape names shapeAppearanceOverlay. Slot 3's value
     * recurs under the name backgroundTint in MaterialButton and SideSheetBehavior_Layout.
     */
    public static int[] BottomSheetBehavior_Layout = {16843039, 16843040, 16843840, 2130903116, 2130903141, 2130903142, 2130903143, 2130903144, 2130903145, 2130903147, 2130903148, 2130903149, 2130903150, 2130903538, 2130903719, 2130903720, 2130903721, 2130903854, 2130903856, 2130903857, 2130903861, 2130903924, 2130903932, 2130903936};
    /**
     * Constants are listed by name, not by position. Here 2, 1 and 0 map android_elevation,
     * android_maxHeight and android_maxWidth to the first three slots.
     */
    public static int BottomSheetBehavior_Layout_android_elevation = 2;
    public static int BottomSheetBehavior_Layout_android_maxHeight = 1;
    public static int BottomSheetBehavior_Layout_android_maxWidth = 0;
    public static int BottomSheetBehavior_Layout_backgroundTint = 3;
    public static int BottomSheetBehavior_Layout_behavior_draggable = 4;
    public static int BottomSheetBehavior_Layout_behavior_expandedOffset = 5;
    public static int BottomSheetBehavior_Layout_behavior_fitToContents = 6;
    public static int BottomSheetBehavior_Layout_behavior_halfExpandedRatio = 7;
    public static int BottomSheetBehavior_Layout_behavior_hideable = 8;
    public static int BottomSheetBehavior_Layout_behavior_peekHeight = 9;
    public static int BottomSheetBehavior_Layout_behavior_saveFlags = 10;
    public static int BottomSheetBehavior_Layout_behavior_significantVelocityThreshold = 11;
    public static int BottomSheetBehavior_Layout_behavior_skipCollapsed = 12;
    public static int BottomSheetBehavior_Layout_gestureInsetBottomIgnored = 13;
    public static int BottomSheetBehavior_Layout_marginLeftSystemWindowInsets = 14;
    public static int BottomSheetBehavior_Layout_marginRightSystemWindowInsets = 15;
    public static int BottomSheetBehavior_Layout_marginTopSystemWindowInsets = 16;
    public static int BottomSheetBehavior_Layout_paddingBottomSystemWindowInsets = 17;
    public static int BottomSheetBehavior_Layout_paddingLeftSystemWindowInsets = 18;
    public static int BottomSheetBehavior_Layout_paddingRightSystemWindowInsets = 19;
    public static int BottomSheetBehavior_Layout_paddingTopSystemWindowInsets = 20;
    public static int BottomSheetBehavior_Layout_shapeAppearance = 21;
    /**
     * Index 23 is the last slot of the 24-entry array and skips the unnamed slot 22.
     */
    public static int BottomSheetBehavior_Layout_shouldRemoveExpandedCorners = 23;
    /**
     * One-entry array, so its only index is 0.
     */
    public static int[] Carousel = {2130903195};
    public static int Carousel_carousel_alignment = 0;
    /**
     * Slot 0 holds the same identifier as the single entry of
     * FloatingActionButton_Behavior_Layout, and both are named behavior_autoHide.
     */
    public static int[] ExtendedFloatingActionButton_Behavior_Layout = {2130903139, 2130903140};
    public static int ExtendedFloatingActionButton_Behavior_Layout_behavior_autoHide = 0;
    public static int ExtendedFloatingActionButton_Behavior_Layout_behavior_autoShrink = 1;
    public static int[] FloatingActionButton_Behavior_Layout = {2130903139};
    public static int FloatingActionButton_Behavior_Layout_behavior_autoHide = 0;
    /**
     * Seven entries, each with its own index constant from 0 to 6.
     */
    public static int[] MaterialAutoCompleteTextView = {16843296, 16843916, 2130903418, 2130903949, 2130903950, 2130903951, 2130903952};
    public static int MaterialAutoCompleteTextView_android_inputType = 0;
    public static int MaterialAutoCompleteTextView_android_popupElevation = 1;
    public static int MaterialAutoCompleteTextView_dropDownBackgroundTint = 2;
    public static int MaterialAutoCompleteTextView_simpleItemLayout = 3;
    public static int MaterialAutoCompleteTextView_simpleItemSelectedColor = 4;
    public static int MaterialAutoCompleteTextView_simpleItemSelectedRippleColor = 5;
    public static int MaterialAutoCompleteTextView_simpleItems = 6;
    /**
     * 22 entries. Slots 17 and 18 have no constants but hold MaterialShape's two identifiers, so
     * strokeColor and strokeWidth sit at 19 and 20. Slot 8, cornerRadius, holds the identifier
     * that ShapeAppearance skips between its index 4 and 5 values.
     */
    public static int[] MaterialButton = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903116, 2130903117, 2130903352, 2130903426, 2130903562, 2130903564, 2130903565, 2130903566, 2130903568, 2130903569, 2130903908, 2130903924, 2130903932, 2130903988, 2130903989, 2130904137};
    public static int MaterialButton_android_background = 0;
    /**
     * android_checkable is 5 even though it is listed after android_background; the listing
     * follows names, not slots.
     */
    public static int MaterialButton_android_checkable = 5;
    public static int MaterialButton_android_insetBottom = 4;
    public static int MaterialButton_android_insetLeft = 1;
    public static int MaterialButton_android_insetRight = 2;
    public static int MaterialButton_android_insetTop = 3;
    public static int MaterialButton_backgroundTint = 6;
    public static int MaterialButton_backgroundTintMode = 7;
    public static int MaterialButton_cornerRadius = 8;
    public static int MaterialButton_elevation = 9;
    public static int MaterialButton_icon = 10;
    public static int MaterialButton_iconGravity = 11;
    public static int MaterialButton_iconPadding = 12;
    public static int MaterialButton_iconSize = 13;
    public static int MaterialButton_iconTint = 14;
    public static int MaterialButton_iconTintMode = 15;
    public static int MaterialButton_rippleColor = 16;
    public static int MaterialButton_strokeColor = 19;
    public static int MaterialButton_strokeWidth = 20;
    public static int MaterialButton_toggleCheckedStateOnClick = 21;
    /**
     * 11 entries. Slot 5 has no constant but holds the identifier that MaterialRadioButton names
     * buttonTint, and slot 10 shares its value with MaterialRadioButton_useMaterialThemeColors.
     */
    public static int[] MaterialCheckBox = {16843015, 2130903176, 2130903178, 2130903180, 2130903181, 2130903185, 2130903196, 2130903211, 2130903443, 2130903450, 2130904175};
    public static int MaterialCheckBox_android_button = 0;
    public static int MaterialCheckBox_buttonCompat = 1;
    public static int MaterialCheckBox_buttonIcon = 2;
    public static int MaterialCheckBox_buttonIconTint = 3;
    public static int MaterialCheckBox_buttonIconTintMode = 4;
    public static int MaterialCheckBox_centerIfNoTextEnabled = 6;
    public static int MaterialCheckBox_checkedState = 7;
    public static int MaterialCheckBox_errorAccessibilityLabel = 8;
    public static int MaterialCheckBox_errorShown = 9;
    public static int MaterialCheckBox_useMaterialThemeColors = 10;
    public static int[] MaterialRadioButton = {2130903185, 2130904175};
    public static int MaterialRadioButton_buttonTint = 0;
    public static int MaterialRadioButton_useMaterialThemeColors = 1;
    public static int[] MaterialShape = {2130903924, 2130903932};
    public static int MaterialShape_shapeAppearance = 0;
    public static int MaterialShape_shapeAppearanceOverlay = 1;
    /**
     * Slot 0 has no constant. Slots 1 and 2 match MaterialTextView's android_lineHeight and
     * lineHeight value for value.
     */
    public static int[] MaterialTextAppearance = {16843958, 16844159, 2130903696};
    public static int MaterialTextAppearance_android_lineHeight = 1;
    public static int MaterialTextAppearance_lineHeight = 2;
    /**
     * Slot 0 is the same identifier as ThemeEnforcement index 0, and both are named
     * android_textAppearance.
     */
    public static int[] MaterialTextView = {16842804, 16844159, 2130903696};
    public static int MaterialTextView_android_lineHeight = 1;
    public static int MaterialTextView_android_textAppearance = 0;
    public static int MaterialTextView_lineHeight = 2;
    public static int RecyclerView_android_orientation = 0;
    public static int[] ScrollingViewBehavior_Layout = {2130903146};
    public static int ScrollingViewBehavior_Layout_behavior_overlapTop = 0;
    /**
     * Ten entries in two groups: the corner-family values at indices 0–4, then the corner-size
     * values at 5–9. Each group has the all-corners value first, then the four corners in name
     * order.
     */
    public static int[] ShapeAppearance = {2130903347, 2130903348, 2130903349, 2130903350, 2130903351, 2130903353, 2130903354, 2130903355, 2130903356, 2130903357};
    public static int ShapeAppearance_cornerFamily = 0;
    public static int ShapeAppearance_cornerFamilyBottomLeft = 1;
    public static int ShapeAppearance_cornerFamilyBottomRight = 2;
    public static int ShapeAppearance_cornerFamilyTopLeft = 3;
    public static int ShapeAppearance_cornerFamilyTopRight = 4;
    public static int ShapeAppearance_cornerSize = 5;
    public static int ShapeAppearance_cornerSizeBottomLeft = 6;
    public static int ShapeAppearance_cornerSizeBottomRight = 7;
    public static int ShapeAppearance_cornerSizeTopLeft = 8;
    public static int ShapeAppearance_cornerSizeTopRight = 9;
    /**
     * Eight entries, with no constants for slots 0, 1 and 7. Slots 0–4 hold the same values as
     * BottomSheetBehavior_Layout's 0–4, and slots 6 and 7 match MaterialShape's indices 0 and 1.
     */
    public static int[] SideSheetBehavior_Layout = {16843039, 16843040, 16843840, 2130903116, 2130903141, 2130903346, 2130903924, 2130903932};
    public static int SideSheetBehavior_Layout_android_elevation = 2;
    public static int SideSheetBehavior_Layout_backgroundTint = 3;
    public static int SideSheetBehavior_Layout_behavior_draggable = 4;
    public static int SideSheetBehavior_Layout_coplanarSiblingViewId = 5;
    public static int SideSheetBehavior_Layout_shapeAppearance = 6;
    /**
     * Three entries with one constant each: a text appearance at 0 and the two enforce flags at 1
     * and 2.
     */
    public static int[] ThemeEnforcement = {16842804, 2130903440, 2130903441};
    public static int ThemeEnforcement_android_textAppearance = 0;
    public static int ThemeEnforcement_enforceMaterialTheme = 1;
    public static int ThemeEnforcement_enforceTextAppearance = 2;
}
