package com.my.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.my.androidutils.R;

/**
 * Fills each corner outside a quarter circle of the set radius with cornerColor. Layered over
 * content, this masks the content into a rounded rectangle.
 */
public class RoundCornerView extends View {
    private int cornerColor = 0xffeeeeee;
    private int radius = 20;
    private Paint paint;
    private Path path;
    private int diameter;
    private int width, height;

    public RoundCornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.round_corner_view);
        radius = typedArray.getDimensionPixelSize(R.styleable.round_corner_view_cornerRadius, 20);
        cornerColor = typedArray.getColor(R.styleable.round_corner_view_cornerColor, 0xffeeeeee);
        typedArray.recycle();
        paint = new Paint();
        path = new Path();
        paint.setAntiAlias(true);
        paint.setColor(cornerColor);
        paint.setStyle(Paint.Style.FILL);//充满
        // diameter sizes each arc's bounding square. For example, radius 20 px gives 40x40 squares.
        diameter = radius * 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Starts each draw from an empty path, so only this size's corners are drawn.
        path.reset();
        //左上
        path.moveTo(0, 0);
        path.lineTo(0, radius);
        //移动到终点至(radius,0)；轮廓平滑的起始坐标(0,0)；轮廓平滑的结束坐标(radius * 2,radius * 2)
        path.arcTo(new RectF(0, 0, diameter, diameter), -180, 90);
        path.lineTo(0, 0);
        path.close();
        canvas.drawPath(path, paint);
        //右上
        path.moveTo(width, 0);
        path.lineTo(width, radius);
        // Sweeping -90° from 0° goes counterclockwise to the arc's top, mirroring the top-left
        // corner.
        path.arcTo(new RectF(width - diameter, 0, width, diameter), 0, -90);
        path.lineTo(width, 0);
        path.close();
        canvas.drawPath(path, paint);
        //右下
        path.moveTo(width, height);
        path.lineTo(width, height - radius);
        //X轴正方向为0°，顺时针为正，所以Y轴正方向为90°
        path.arcTo(new RectF(width - diameter, height - diameter, width, height), 0, 90);
        path.lineTo(width, height);
        path.close();
        canvas.drawPath(path, paint);
        //左下
        path.moveTo(0, height);
        path.lineTo(radius, height);
        path.arcTo(new RectF(0, height - diameter, diameter, height), 90, 90);
        path.lineTo(0, height);
        path.close();
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Corners are placed from the spec sizes. With width 300 and radius 20, the right arcs
        // occupy x 260..300.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
    }
}
