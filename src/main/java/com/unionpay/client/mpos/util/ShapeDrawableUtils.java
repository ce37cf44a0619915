/*
 * Builds ShapeDrawables with rounded corners chosen by a four-bit mask, filled with either a solid
 * color or a linear gradient. Both builders pass the mask to buildCornerRadii and wrap the radii
 * in a RoundRectShape with no inner cutout.
 */
package com.unionpay.client.mpos.util;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

public final class ShapeDrawableUtils
{
  private static final int[] stateEnabled = { 16842910 };

  private static final int[] stateFocused = { 16842908 };

  /**
   * A negated state id matches when that state is absent, so this entry selects views that are not
   * enabled.
   */
  private static final int[] stateDisabled = { -16842910 };

  private static final int[] stateEnabledPressed = { 16842910, 16842919 };

  private static final int[] stateEnabledFocused = { 16842910, 16842908 };

  private static final int[] stateEnabledChecked = { 16842910, 16842912 };

  /**
   * The corner radius is fixed at 18 whatever the arguments. The gradient runs from (paramFloat1,
   * paramFloat2) to (paramFloat3, paramFloat4) with the given colors and stops, and CLAMP repeats
   * the end colors beyond those points.
   */
  public static Drawable createGradientDrawable(int paramInt, int[] paramArrayOfInt, float[] paramArrayOfFloat, float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4)
  {
    float f = 18.0F;

    float[] arrayOfFloat = buildCornerRadii(paramInt, f);

    RoundRectShape localRoundRectShape = new RoundRectShape(arrayOfFloat, null, null);

    ShapeDrawable localShapeDrawable = new ShapeDrawable(localRoundRectShape);

    Shader localShader = new LinearGradient(paramFloat1, paramFloat2, paramFloat3, paramFloat4, paramArrayOfInt, paramArrayOfFloat, Shader.TileMode.CLAMP);

    localShapeDrawable.getPaint().setShader(localShader);

    return localShapeDrawable;
  }

  /**
   * paramInt1 is the color, paramInt2 the corner mask and paramFloat the radius. FILL_AND_STROKE
   * draws a 1-pixel stroke along the edge of the filled shape.
   */
  public static ShapeDrawable createRoundRectDrawable(int paramInt1, int paramInt2, float paramFloat)
  {
    float[] arrayOfFloat = buildCornerRadii(paramInt2, paramFloat);

    RoundRectShape localRoundRectShape = new RoundRectShape(arrayOfFloat, null, null);

    ShapeDrawable localShapeDrawable = new ShapeDrawable(localRoundRectShape);

    localShapeDrawable.getPaint().setStrokeWidth(1.0F);

    localShapeDrawable.getPaint().setColor(paramInt1);
    localShapeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
    return localShapeDrawable;
  }

  // Each bit of paramInt selects one corner to round
  private static float[] buildCornerRadii(int paramInt, float paramFloat) {
    // RoundRectShape expects eight values, an x and a y radius for each corner, clockwise from
    // top-left: bit 1 is top-left, 2 top-right, 4 bottom-right and 8 bottom-left. Mask 3 with
    // radius 18 gives {18,18,18,18,0,0,0,0}, rounding the top edge, while mask 0 leaves every
    // corner square.
    float[] localObject = new float[8];

    Arrays.fill(localObject, 0.0F);
    if (paramInt == 0) {
      return (float[])localObject;
    }

    if ((paramInt & 0x1) != 0) {
      localObject[0] = paramFloat;
      localObject[1] = paramFloat;
    }

    if ((paramInt & 0x2) != 0) {
      localObject[2] = paramFloat;
      localObject[3] = paramFloat;
    }

    if ((paramInt & 0x4) != 0) {
      localObject[4] = paramFloat;
      localObject[5] = paramFloat;
    }

    if ((paramInt & 0x8) != 0) {
      localObject[6] = paramFloat;
      localObject[7] = paramFloat;
    }
    return localObject;
  }
}
