// Stand-in for skydoves ColorPickerPreference 1.x (com.skydoves.colorpickerpreference), which the registry doesn't serve.
// A View that reports the colour under the touch: from its "palette" drawable if the layout gives one, else from a hue/saturation wheel.
package com.skydoves.colorpickerpreference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports the colour at the touched point to its ColorListener. When the layout names a palette,
 * it samples that drawable: a bitmap is scaled to the view, and any other drawable is rendered
 * into a view-sized bitmap. Touches on its transparent spots are ignored. With no palette, it
 * paints its own hue/saturation wheel, pulls touches onto it, and works the colour out from angle
 * and distance. The selected point and colour live only in fields.
 */
public class ColorPickerView extends View {
    private Drawable palette;
    private Drawable selector;
    private ColorListener colorListener;
    private final Point selectedPoint = new Point();
    private boolean pointChosen;
    private int color;
    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                int res = attrs.getAttributeResourceValue(i, 0);
                if (res != 0 && "palette".equals(name)) {
                    palette = context.getResources().getDrawable(res, context.getTheme());
                } else if (res != 0 && "selector".equals(name)) {
                    selector = context.getResources().getDrawable(res, context.getTheme());
                }
            }
        }
    }

    public void setColorListener(ColorListener listener) {
        colorListener = listener;
    }

    public void setSelectorDrawable(Drawable drawable) {
        selector = drawable;
        invalidate();
    }

    public void selectCenter() {
        selectedPoint.set(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        pointChosen = true;
        color = colorAt(selectedPoint.x, selectedPoint.y);
        invalidate();
    }

    public Point getSelectedPoint() {
        if (!pointChosen) {
            return new Point(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        }
        return new Point(selectedPoint);
    }

    public int getColor() {
        return color;
    }

    public int[] getColorRGB() {
        return new int[] {Color.red(color), Color.green(color), Color.blue(color)};
    }

    // Nothing is saved between runs, so there is nothing to clear.
    public void clearSavedData() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        int x = Math.max(0, Math.min(getWidth() - 1, (int) event.getX()));
        int y = Math.max(0, Math.min(getHeight() - 1, (int) event.getY()));
        if (palette == null) {
            // keep the point on the wheel
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
            double d = Math.hypot(x - cx, y - cy);
            if (d > r && d > 0) {
                x = (int) (cx + (x - cx) * r / d);
                y = (int) (cy + (y - cy) * r / d);
            }
        }
        int picked = colorAt(x, y);
        if (palette != null && Color.alpha(picked) == 0) {
            return true; // outside the palette's shape
        }
        selectedPoint.set(x, y);
        pointChosen = true;
        color = picked;
        invalidate();
        if (colorListener != null) {
            colorListener.onColorSelected(new ColorEnvelope(color));
        }
        if (action == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    private int colorAt(int x, int y) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) {
            return 0;
        }
        if (palette instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) palette).getBitmap();
            int bx = Math.min(bitmap.getWidth() - 1, x * bitmap.getWidth() / w);
            int by = Math.min(bitmap.getHeight() - 1, y * bitmap.getHeight() / h);
            return bitmap.getPixel(bx, by);
        }
        if (palette != null) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            palette.setBounds(0, 0, w, h);
            palette.draw(canvas);
            int pixel = bitmap.getPixel(x, y);
            bitmap.recycle();
            return pixel;
        }
        // Hue is the touch angle from the centre, and saturation is its distance divided by the
        // radius. In a 200×200 view, a touch at (150, 100) gives dx 50, dy 0, hue 0 and saturation
        // 0.5, a half-saturated red.
        float dx = x - w / 2f, dy = y - h / 2f;
        float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360.0) % 360.0);
        float saturation = (float) Math.min(1.0, Math.hypot(dx, dy) / radius());
        return Color.HSVToColor(new float[] {hue, saturation, 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (palette != null) {
            palette.setBounds(0, 0, w, h);
            palette.draw(canvas);
        } else if (w > 0 && h > 0) {
            float cx = w / 2f, cy = h / 2f, r = radius();
            int[] hues = new int[7];
            for (int i = 0; i < hues.length; i++) {
                hues[i] = Color.HSVToColor(new float[] {(i * 60f) % 360f, 1f, 1f});
            }
            wheelPaint.setShader(new SweepGradient(cx, cy, hues, null));
            canvas.drawCircle(cx, cy, r, wheelPaint);
            whitePaint.setShader(new RadialGradient(cx, cy, r, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, r, whitePaint);
        }
        if (selector != null) {
            Point p = getSelectedPoint();
            int sw = Math.max(1, selector.getIntrinsicWidth()) / 2;
            int sh = Math.max(1, selector.getIntrinsicHeight()) / 2;
            selector.setBounds(p.x - sw, p.y - sh, p.x + sw, p.y + sh);
            selector.draw(canvas);
        }
    }
}
