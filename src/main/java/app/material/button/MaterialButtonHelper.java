/*
 * Builds and maintains a MaterialButton's background from its styled attributes.
 * loadFromAttributes reads insets, corners, stroke, tints and ripple color.
 * createBackgroundDrawable then stacks a stroke-only secondary shape beneath the filled main shape
 * inside an inset, wrapped in a ripple whose mask shares the shape. layerDrawable is kept as the
 * root so that findShapeDrawable and getStrokeDrawable can recover the layers, and most setters
 * store their value and then push it into those layers. Before loadFromAttributes the lookups
 * return null, so setters only store values or do nothing.
 */
package app.material.button;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;

import color.MaterialColors;

import internal.ViewUtils;

import resource.ids.AttrIds;
import resource.ids.StyleableIds;

import resources.MaterialResources;

import ripple.RippleDrawableCompat;
import ripple.RippleUtils;

import shape.MaterialShapeDrawable;
import shape.ShapeAppearanceModel;
import shape.Shapeable;

public class MaterialButtonHelper {
    /**
     * Always true through the static block, which selects the platform RippleDrawable layout in
     * createBackgroundDrawable, findShapeDrawable and setRippleColor.
     */
    public static final boolean rippleSupported;
    public int cornerRadius;
    public PorterDuff.Mode backgroundTintMode;
    public ColorStateList backgroundTintList;
    public final MaterialButton button;
    /**
     * Root of the background that createBackgroundDrawable builds. With ripple support it is a
     * RippleDrawable whose content is the inset layer pair; otherwise it is a three-layer stack
     * that is itself wrapped in an inset. It is null until then.
     */
    public LayerDrawable layerDrawable;
    /**
     * Shape-matched mask that limits the ripple to the button's outline.
     */
    public Drawable maskDrawable;
    public ShapeAppearanceModel shapeAppearanceModel;
    public ColorStateList strokeColor;
    public int strokeWidth;
    public ColorStateList rippleColor;
    /**
     * Affects only the stroke color of the secondary layer.
     */
    public boolean checked = false;
    public boolean backgroundTintApplied = false;
    public int insetLeft, insetRight, insetTop, insetBottom;
    public boolean checkable;
    /**
     * Tells an explicit corner radius apart from the default 0, so the first setCornerRadius call
     * applies even when it equals the stored value.
     */
    public boolean cornerRadiusSet = false;


    static {
        rippleSupported = true;
    }

    public MaterialButtonHelper(MaterialButton button, ShapeAppearanceModel shapeAppearanceModel) {
        this.button = button;
        this.shapeAppearanceModel = shapeAppearanceModel;
    }

    /**
     * Keeps the main shape, the secondary shape and the last layer, the ripple mask, on one model,
     * so fill, stroke and ripple clip share the same corners.
     */
    public final void applyShapeAppearance(ShapeAppearanceModel shapeAppearanceModel) {
        if (getMaterialShape() != null) {
            getMaterialShape().setShapeAppearanceModel(shapeAppearanceModel);
        }
        if (getMaterialShapeOther() != null) {
            getMaterialShapeOther().setShapeAppearanceModel(shapeAppearanceModel);
        }
        if (getStrokeDrawable() != null) {
            getStrokeDrawable().setShapeAppearanceModel(shapeAppearanceModel);
        }
    }

    /**
     * The secondary shape's stroke uses colorSurface only while checked. Unchecked it gets a fully
     * transparent stroke. It is only updated when the main shape exists.
     */
    public final void updateStroke() {
        MaterialShapeDrawable materialShape = getMaterialShape();
        MaterialShapeDrawable materialShapeOther = getMaterialShapeOther();
        if (materialShape != null) {
            materialShape.setStroke(this.strokeWidth, this.strokeColor);
            if (materialShapeOther != null) {
                materialShapeOther.setStroke(this.strokeWidth, this.checked ? MaterialColors.getColor(this.button, AttrIds.colorSurface) : Color.TRANSPARENT);
            }
        }
    }


    /**
     * Shrinks the drawing area by the four attribute insets; for example, an insetTop of 6 leaves
     * a 6 px band above the drawn shape.
     */
    public final InsetDrawable insetBackground(Drawable drawable) {
        return new InsetDrawable(drawable, this.insetLeft, this.insetTop, this.insetRight, this.insetBottom);
    }

    /**
     * Both shapes and the mask take the current shapeAppearanceModel, so any corner radius must be
     * applied before this runs.
     */
    public final Drawable createBackgroundDrawable() {
        MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable(this.shapeAppearanceModel);
        materialShapeDrawable.initializeElevationOverlay(this.button.getContext());
        // The fill tint goes on the main shape only, and the tint mode is applied only when it is
        // not null.
        DrawableCompat.setTintList(materialShapeDrawable, this.backgroundTintList);
        PorterDuff.Mode mode = this.backgroundTintMode;
        if (mode != null) {
            DrawableCompat.setTintMode(materialShapeDrawable, mode);
        }
        materialShapeDrawable.setStroke(this.strokeWidth, this.strokeColor);
        MaterialShapeDrawable secondaryShapeDrawable = new MaterialShapeDrawable(this.shapeAppearanceModel);
        // A transparent tint empties this layer's fill, so only its stroke can show.
        secondaryShapeDrawable.setTint(Color.TRANSPARENT);
        secondaryShapeDrawable.setStroke(this.strokeWidth, this.checked ? MaterialColors.getColor(this.button, AttrIds.colorSurface) : Color.TRANSPARENT);
        if (rippleSupported) {
            this.maskDrawable = new MaterialShapeDrawable(this.shapeAppearanceModel);
            // The ripple only uses the mask's opaque area for clipping, so any opaque color would
            // work.
            DrawableCompat.setTint(this.maskDrawable, Color.WHITE);
            ColorStateList sanitizedRippleColor = RippleUtils.sanitizeRippleDrawableColor(this.rippleColor);
            // The layer order puts the secondary shape first, so it draws below the main shape;
            // findShapeDrawable relies on these indexes 0 and 1.
            InsetDrawable insetDrawable = insetBackground(new LayerDrawable(new Drawable[]{secondaryShapeDrawable, materialShapeDrawable}));
            this.layerDrawable = new RippleDrawable(sanitizedRippleColor, insetDrawable, this.maskDrawable);
            return this.layerDrawable;
        }
        // Without platform ripple, the compat ripple becomes a third layer on top and the whole
        // stack is inset.
        this.maskDrawable = new RippleDrawableCompat(this.shapeAppearanceModel);
        DrawableCompat.setTintList(this.maskDrawable, RippleUtils.sanitizeRippleDrawableColor(this.rippleColor));
        this.layerDrawable = new LayerDrawable(new Drawable[]{secondaryShapeDrawable, materialShapeDrawable, this.maskDrawable});
        return insetBackground(this.layerDrawable);
    }

    public int getCornerRadius() {
        return this.cornerRadius;
    }

    /**
     * Despite its name, this returns the last layer, which createBackgroundDrawable fills with the
     * ripple mask. That is index 1 of the two-layer ripple (content, mask) or index 2 of the
     * compat stack.
     */
    public Shapeable getStrokeDrawable() {
        LayerDrawable layerDrawable = this.layerDrawable;
        if (layerDrawable != null && layerDrawable.getNumberOfLayers() > 1) {
            return this.layerDrawable.getNumberOfLayers() > 2 ? (Shapeable) this.layerDrawable.getDrawable(2) : (Shapeable) this.layerDrawable.getDrawable(1);
        }
        return null;
    }

    public MaterialShapeDrawable getMaterialShape() {
        return findShapeDrawable(false);
    }

    /**
     * Returns null before the background exists. secondary true picks index 0, and false picks
     * index 1, the main filled shape.
     */
    public final MaterialShapeDrawable findShapeDrawable(boolean secondary) {
        LayerDrawable layerDrawable = this.layerDrawable;
        if (layerDrawable == null || layerDrawable.getNumberOfLayers() <= 0) {
            return null;
        }
        // With ripple support the shape layers sit inside the inset drawable at layer 0
        return rippleSupported ? (MaterialShapeDrawable) ((LayerDrawable) ((InsetDrawable) this.layerDrawable.getDrawable(0)).getDrawable()).getDrawable(!secondary ? 1 : 0) : (MaterialShapeDrawable) this.layerDrawable.getDrawable(!secondary ? 1 : 0);
    }

    public ColorStateList getRippleColor() {
        return this.rippleColor;
    }

    public ShapeAppearanceModel getShapeAppearanceModel() {
        return this.shapeAppearanceModel;
    }

    public ColorStateList getStrokeColor() {
        return this.strokeColor;
    }

    public int getStrokeWidth() {
        return this.strokeWidth;
    }

    public ColorStateList getBackgroundTintList() {
        return this.backgroundTintList;
    }

    public PorterDuff.Mode getBackgroundTintMode() {
        return this.backgroundTintMode;
    }

    public final MaterialShapeDrawable getMaterialShapeOther() {
        return findShapeDrawable(true);
    }

    public boolean isBackgroundTintApplied() {
        return this.backgroundTintApplied;
    }

    public boolean isCheckable() {
        return this.checkable;
    }

    public void loadFromAttributes(TypedArray typedArray) {
        this.insetLeft = typedArray.getDimensionPixelOffset(StyleableIds.MaterialButton_android_insetLeft, 0);
        this.insetRight = typedArray.getDimensionPixelOffset(StyleableIds.MaterialButton_android_insetRight, 0);
        this.insetTop = typedArray.getDimensionPixelOffset(StyleableIds.MaterialButton_android_insetTop, 0);
        this.insetBottom = typedArray.getDimensionPixelOffset(StyleableIds.MaterialButton_android_insetBottom, 0);
        if (typedArray.hasValue(StyleableIds.MaterialButton_cornerRadius)) {
            // The -1 default is never used, because hasValue was checked first. The radius is
            // folded into the shape model before the background is built.
            this.cornerRadius = typedArray.getDimensionPixelSize(StyleableIds.MaterialButton_cornerRadius, -1);
            setShapeAppearanceModel(this.shapeAppearanceModel.withCornerSize(this.cornerRadius));
            this.cornerRadiusSet = true;
        }
        this.strokeWidth = typedArray.getDimensionPixelSize(StyleableIds.MaterialButton_strokeWidth, 0);
        // An absent attribute gives -1, which is passed together with SRC_IN as the fallback mode.
        this.backgroundTintMode = ViewUtils.parseTintMode(typedArray.getInt(StyleableIds.MaterialButton_backgroundTintMode, -1), PorterDuff.Mode.SRC_IN);
        this.backgroundTintList = MaterialResources.getColorStateList(this.button.getContext(), typedArray, StyleableIds.MaterialButton_backgroundTint);
        this.strokeColor = MaterialResources.getColorStateList(this.button.getContext(), typedArray, StyleableIds.MaterialButton_strokeColor);
        this.rippleColor = MaterialResources.getColorStateList(this.button.getContext(), typedArray, StyleableIds.MaterialButton_rippleColor);
        this.checkable = typedArray.getBoolean(StyleableIds.MaterialButton_android_checkable, false);
        int elevation = typedArray.getDimensionPixelSize(StyleableIds.MaterialButton_elevation, 0);
        // Padding is captured before the background is set, because a background with its own
        // padding can replace the view's. It is then set back with the insets added; for example,
        // paddingTop 10 and insetTop 6 give 16.
        int paddingStart = ViewCompat.getPaddingStart(this.button);
        int paddingTop = this.button.getPaddingTop();
        int paddingEnd = ViewCompat.getPaddingEnd(this.button);
        int paddingBottom = this.button.getPaddingBottom();
        this.button.setInternalBackground(createBackgroundDrawable());
        // Elevation is applied only after the background exists, because getMaterialShape returns
        // null before that.
        MaterialShapeDrawable materialShape = getMaterialShape();
        if (materialShape != null) {
            materialShape.setElevation(elevation);
        }
        ViewCompat.setPaddingRelative(this.button, paddingStart + this.insetLeft, paddingTop + this.insetTop, paddingEnd + this.insetRight, paddingBottom + this.insetBottom);
    }

    /**
     * Gives the main shape a single tint color, replacing its tint list until
     * setBackgroundTintList is called with a different list.
     */
    public void setBackgroundColor(int color) {
        if (getMaterialShape() != null) {
            getMaterialShape().setTint(color);
        }
    }

    /**
     * Marks the tint as applied and passes the stored tint list and mode to the button's support
     * tint setters.
     */
    public void applyBackgroundTint() {
        this.backgroundTintApplied = true;
        this.button.setSupportBackgroundTintList(this.backgroundTintList);
        this.button.setSupportBackgroundTintMode(this.backgroundTintMode);
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void setCornerRadius(int cornerRadius) {
        // After a radius has been applied, repeating the same value does nothing. Any other value
        // is stored and rebuilt into a new shape model.
        if (this.cornerRadiusSet && this.cornerRadius == cornerRadius) {
            return;
        }
        this.cornerRadius = cornerRadius;
        this.cornerRadiusSet = true;
        setShapeAppearanceModel(this.shapeAppearanceModel.withCornerSize(cornerRadius));
    }

    public void setRippleColor(ColorStateList colorStateList) {
        // The lists are compared by reference, so an equal but distinct list still updates the
        // live ripple.
        if (this.rippleColor != colorStateList) {
            this.rippleColor = colorStateList;
            // The live background is updated only while it is still the ripple type this helper
            // would have built.
            if (rippleSupported && (this.button.getBackground() instanceof RippleDrawable)) {
                ((RippleDrawable) this.button.getBackground()).setColor(RippleUtils.sanitizeRippleDrawableColor(colorStateList));
            } else {
                if (rippleSupported || !(this.button.getBackground() instanceof RippleDrawableCompat)) {
                    return;
                }
                ((RippleDrawableCompat) this.button.getBackground()).setTintList(RippleUtils.sanitizeRippleDrawableColor(colorStateList));
            }
        }
    }

    public void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel) {
        this.shapeAppearanceModel = shapeAppearanceModel;
        applyShapeAppearance(shapeAppearanceModel);
    }

    /**
     * Unlike the other setters, this always refreshes the stroke, even when checked is unchanged.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateStroke();
    }

    public void setStrokeColor(ColorStateList colorStateList) {
        // Compared by reference; a changed color redraws both strokes through updateStroke.
        if (this.strokeColor != colorStateList) {
            this.strokeColor = colorStateList;
            updateStroke();
        }
    }

    public void setStrokeWidth(int strokeWidth) {
        // Only a changed width triggers updateStroke.
        if (this.strokeWidth != strokeWidth) {
            this.strokeWidth = strokeWidth;
            updateStroke();
        }
    }

    public void setBackgroundTintList(ColorStateList colorStateList) {
        // Compared by reference. The new list reaches only the main shape and leaves the
        // transparent secondary layer alone.
        if (this.backgroundTintList != colorStateList) {
            this.backgroundTintList = colorStateList;
            if (getMaterialShape() != null) {
                DrawableCompat.setTintList(getMaterialShape(), this.backgroundTintList);
            }
        }
    }

    public void setBackgroundTintMode(PorterDuff.Mode mode) {
        if (this.backgroundTintMode != mode) {
            this.backgroundTintMode = mode;
            // A null mode is stored but not pushed to the drawable, which keeps its previous mode.
            if (getMaterialShape() == null || this.backgroundTintMode == null) {
                return;
            }
            DrawableCompat.setTintMode(getMaterialShape(), this.backgroundTintMode);
        }
    }
}
