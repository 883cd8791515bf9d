package com.evnonex.lockscreen.applock.lock9;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 pattern view. Dots are numbered 1 to 9, row by row; the finger joins the dots it passes
 * and, on release, CallBack.onFinish gets their numbers in the order they were joined, e.g. "1235".
 */
public class Lock9View extends View {

    public interface CallBack {
        void onFinish(String password);
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> joined = new ArrayList<>();
    private float fingerX, fingerY;
    private CallBack callBack;

    public Lock9View(Context context) {
        this(context, null);
    }

    public Lock9View(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.LTGRAY);
        activePaint.setColor(Color.WHITE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(8f);
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    private float centerX(int dot) {
        return (dot % 3 + 0.5f) * getWidth() / 3f;
    }

    private float centerY(int dot) {
        return (dot / 3 + 0.5f) * getHeight() / 3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                joined.clear();
            case MotionEvent.ACTION_MOVE:
                // A dot is joined once the finger comes within a third of a cell of its center.
                float reach = Math.min(getWidth(), getHeight()) / 9f;
                for (int dot = 0; dot < 9; dot++) {
                    if (!joined.contains(dot) && Math.hypot(fingerX - centerX(dot), fingerY - centerY(dot)) < reach) {
                        joined.add(dot);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                StringBuilder password = new StringBuilder();
                for (int dot : joined) {
                    password.append(dot + 1);
                }
                joined.clear();
                if (password.length() > 0 && callBack != null) {
                    callBack.onFinish(password.toString());
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 18f;
        for (int i = 0; i < joined.size(); i++) {
            int dot = joined.get(i);
            float toX = i + 1 < joined.size() ? centerX(joined.get(i + 1)) : fingerX;
            float toY = i + 1 < joined.size() ? centerY(joined.get(i + 1)) : fingerY;
            canvas.drawLine(centerX(dot), centerY(dot), toX, toY, linePaint);
        }
        for (int dot = 0; dot < 9; dot++) {
            canvas.drawCircle(centerX(dot), centerY(dot), radius, joined.contains(dot) ? activePaint : dotPaint);
        }
    }
}
