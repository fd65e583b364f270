/*
 * Draws one decoded drawable at the view's top-left corner, gives no position to any child view,
 * and consumes every touch it receives.
 */
package info.jalvorix.taxi.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewGroup;

import info.jalvorix.taxi.R;

public class HUDView extends ViewGroup {
    private Bitmap bitmap;
    private Paint mLoadPaint;

    public HUDView(Context context)
    {
        super(context);
        // A ViewGroup skips onDraw unless told otherwise, and this one only draws.
        setWillNotDraw(false);

        mLoadPaint = new Paint();
        mLoadPaint.setAntiAlias(true);
        mLoadPaint.setTextSize(10);

        mLoadPaint.setARGB(255, 255, 0, 0);

        // The bitmap is decoded once here, and every onDraw reuses it.
        this.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.capa_llamada_black);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Se dibuja una copia mutable del bitmap
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        // The bitmap is drawn at (0,0) without scaling, so anything wider or taller than the view
        // is cut off by the view's bounds.
        canvas.drawBitmap(mutableBitmap, 0f, 0f, mLoadPaint);
    }

    /**
     * Left empty, so this group never gives a position or size to any child.
     */
    protected void onLayout(boolean arg0, int arg1, int arg2, int arg3,
                            int arg4) {

    }

    /**
     * Returning true consumes each touch, so views beneath this one do not get it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return true;
    }
}
