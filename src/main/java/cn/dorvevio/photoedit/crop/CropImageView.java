/*
 * Shows a bitmap scaled to fit the view and centred, with a crop frame over it that the user moves
 * or resizes by touch. The frame is stored in bitmap pixels. onDraw maps it to view pixels through
 * scale() and the two offsets, and onTouchEvent maps each touch back to bitmap pixels before pick,
 * move or resize change the frame. resetFrame replaces the frame whenever the bitmap or the ratio
 * settings change, dropping any adjustment the user made. getCroppedImage cuts the bitmap at the
 * rounded frame.
 */
package cn.dorvevio.photoedit.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A picture with a crop frame over it. Dragging inside the frame moves it; dragging a corner
 * resizes it, keeping the aspect ratio when that is fixed. The frame is kept in the picture's own
 * pixels, so getCroppedImage cuts exactly what the frame shows.
 */
public class CropImageView extends View {
    /**
     * Guideline modes for setGuidelines; any other value, such as 0, hides the thirds.
     */
    private static final int GUIDELINES_ON_TOUCH = 1;
    private static final int GUIDELINES_ON = 2;
    /**
     * Drag states. NONE and MOVE lie outside 0..3, so they never clash with the corner indices
     * that pick returns.
     */
    private static final int NONE = -1;
    private static final int MOVE = 4;
    /** Smallest frame side, in picture pixels. */
    private static final float MIN_SIDE = 10;

    private Bitmap bitmap;
    private Bitmap cornerBitmap;
    private int guidelines;
    private boolean fixedAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    /** The frame, in picture pixels. */
    private final RectF frame = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    /**
     * Current drag: NONE, MOVE or a corner index 0..3. It is set on touch-down and cleared by any
     * action other than down or move.
     */
    private int dragging = NONE;
    /**
     * Last touch point in bitmap pixels, kept so that move events become deltas.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        // The border is 2 dp wide, converted to pixels by the display density.
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        // This paint darkens the picture outside the frame.
        shadePaint.setColor(0x99000000);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The frame depends on the bitmap size. Layout is requested because onMeasure sizes the
        // view from the bitmap.
        resetFrame();
        requestLayout();
    }

    public void setCropOverlayCornerBitmap(Bitmap cornerBitmap) {
        this.cornerBitmap = cornerBitmap;
        invalidate();
    }

    /** 0 hides the thirds, 1 shows them while the frame is dragged, 2 always. */
    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        // Switching the ratio mode recentres the frame and drops the user's crop; setAspectRatio
        // below does the same.
        resetFrame();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        resetFrame();
    }

    /** The part of the picture inside the frame. */
    public Bitmap getCroppedImage() {
        // Edges are rounded to whole pixels and kept inside the bitmap. Example: a frame from 10.4
        // to 60.6 gives left 10 and width round(50.2) = 50. The width is at least 1 and never runs
        // past the bitmap's right edge.
        int left = Math.max(0, Math.round(frame.left));
        int top = Math.max(0, Math.round(frame.top));
        int width = Math.min(bitmap.getWidth() - left, Math.max(1, Math.round(frame.width())));
        int height = Math.min(bitmap.getHeight() - top, Math.max(1, Math.round(frame.height())));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /** The whole picture when the ratio is free, else the largest centred frame of that ratio. */
    private void resetFrame() {
        if (bitmap == null) {
            return;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (fixedAspectRatio) {
            // Example: a 400x300 bitmap at 16:9 gives ratio 1.78 and frameWidth min(400, 533) =
            // 400, so frameHeight is 225 and the frame is (0, 37.5, 400, 262.5). At 1:1 the frame
            // is (50, 0, 350, 300).
            float ratio = aspectRatioX / (float) aspectRatioY;
            float frameWidth = Math.min(width, height * ratio);
            float frameHeight = frameWidth / ratio;
            frame.set((width - frameWidth) / 2, (height - frameHeight) / 2, (width + frameWidth) / 2, (height + frameHeight) / 2);
        } else {
            frame.set(0, 0, width, height);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bitmap == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // resolveSize uses the bitmap size scaled to the screen density, capped by an AT_MOST spec
        // or replaced by an EXACTLY spec.
        int width = resolveSize(bitmap.getScaledWidth(getResources().getDisplayMetrics()), widthMeasureSpec);
        int height = resolveSize(bitmap.getScaledHeight(getResources().getDisplayMetrics()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /** Picture pixels to view pixels: the picture fits the view, centred. */
    private float scale() {
        // Fit scale with letterboxing. Example: a 1080x1920 view and a 400x300 bitmap give
        // min(2.7, 6.4) = 2.7, so offsetX is 0 and offsetY is (1920 - 810) / 2 = 555.
        return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
    }

    private float offsetX() {
        return (getWidth() - bitmap.getWidth() * scale()) / 2;
    }

    private float offsetY() {
        return (getHeight() - bitmap.getHeight() * scale()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before layout the view size is 0, so the scale would be 0 and there is nothing to draw.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = scale();
        float dx = offsetX();
        float dy = offsetY();
        RectF image = new RectF(dx, dy, dx + bitmap.getWidth() * scale, dy + bitmap.getHeight() * scale);
        RectF shown = new RectF(dx + frame.left * scale, dy + frame.top * scale, dx + frame.right * scale, dy + frame.bottom * scale);
        canvas.drawBitmap(bitmap, null, image, null);
        // Four shade bands: the top and bottom bands span the full picture width, and the left and
        // right bands span only the frame's height, so no area is darkened twice.
        canvas.drawRect(image.left, image.top, image.right, shown.top, shadePaint);
        canvas.drawRect(image.left, shown.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, shown.top, shown.left, shown.bottom, shadePaint);
        canvas.drawRect(shown.right, shown.top, image.right, shown.bottom, shadePaint);
        canvas.drawRect(shown, borderPaint);
        // Thirds are drawn in GUIDELINES_ON mode, or in GUIDELINES_ON_TOUCH mode only while a drag
        // is active.
        if (guidelines == GUIDELINES_ON || (guidelines == GUIDELINES_ON_TOUCH && dragging != NONE)) {
            for (int i = 1; i < 3; i++) {
                float x = shown.left + shown.width() * i / 3;
                float y = shown.top + shown.height() * i / 3;
                canvas.drawLine(x, shown.top, x, shown.bottom, borderPaint);
                canvas.drawLine(shown.left, y, shown.right, y, borderPaint);
            }
        }
        if (cornerBitmap != null) {
            float[][] corners = {{shown.left, shown.top}, {shown.right, shown.top}, {shown.left, shown.bottom}, {shown.right, shown.bottom}};
            for (float[] corner : corners) {
                // Each corner bitmap is centred on its corner of the frame.
                canvas.drawBitmap(cornerBitmap, corner[0] - cornerBitmap.getWidth() / 2f, corner[1] - cornerBitmap.getHeight() / 2f, null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0) {
            return false;
        }
        float scale = scale();
        // Touch point converted from view pixels to bitmap pixels by undoing the offset and the
        // scale.
        float x = (event.getX() - offsetX()) / scale;
        float y = (event.getY() - offsetY()) / scale;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The reach is 24 dp in view pixels, divided by the scale to give bitmap pixels,
                // so a corner is equally easy to grab at any zoom.
                dragging = pick(x, y, 24 * getResources().getDisplayMetrics().density / scale);
                // A page scroller around the view must not take over the drag.
                getParent().requestDisallowInterceptTouchEvent(dragging != NONE);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging == MOVE) {
                    move(x - lastX, y - lastY);
                } else if (dragging != NONE) {
                    resize(dragging, x, y);
                }
                break;
            default:
                // Up, cancel and any other action end the drag.
                dragging = NONE;
                break;
        }
        // Saved on every event, including down, so the first move delta is measured from the
        // touch-down point.
        lastX = x;
        lastY = y;
        invalidate();
        // Returning true keeps the later events of the gesture coming to this view.
        return true;
    }

    /** The corner (0 top left, 1 top right, 2 bottom left, 3 bottom right) near the point, MOVE inside, or NONE. */
    private int pick(float x, float y, float reach) {
        float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top}, {frame.left, frame.bottom}, {frame.right, frame.bottom}};
        for (int i = 0; i < corners.length; i++) {
            // Corners are tested before the inside of the frame, so a touch near a corner resizes
            // rather than moves. Each hit area is a square 2 x reach wide.
            if (Math.abs(x - corners[i][0]) <= reach && Math.abs(y - corners[i][1]) <= reach) {
                return i;
            }
        }
        // Touches outside the frame and away from the corners start no drag.
        return frame.contains(x, y) ? MOVE : NONE;
    }

    private void move(float dx, float dy) {
        // The delta is clamped so the frame stays inside the bitmap. Example: with frame.left 5, a
        // dx of -20 becomes -5.
        dx = Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right));
        dy = Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom));
        frame.offset(dx, dy);
    }

    /** Moves one corner to the point; the opposite corner stays. */
    private void resize(int corner, float x, float y) {
        boolean left = corner == 0 || corner == 2;
        boolean top = corner == 0 || corner == 1;
        float anchorX = left ? frame.right : frame.left;
        float anchorY = top ? frame.bottom : frame.top;
        // The corner can reach only as far as the bitmap edge on its own side of the anchor.
        float maxWidth = left ? anchorX : bitmap.getWidth() - anchorX;
        float maxHeight = top ? anchorY : bitmap.getHeight() - anchorY;
        // The distance from the anchor is used without its sign, so dragging past the anchor grows
        // the frame on the same side instead of flipping it.
        float width = Math.max(MIN_SIDE, Math.min(Math.abs(x - anchorX), maxWidth));
        float height = Math.max(MIN_SIDE, Math.min(Math.abs(y - anchorY), maxHeight));
        if (fixedAspectRatio) {
            float ratio = aspectRatioX / (float) aspectRatioY;
            // With a fixed ratio the height follows from the width, and the width is capped so the
            // height fits. Example: at ratio 2, anchor (0, 0), a drag to (300, 100) and maxHeight
            // 300, the width stays 300 and the height becomes 150.
            width = Math.min(width, maxHeight * ratio);
            height = width / ratio;
        }
        frame.set(left ? anchorX - width : anchorX, top ? anchorY - height : anchorY,
                left ? anchorX : anchorX + width, top ? anchorY : anchorY + height);
    }
}
