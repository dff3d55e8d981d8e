/*
 * Draws a three-bar menu icon that morphs into an arrow as progress moves from 0 to 1, styled from
 * theme attributes read once in the constructor. Each setter stores a value and calls
 * invalidateSelf only when it changed, so draw rebuilds everything from the current fields. draw
 * works out which way the arrow points from direction and the layout direction, interpolates
 * lengths, angles and offsets by progress, builds one path centred on the origin, then translates
 * and rotates the canvas before stroking it. The path field is reused and rewound on every draw.
 */
package android.support.v7.d.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.appcompat.R;
import android.util.LayoutDirection;

public class DrawerArrowDrawable
  extends Drawable
{
  /**
   * Angle of each head stroke at progress 1; it also sets arrowOffset in setBarThickness.
   */
  private static final float ARROW_ANGLE = (float)Math.toRadians(45.0D);
  private float arrowHeadLength;
  private float arrowOffset;
  private float arrowShaftLength;
  private float barGap;
  private float barLength;
  private final int drawableSize;
  /**
   * Value 2 falls to the default branch of draw.
   */
  private int direction = 2;
  private boolean flipped = false;
  private final Paint paint = new Paint();
  private float progress;
  private final Path path = new Path();
  private boolean spin;
  
  public DrawerArrowDrawable(Context context)
  {
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.MITER);
    paint.setStrokeCap(Paint.Cap.BUTT);
    paint.setAntiAlias(true);
    // The zero defaults below apply only when neither the theme's drawerArrowStyle nor the base
    // style sets the attribute.
    TypedArray typedArray = context.getTheme().obtainStyledAttributes(null, R.styleable.DrawerArrowToggle, R.attr.drawerArrowStyle, R.style.Base_Widget_AppCompat_DrawerArrowToggle);
    setColor(typedArray.getColor(R.styleable.DrawerArrowToggle_color, 0));
    // Going through the setter also derives arrowOffset from the thickness.
    setBarThickness(typedArray.getDimension(R.styleable.DrawerArrowToggle_thickness, 0.0F));
    setSpin(typedArray.getBoolean(R.styleable.DrawerArrowToggle_spinBars, true));
    // Gap, bar length and head length are rounded to whole pixels; shaft length is not.
    setBarGap(Math.round(typedArray.getDimension(R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0F)));
    drawableSize = typedArray.getDimensionPixelSize(R.styleable.DrawerArrowToggle_drawableSize, 0);
    barLength = Math.round(typedArray.getDimension(R.styleable.DrawerArrowToggle_barLength, 0.0F));
    arrowHeadLength = Math.round(typedArray.getDimension(R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0F));
    arrowShaftLength = typedArray.getDimension(R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0F);
    typedArray.recycle();
  }
  
  /**
   * Linear blend; start 10, end 20, fraction 0.25 gives 12.5. The fraction is not clamped, so
   * values outside 0 to 1 extrapolate.
   */
  private static float interpolate(float start, float end, float fraction)
  {
    return start + (end - start) * fraction;
  }
  
  public void draw(Canvas canvas)
  {
    Rect bounds = getBounds();
    // direction 0/1 are fixed sides, 3 and the default follow the layout direction
    boolean pointsRight = false;
    // Direction 3 and the default case test getLayoutDirection oppositely. Direction 3 points right when it returns
    // LTR, and the default points right when it returns RTL.
    if (direction != 3)
    {
      switch (direction)
      {
      case 0: 
        break;
      case 1: 
        pointsRight = true;
        break;
      default: 
        if (DrawableCompat.getLayoutDirection(this) == LayoutDirection.RTL) {
          pointsRight = true;
        }
        break;
      }
    }
    else if (DrawableCompat.getLayoutDirection(this) == LayoutDirection.LTR)
    {
      pointsRight = true;
    }
    // arrowHeadLength times root 2; a head length of 8 gives about 11.31.
    float headDiagonal = (float)Math.sqrt(arrowHeadLength * arrowHeadLength * 2.0F);
    float headLength = interpolate(barLength, headDiagonal, progress);
    float shaftLength = interpolate(barLength, arrowShaftLength, progress);
    // Trims both shaft ends, by up to arrowOffset at progress 1.
    float shaftCut = Math.round(interpolate(0.0F, arrowOffset, progress));
    float headAngle = interpolate(0.0F, ARROW_ANGLE, progress);
    // Pointing right runs 0 to 180 degrees, otherwise -180 to 0; progress 0.5 gives 90 or -90.
    float rotation = interpolate(pointsRight ? 0.0F : -180.0F, pointsRight ? 180.0F : 0.0F, progress);
    float headX = Math.round(headLength * Math.cos(headAngle));
    float headY = Math.round(headLength * Math.sin(headAngle));
    path.rewind();
    // At progress 0 the outer bars sit gap plus stroke width from the middle one; at 1 they cross
    // it by arrowOffset.
    float barOffset = interpolate(barGap + paint.getStrokeWidth(), -arrowOffset, progress);
    float startX = -shaftLength / 2.0F;
    path.moveTo(startX + shaftCut, 0.0F);
    path.rLineTo(shaftLength - shaftCut * 2.0F, 0.0F);
    // The outer bars share the shaft's left end and mirror each other through the signs of
    // barOffset and headY.
    path.moveTo(startX, barOffset);
    path.rLineTo(headX, headY);
    path.moveTo(startX, -barOffset);
    path.rLineTo(headX, -headY);
    path.close();
    // save and restore keep the translate and rotate from reaching later drawing on this canvas.
    canvas.save();
    float strokeWidth = paint.getStrokeWidth();
    // With height 24, stroke 2 and gap 3: 24-6-6 is 12, integer 12/4 is 3, times 2 is 6, plus 3+3
    // gives 12.
    float centerY = (int)(bounds.height() - 3.0F * strokeWidth - barGap * 2.0F) / 4 * 2 + (strokeWidth * 1.5F + barGap);
    canvas.translate(bounds.centerX(), centerY);
    if (spin) {
      // The sign flips when exactly one of flipped and pointsRight is true.
      canvas.rotate(rotation * (flipped ^ pointsRight ? -1 : 1));
    } else if (pointsRight) {
      canvas.rotate(180.0F);
    }
    canvas.drawPath(path, paint);
    canvas.restore();
  }
  
  public int getIntrinsicHeight()
  {
    return drawableSize;
  }
  
  public int getIntrinsicWidth()
  {
    return drawableSize;
  }
  
  public int getOpacity()
  {
    // Translucent because anti-aliased strokes leave partly covered pixels.
    return PixelFormat.TRANSLUCENT;
  }
  
  public void setAlpha(int alpha)
  {
    if (alpha != paint.getAlpha())
    {
      paint.setAlpha(alpha);
      invalidateSelf();
    }
  }
  
  public void setBarGap(float gap)
  {
    if (gap != barGap)
    {
      barGap = gap;
      invalidateSelf();
    }
  }
  
  public void setBarThickness(float thickness)
  {
    if (paint.getStrokeWidth() != thickness)
    {
      paint.setStrokeWidth(thickness);
      // Half the thickness times cos 45, so a thickness of 2 gives about 0.707.
      arrowOffset = ((float)(thickness / 2.0F * Math.cos(ARROW_ANGLE)));
      invalidateSelf();
    }
  }
  
  public void setColor(int color)
  {
    if (color != paint.getColor())
    {
      paint.setColor(color);
      invalidateSelf();
    }
  }
  
  public void setColorFilter(ColorFilter colorFilter)
  {
    paint.setColorFilter(colorFilter);
    // Unlike the other setters, this invalidates even if the filter is the same.
    invalidateSelf();
  }
  
  public void setFlip(boolean flip)
  {
    if (flipped != flip)
    {
      flipped = flip;
      invalidateSelf();
    }
  }
  
  public void setProgress(float progress)
  {
    if (this.progress != progress)
    {
      this.progress = progress;
      invalidateSelf();
    }
  }
  
  public void setSpin(boolean enabled)
  {
    if (spin != enabled)
    {
      spin = enabled;
      invalidateSelf();
    }
  }
}
