// Stand-in for the AudioRecordView library (com.visualizer.amplitude, not served): a small view
// that draws the sound levels it is given as vertical bars.
package com.visualizer.amplitude;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the last levels as bars centred on the view's middle line; a level of MAX_AMPLITUDE fills
 * the height.
 */
public class AudioRecordView extends View {
    private static final int MAX_LEVELS = 100;
    private static final float MAX_AMPLITUDE = 6000f;

    private final List<Integer> levels = new ArrayList<>();
    private final Paint paint = new Paint();

    public AudioRecordView(Context context) {
        this(context, null);
    }

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#FF5722"));
    }

    /** Clears the levels. */
    public void recreate() {
        levels.clear();
        invalidate();
    }

    /** Appends a level, keeping the last MAX_LEVELS. */
    public void update(int amplitude) {
        levels.add(amplitude);
        if (levels.size() > MAX_LEVELS) {
            levels.remove(0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = (float) getWidth() / MAX_LEVELS;
        float middle = getHeight() / 2f;
        for (int i = 0; i < levels.size(); i++) {
            float level = Math.min(Math.max(levels.get(i), 0), MAX_AMPLITUDE);
            float half = Math.max(level / MAX_AMPLITUDE * getHeight() / 2f, 1f);
            float left = i * barWidth;
            canvas.drawRect(left, middle - half, left + barWidth * 0.6f, middle + half, paint);
        }
    }
}
