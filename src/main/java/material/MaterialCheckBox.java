package material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.g_2;

import color.ThemeColors;

import overlay.ThemeOverlayWrapper;

import res.Attr;
import res.Style;
import res.Styleable;

import resource.ColorResources;

public class MaterialCheckBox extends g_2 {

 /**
  * Row order must match the colors filled in getMaterialThemeColorsTintList: 0 enabled+checked, 1
  * enabled+unchecked, 2 and 3 disabled. ColorStateList uses the first row that matches.
  */
 private static final int[][] stateSets = new int[][]{
     new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
     new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
     new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
     new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
 };

 private static final int defaultStyle = Style.defaultCheckBox;
 private ColorStateList materialTintList;
 private boolean useMaterialThemeColors;

 public MaterialCheckBox(Context context, AttributeSet attrs) {
   this(context, attrs, Attr.checkboxStyle);
 }

 public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
   // The context is wrapped before super, so the overlay is in place when the parent reads
   // attributes. Later reads use getContext(), which is the wrapped context.
   super(ThemeOverlayWrapper.wrap(context, attrs, defStyleAttr, defaultStyle), attrs, defStyleAttr);
   Context wrappedContext = getContext();
   TypedArray attributes = com.google.android.material.internal.k_2.h(wrappedContext, attrs, Styleable.checkBox, defStyleAttr, defaultStyle);
   if (attributes.hasValue(Styleable.checkBoxButtonTint)) {
     androidx.core.widget.g_2.c(this, ColorResources.getColorStateList(wrappedContext, attributes, Styleable.checkBoxButtonTint));
   }
   this.useMaterialThemeColors = attributes.getBoolean(Styleable.checkBoxUseMaterialThemeColors, false);
   // The TypedArray must not be touched after recycle, so all reads come first.
   attributes.recycle();
 }

 /**
  * The list is built once and cached, so theme colors read on the first call stay in use
  * afterwards.
  */
 private ColorStateList getMaterialThemeColorsTintList() {
   if (this.materialTintList == null) {
     int[][] states = stateSets;
     int[] colors = new int[states.length];
     int activatedColor = ThemeColors.getColor(this, Attr.colorActivated);
     int surfaceColor = ThemeColors.getColor(this, Attr.colorSurface);
     int onSurfaceColor = ThemeColors.getColor(this, Attr.colorOnSurface);
     // Each color is layered over surface: checked uses the activated color at weight 1.0,
     // unchecked uses onSurface at 0.54, and both disabled states use 0.38.
     colors[0] = ThemeColors.layer(surfaceColor, activatedColor, 1.0f);
     colors[1] = ThemeColors.layer(surfaceColor, onSurfaceColor, 0.54f);
     colors[2] = ThemeColors.layer(surfaceColor, onSurfaceColor, 0.38f);
     colors[3] = ThemeColors.layer(surfaceColor, onSurfaceColor, 0.38f);
     this.materialTintList = new ColorStateList(states, colors);
   }
   return this.materialTintList;
 }

 protected void onAttachedToWindow() {
   super.onAttachedToWindow();
   // The theme tint is applied only when the flag is set and g_2.b(this) returns null.
   if (this.useMaterialThemeColors && androidx.core.widget.g_2.b(this) == null) {
     setUseMaterialThemeColors(true);
   }
 }

 public void setUseMaterialThemeColors(boolean themeColors) {
   this.useMaterialThemeColors = themeColors;
   androidx.core.widget.g_2.c(this, themeColors ? getMaterialThemeColorsTintList() : null);
 }
}
