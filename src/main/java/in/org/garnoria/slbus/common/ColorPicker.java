package in.org.garnoria.slbus.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An HSV colour wheel. The angle picks the hue (red at 3 o'clock, going clockwise) and the distance
 * from the centre the saturation; the value stays as last set. Touching or dragging on the view
 * moves the selection, so a touch listener that returns false reads the new colour on release.
 */
public class ColorPicker extends View {

    private final float[] colorHSV = new float[]{0f, 0f, 1f};
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX;
    private float centerY;
    private float radius;

    public ColorPicker(Context context) {
        super(context);
        init();
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4f);
        markerPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // Room is left for the marker ring at the rim.
        radius = Math.max(Math.min(w, h) / 2f - 8f, 1f);
        int[] hues = new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
        huePaint.setShader(new SweepGradient(centerX, centerY, hues, null));
        saturationPaint.setShader(new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, huePaint);
        canvas.drawCircle(centerX, centerY, radius, saturationPaint);
        double angle = Math.toRadians(colorHSV[0]);
        float x = centerX + (float) Math.cos(angle) * colorHSV[1] * radius;
        float y = centerY + (float) Math.sin(angle) * colorHSV[1] * radius;
        canvas.drawCircle(x, y, 8f, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - centerX;
            float dy = event.getY() - centerY;
            // The y axis points down, so the angle grows clockwise as the hues on the wheel do.
            float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
            colorHSV[0] = hue < 0 ? hue + 360f : hue;
            colorHSV[1] = Math.min((float) Math.hypot(dx, dy) / radius, 1f);
            invalidate();
            return true;
        }
        return action == MotionEvent.ACTION_UP || super.onTouchEvent(event);
    }

    public void setColor(int color) {
        Color.colorToHSV(color, colorHSV);
        invalidate();
    }

    /**
     * Returns a copy of {hue, saturation, value}; callers change its value freely.
     */
    public float[] getColorHSV() {
        return colorHSV.clone();
    }
}
