/*
 * Check box that can tint its button with colours taken from the theme in place of a fixed tint.
 * The constructor applies any explicit buttonTint and reads the useMaterialThemeColors flag.
 * onAttachedToWindow applies the theme tint only when that flag is set and no tint is present yet.
 * The theme tint list is built once, then cached.
 */
package material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialCheckBox extends AppCompatCheckBox {

 /**
  * Order matters: a ColorStateList uses the first set that matches. A negative attribute means
  * that state must be absent, so the four entries cover enabled and checked, enabled and
  * unchecked, disabled and checked, and disabled and unchecked.
  */
 private static final int[][] stateSets = new int[][]{
     new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
     new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
     new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
     new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
 };

 private static final int defaultStyle = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
 private ColorStateList materialTintList;
 private boolean useMaterialThemeColors;

 public MaterialCheckBox(Context context, AttributeSet attrs) {
   this(context, attrs, R.attr.checkboxStyle);
 }

 public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
   // The context is wrapped with the default style's theme overlay, so getContext below returns
   // the wrapped context and attributes resolve against it.
   super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defaultStyle), attrs, defStyleAttr);
   Context wrappedContext = getContext();
   TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(wrappedContext, attrs, R.styleable.MaterialCheckBox, defStyleAttr, defaultStyle);
   // An explicit buttonTint is applied here, so onAttachedToWindow finds a non-null tint and
   // leaves it alone.
   if (attributes.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
     CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(wrappedContext, attributes, R.styleable.MaterialCheckBox_buttonTint));
   }
   this.useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
   attributes.recycle();
 }

 /**
  * Built lazily and cached in materialTintList; theme colours that change after the first call are
  * not picked up.
  */
 private ColorStateList getMaterialThemeColorsTintList() {
   if (this.materialTintList == null) {
     int[][] states = stateSets;
     int[] colors = new int[states.length];
     int activatedColor = MaterialColors.getColor(this, R.attr.colorControlActivated);
     int surfaceColor = MaterialColors.getColor(this, R.attr.colorSurface);
     int onSurfaceColor = MaterialColors.getColor(this, R.attr.colorOnSurface);
     // Each state colour blends a theme colour over colorSurface at the given alpha. Enabled and
     // checked uses colorControlActivated at full strength, enabled and unchecked uses
     // colorOnSurface at 0.54, and both disabled states use colorOnSurface at 0.38.
     colors[0] = MaterialColors.layer(surfaceColor, activatedColor, 1.0f);
     colors[1] = MaterialColors.layer(surfaceColor, onSurfaceColor, 0.54f);
     colors[2] = MaterialColors.layer(surfaceColor, onSurfaceColor, 0.38f);
     colors[3] = MaterialColors.layer(surfaceColor, onSurfaceColor, 0.38f);
     this.materialTintList = new ColorStateList(states, colors);
   }
   return this.materialTintList;
 }

 protected void onAttachedToWindow() {
   super.onAttachedToWindow();
   // The theme tint is applied only when the flag is set and getButtonTintList returns null.
   if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
     setUseMaterialThemeColors(true);
   }
 }

 /**
  * Passing false sets the tint to null, which also removes any tint applied earlier through
  * buttonTint.
  */
 public void setUseMaterialThemeColors(boolean themeColors) {
   this.useMaterialThemeColors = themeColors;
   CompoundButtonCompat.setButtonTintList(this, themeColors ? getMaterialThemeColorsTintList() : null);
 }
}
