/*
 * Paints the merge connector in the left margin of a contact row: a vertical line, an optional
 * stub (a T or a corner) and an optional arrow. These are picked by the MARGIN_* constants from
 * one static table of six resource drawables, which the first instance loads. The POSITION_* value
 * decides which part of the line is drawn around the stub, so rows stacked in a list can join into
 * one bracket. The constructor resolves the pieces and the screen density, and draw lays them out
 * inside this drawable's bounds each time it runs.
 */
package com.norvitor.dcfd;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

public class MarginDrawable extends Drawable {

    public final static int POSITION_UPPER = -1;
    public final static int POSITION_FULL  = 0;
    public final static int POSITION_LOWER = 1;

    public final static int MARGIN_LINE = 0;
    public final static int MARGIN_IN_ARROW = 1;
    public final static int MARGIN_OUT_ARROW = 2;
    public final static int MARGIN_T = 3;
    public final static int MARGIN_UL_CORNER = 4;
    public final static int MARGIN_LL_CORNER = 5;
    public final static int MARGIN_NONE = -1;

    /**
     * Shared by every instance and indexed by the MARGIN_* values 0 to 5. Each type passed to the
     * constructor must therefore be one of those values or MARGIN_NONE.
     */
    private static Drawable[] marginDrawables = new Drawable[6];
    int position;
    int densityDpi;
    private Drawable line;
    private Drawable stub;
    private Drawable arrow;

    public MarginDrawable(int lineType, int position, int stubType, int arrowType, View v) {
        Resources res = v.getResources();

        // All six slots are filled together, so the first slot alone shows whether the table is
        // loaded.
        if (marginDrawables[MARGIN_LINE] == null) {
            marginDrawables[MARGIN_LINE] = res.getDrawable(R.drawable.merge_line);
            marginDrawables[MARGIN_IN_ARROW] = res.getDrawable(R.drawable.merge_in_arrow);
            marginDrawables[MARGIN_OUT_ARROW] = res.getDrawable(R.drawable.merge_out_arrow);
            marginDrawables[MARGIN_T] = res.getDrawable(R.drawable.merge_stub);
            marginDrawables[MARGIN_UL_CORNER] = res.getDrawable(R.drawable.merge_ul_corner);
            marginDrawables[MARGIN_LL_CORNER] = res.getDrawable(R.drawable.merge_ll_corner);
        }

        this.densityDpi = res.getDisplayMetrics().densityDpi;

        // MARGIN_NONE (-1) leaves the piece null. Draw skips a null stub or arrow, but a null line
        // makes draw paint nothing at all, arrow included.
        this.line  = (lineType != MarginDrawable.MARGIN_NONE)   ? marginDrawables[lineType] : null;
        this.stub  = (stubType != MarginDrawable.MARGIN_NONE)   ? marginDrawables[stubType]:  null;
        this.arrow = (arrowType != MarginDrawable.MARGIN_NONE)  ? marginDrawables[arrowType]: null;
        this.position = position;

    }

    @Override
    public void draw(Canvas canvas) {
        if (this.line != null) {
            // Horizontal inset in pixels: none on low-density screens, 15 otherwise. All pieces
            // share this left edge and take the line's intrinsic width.
            int left = DisplayMetrics.DENSITY_LOW == this.densityDpi ? 0 :
                        15;

            Rect bounds = super.getBounds();

            int w = this.line.getIntrinsicWidth();

            // Bounds are set right before every draw because these Drawable objects come from the
            // shared table, and other instances move them too. The arrow is centred vertically:
            // with a height of 100 and an arrow 20 high, it spans 40 to 60.
            if (this.arrow != null) {
                this.arrow.setBounds(left,
                                     (bounds.height() - this.arrow.getIntrinsicHeight()) / 2,
                                     left + w,
                                     (bounds.height() + this.arrow.getIntrinsicHeight()) / 2);
                this.arrow.draw(canvas);
            }

            if (this.stub != null) {
                this.stub.setBounds(left,
                                    (bounds.height() - this.stub.getIntrinsicHeight()) / 2,
                                    left + w,
                                    (bounds.height() + this.stub.getIntrinsicHeight()) / 2);
                this.stub.draw(canvas);
            }

            // The line fills the space above and/or below the centred stub. With a height of 100
            // and a stub 20 high, FULL draws 0–40 and 60–100, UPPER draws only 0–40, and LOWER
            // only 60–100. With no stub, the line is drawn only for FULL, over the whole height.
            if (this.stub == null && this.position == MarginDrawable.POSITION_FULL) {
                this.line.setBounds(left, 0, left + w, bounds.height());
                this.line.draw(canvas);
            } else if (this.stub != null && this.position == MarginDrawable.POSITION_FULL) {
                this.line.setBounds(left, 0, left + w, (bounds.height() - this.stub.getIntrinsicHeight()) / 2);
                this.line.draw(canvas);
                this.line.setBounds(left, (bounds.height() + this.stub.getIntrinsicHeight()) / 2, left + w, bounds.height());
                this.line.draw(canvas);
            } else if (this.stub != null && MarginDrawable.POSITION_UPPER == this.position) {

                this.line.setBounds(left, 0, left + w, (bounds.height() - this.stub.getIntrinsicHeight()) / 2);
                this.line.draw(canvas);
            } else if (this.stub != null && MarginDrawable.POSITION_LOWER == this.position) {
                this.line.setBounds(left, (bounds.height() + this.stub.getIntrinsicHeight()) / 2, left + w, bounds.height());
                this.line.draw(canvas);
            }
        }
    }

    /**
     * Only writes a debug log; the alpha is not passed on to the line, stub or arrow.
     */
    @Override
    public void setAlpha(int alpha) {
        Log.d("DCFD", "in setAlpha");
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        Log.d("DCFD", "in setColorFilter");
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the pieces cover only a narrow strip of the bounds.
        return PixelFormat.TRANSLUCENT;
    }

}
