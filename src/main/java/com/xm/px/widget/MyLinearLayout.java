/*
 * Draws its own rounded background plus an optional upward triangle. Size, radius, colour and
 * arrow span come from XML attributes, and the arrow ends can also be set later. The top padding
 * grows by the arrow height so children sit below the triangle.
 */
package com.xm.px.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.xm.px.R;

/**
 * 带小三角的圆角面板（弹出菜单用）：三角在顶部 arrowStartX 到 arrowEndX 之间，
 * 不在面板内（例如负值）时不显示
 */
public class MyLinearLayout extends LinearLayout {
	private int arrowStartX = -1;
	private int arrowEndX = -1;
	private int arrowHeight;
	private int radius;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();
	private RectF rect = new RectF();

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float scale = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyLinearLayout);
		arrowStartX = a.getDimensionPixelSize(R.styleable.MyLinearLayout_arrowStartX, arrowStartX);
		arrowEndX = a.getDimensionPixelSize(R.styleable.MyLinearLayout_arrowEndX, arrowEndX);
		arrowHeight = a.getDimensionPixelSize(R.styleable.MyLinearLayout_arrowMaxHeight, (int) (8 * scale));
		radius = a.getDimensionPixelSize(R.styleable.MyLinearLayout_radius, (int) (4 * scale));
		paint.setColor(a.getColor(R.styleable.MyLinearLayout_backgroundColor, Color.parseColor("#EE333333")));
		a.recycle();
		// LinearLayout skips onDraw unless this is cleared, and then the background would not be
		// painted.
		setWillNotDraw(false);
		setPadding(getPaddingLeft(), getPaddingTop() + arrowHeight, getPaddingRight(), getPaddingBottom());
	}

	public void setArrowStartX(int x) {
		arrowStartX = x;
		invalidate();
	}

	public void setArrowEndX(int x) {
		arrowEndX = x;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, arrowHeight, getWidth(), getHeight());
		canvas.drawRoundRect(rect, radius, radius, paint);
		// The arrow needs 0 <= start < end <= width. The -1 defaults fail this test, so no arrow
		// is drawn until both ends are set.
		if (arrowStartX >= 0 && arrowEndX > arrowStartX && arrowEndX <= getWidth()) {
			path.reset();
			path.moveTo(arrowStartX, arrowHeight);
			// The apex sits on the top edge, midway between the ends. With start 20, end 40 and
			// height 16, the points are (20,16), (30,0) and (40,16).
			path.lineTo((arrowStartX + arrowEndX) / 2f, 0);
			path.lineTo(arrowEndX, arrowHeight);
			path.close();
			canvas.drawPath(path, paint);
		}
		// Called last so any content drawn by the parent goes over the background.
		super.onDraw(canvas);
	}
}
