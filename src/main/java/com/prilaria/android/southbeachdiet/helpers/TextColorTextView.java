/*
 * TextView that re-applies a stored text color, black by default, at the start of every draw.
 */
package com.prilaria.android.southbeachdiet.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextColorTextView extends TextView
{
    private int color = Color.BLACK;

    public TextColorTextView(Context context)
    {
        super(context);
    }

    public TextColorTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TextColorTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Only stores the value; it shows up the next time the view draws.
     */
    public void setTextColorForDrawing(int color)
    {
        this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Applied on each draw, so it overrides any color set through setTextColor between draws.
        setTextColor(color);
        super.onDraw(canvas);
    }
}
