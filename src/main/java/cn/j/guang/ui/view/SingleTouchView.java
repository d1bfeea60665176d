/*
 * Draws a bitmap, and optional text laid along a path, through one matrix built from imageScale,
 * imageDegree and offsets; when editable, it also draws a frame and a control handle at one
 * corner. The view places itself in its parent: its box is the rotated image's bounding box plus
 * one control size, centred on centerPoint in parent coordinates. Property changes go through
 * updateMatrix, which recomputes corners, then the matrix, then the layout. When editable, a drag
 * on the body moves centerPoint, a drag on the handle scales and turns about the centre, and two
 * fingers pinch, twist and move. Touch points are shifted by the stored left/top into parent
 * coordinates, so the view's own moves don't distort the deltas.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.j.guang.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 可旋转缩放的图片View
 */
public class SingleTouchView extends View {

	/**
	 * Kept for converting the dp values given to setFramePadding and setFrameWidth into pixels.
	 */
	private DisplayMetrics displayMetrics;

	/** 控件在父布局中的左上角位置 */
	private int left, top;

	/** 原图片 */
	private Bitmap image;

	/** 图片的matrix，用于绘制 */
	private Matrix imageMatrix;

	/** 图片旋转角度 */
	private float imageDegree;
	/** 图片缩放比 */
	private float imageScale;
	/** 缩小最小值 */
	public static float minScale = 0.3f;
	/** 编辑框 */
	private Paint framePaint;
	/** 外边距，默认0dp */
	private int framePadding;
	/** 编辑框颜色 */
	private int frameColor;
	/** 编辑框线宽，默认2dp */
	private int frameWidth;
	/** 图片大小改变后的宽度 */
	private int boundWidth;
	/** 图片大小改变后的高度 */
	private int boundHeight;
	/** 编辑框的四个顶点 */
	private Point topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint;
	/** 控制图片坐标 */
	private Point controlPoint;
	/** 控制图片 */
	private Drawable controlDrawable;
	/** 要绘制的文本 */
	private String text;
	/** 文字画笔 */
	private Paint textPaint;
	/** 文字颜色 */
	private int textColor;
	/** 画框的路径 */
	private Path framePath;
	/** 画文字的路径 */
	private Path textPath;
	/** 触屏事件类型：移动或缩放 */
	private int touchMode;
	/** 控制图片宽度 */
	private int controlWidth;
	/** 控制图片高度 */
	private int controlHeight;
	/** 图片偏移量 */
	private int imageOffsetX, imageOffsetY;
	/** 控制图片位置 */
	private int controlLocation;
	/** 图片中心点位置 */
	private PointF centerPoint;
	/** 双指按下时的距离 */
	private float baseDistance;
	/** 文本起始，终止X坐标 */
	private int textStartX, textEndX;
	/** 文本起始，终止Y坐标 */
	private int textStartY, textEndY;
	/** 是否弧形文字 */
	private boolean textCurved;

	/** 开始旋转时的角度 */
	private float startDegree;
	/** 开始时的距离 */
	private float startDistance;
	/** 开始时的角度 */
	private float startAngle;
	/** 开始时的比例 */
	private float startScale;
	/** 是否可编辑 */
	private boolean editable;

	/** 上次触屏位置 */
	private PointF lastTouch;
	/** 当前触屏位置 */
	private PointF currentTouch;
	/** 双指当前的角度 */
	private float currentAngle;

	/** when two pointer start moving */
	private PointF startPointer0, startPointer1;
	/** when two pointer moving */
	private PointF currentPointer0, currentPointer1;
	/**
	 * Base text size in pixels; each draw multiplies it by imageScale.
	 */
	private int textSize;

	public SingleTouchView(Context context) {
		this(context, null);
	}

	public SingleTouchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SingleTouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		centerPoint = new PointF();

		imageMatrix = new Matrix();
		imageDegree = 0.0f;
		imageScale = 1.0f;
		controlPoint = new Point();
		framePath = new Path();
		textPath = new Path();
		touchMode = 0;
		framePadding = 0;
		frameColor = 0xFFFFFFFF;
		frameWidth = 2;

		editable = false;

		lastTouch = new PointF();
		currentTouch = new PointF();
		controlLocation = 1;

		startScale = 1.0f;
		currentPointer0 = new PointF();
		currentPointer1 = new PointF();
		startPointer0 = new PointF();
		startPointer1 = new PointF();
		textSize = 50;
		textColor = 0xFFFFFFFF;

		// 读取属性
		readAttributes(attrs);

		initPaints();
	}

	private void readAttributes(AttributeSet attrs) {
		displayMetrics = getContext().getResources().getDisplayMetrics();
		// Pixel defaults (0 dp padding, 2 dp frame width) are computed first and are replaced by
		// the styled attributes only when those are set.
		framePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, displayMetrics);
		frameWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);

		// Attributes are read by position in the SingleTouchView styleable array; recycle must
		// stay after the last read.
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.SingleTouchView);
		image = toBitmap(attributes.getDrawable(8));
		framePadding = attributes.getDimensionPixelSize(5, framePadding);
		frameWidth = attributes.getDimensionPixelSize(6, frameWidth);
		frameColor = attributes.getColor(4, 0xFFFFFFFF);
		textColor = attributes.getColor(9, 0xFFFFFFFF);
		textSize = attributes.getDimensionPixelSize(10, 50);
		imageScale = attributes.getFloat(7, 1.0f);
		imageDegree = attributes.getFloat(2, 0.0f);
		controlDrawable = attributes.getDrawable(0);
		controlLocation = attributes.getInt(1, 1);
		editable = attributes.getBoolean(3, false);
		attributes.recycle();

		// The default text path runs along y = framePadding from x = framePadding to the image
		// width, in image coordinates before the matrix is applied.
		if (image != null) {
			textEndX = image.getWidth();
		}
		textStartX = textStartY = textEndY = framePadding;
	}

	private void initPaints() {
		framePaint = new Paint();
		framePaint.setAntiAlias(true);
		framePaint.setColor(frameColor);
		framePaint.setStrokeWidth(frameWidth);
		framePaint.setStyle(Paint.Style.STROKE);
		// Without a handle drawable from the attributes, a bundled resource is used; its intrinsic
		// size becomes the handle size that layoutView and hitTest rely on.
		if (controlDrawable == null) {
			controlDrawable = getContext().getResources().getDrawable(R.drawable.ltj_sy_suofang);
		}
		controlWidth = controlDrawable.getIntrinsicWidth();
		controlHeight = controlDrawable.getIntrinsicHeight();

		// updateMatrix reads controlWidth and controlHeight, so it can run only once they are set
		// above.
		updateMatrix();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every measure pass replaces centerPoint with the parent size minus this view's current
		// size, e.g. a 1080x1920 parent and a 300x200 view give (780, 1720), so a centre set
		// earlier is overwritten whenever the view is measured with a parent attached.
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			int parentWidth = parent.getWidth();
			int parentHeight = parent.getHeight();
			centerPoint.set(parentWidth - getWidth(), parentHeight - getHeight());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The parent lays the view out at its own size; it goes back to its box at once, as onDraw would put it.
		if (changed && image != null)
			layoutView();
	}

	private void layoutView() {
		// One extra control size leaves room for half a handle beyond the frame on each side,
		// since the handle is centred on a corner. Example: bound 200x100, control 40x40 and
		// centre (500, 600) give a 240x140 box with its top-left at (380, 530).
		int width = boundWidth + controlWidth;
		int height = boundHeight + controlHeight;
		int left = (int) (centerPoint.x - width / 2);
		int top = (int) (centerPoint.y - height / 2);
		// left and top are kept so onTouchEvent can turn view-local touch points into parent
		// coordinates.
		if (this.left != left || this.top != top) {
			this.left = left;
			this.top = top;
		}
		layout(left, top, left + width, top + height);
	}

	/**
	 * 设置要绘制的图片
	 */
	public void setImageBitamp(Bitmap bitmap) {
		image = bitmap;
		updateMatrix();
	}

	/**
	 * 设置要绘制的图片
	 */
	public void setImageDrawable(Drawable drawable) {
		image = toBitmap(drawable);
		updateMatrix();
	}

	private Bitmap toBitmap(Drawable drawable) {
		if (drawable == null)
			return null;
		try {
			// A BitmapDrawable hands back its own bitmap; any other drawable is painted into a new
			// ARGB_8888 bitmap at its intrinsic size, using 50 px for a side that reports zero or
			// less.
			if (drawable instanceof BitmapDrawable) {
				return ((BitmapDrawable) drawable).getBitmap();
			}
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			Bitmap bitmap = Bitmap.createBitmap(width > 0 ? width : 50, height > 0 ? height : 50, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * 设置要绘制的图片
	 */
	public void setImageResource(int resId) {
		setImageDrawable(getContext().getResources().getDrawable(resId));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (image == null) {
			return;
		}

		canvas.drawBitmap(image, imageMatrix, framePaint);
		if (!TextUtils.isEmpty(text)) {
			drawText(canvas);
		}

		if (editable) {
			framePath.reset();

			// The path retraces the top edge after returning to the top-left corner, so that
			// corner is drawn as a stroke join rather than two open line ends.
			framePath.moveTo(topLeftPoint.x, topLeftPoint.y);
			framePath.lineTo(topRightPoint.x, topRightPoint.y);
			framePath.lineTo(bottomRightPoint.x, bottomRightPoint.y);
			framePath.lineTo(bottomLeftPoint.x, bottomLeftPoint.y);
			framePath.lineTo(topLeftPoint.x, topLeftPoint.y);
			framePath.lineTo(topRightPoint.x, topRightPoint.y);

			canvas.drawPath(framePath, framePaint);

			// The handle bounds are centred on controlPoint, which is in view coordinates like the
			// frame corners.
			controlDrawable.setBounds(controlPoint.x - controlWidth / 2, controlPoint.y - controlHeight / 2,
					controlPoint.x + controlWidth / 2, controlPoint.y + controlHeight / 2);
			controlDrawable.draw(canvas);
		}

		// Re-lays the view at its box on each draw, so its bounds follow the latest centerPoint
		// and bounding box.
		layoutView();
	}

	private void drawText(Canvas canvas) {
		setupTextPaint();
		drawTextOnPath(canvas);
	}

	public int getTextColor() {
		return textColor;
	}

	/**
	 * 设置字体颜色
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	private void setupTextPaint() {
		// The paint is created once and reused; colour and size are reapplied on every draw, so
		// setTextColor and setTextSize show on the next draw.
		if (textPaint == null) {
			textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setDither(true);
			textPaint.setFlags(Paint.SUBPIXEL_TEXT_FLAG);
		}
		textPaint.setColor(textColor);
		// The matrix scales the path's points but not the glyphs drawn along it, so size is scaled
		// here: 50 at scale 1.5 draws 75 px text.
		textPaint.setTextSize(textSize * imageScale);
	}

	private void drawTextOnPath(Canvas canvas) {
		Rect rect = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), rect);
		int textWidth = rect.width();
		if (textCurved) {
			// textCurved only changes the endpoints. The straight path is centred on textStartX
			// and is textWidth / imageScale long in image coordinates, so once the matrix scales
			// it, its screen length equals the measured width. Example: a width of 150 px at scale
			// 1.5 gives points 50 either side of textStartX, 150 px apart on screen.
			textPath.moveTo(textStartX - textWidth / 2f / imageScale, textStartY);
			textPath.lineTo(textStartX + textWidth / 2f / imageScale, textEndY);
		} else {
			textPath.moveTo(textStartX, textStartY);
			textPath.lineTo(textEndX, textEndY);
		}
		// Mapping the path through imageMatrix makes the text follow the image's scale, rotation
		// and offset.
		textPath.transform(imageMatrix);
		canvas.drawTextOnPath(text, textPath, 0, 0, textPaint);
		// The path is cleared after use because moveTo and lineTo append to it, and each draw
		// rebuilds it.
		textPath.reset();

	}

	public void updateMatrix() {
		if (image == null) {
			return;
		}
		int scaleImageWidth = (int) (image.getWidth() * imageScale);
		int scaleImageHeight = (int) (image.getHeight() * imageScale);
		// updateCorners has to run first, because it sets imageOffsetX/Y and the bound size that
		// postTranslate and layoutView read. The frame rectangle is the scaled image grown by
		// framePadding on each side.
		updateCorners(-framePadding, -framePadding, scaleImageWidth + framePadding, scaleImageHeight + framePadding, imageDegree);
		imageMatrix.setScale(imageScale, imageScale);
		// Order matters: scale at the origin, rotate about the scaled image's centre, then shift
		// so the rotated bounding box starts half a handle in from the view's top-left, the same
		// shift that updateCorners applies to the corners.
		imageMatrix.postRotate(imageDegree % 360, scaleImageWidth / 2, scaleImageHeight / 2);
		imageMatrix.postTranslate(imageOffsetX + controlWidth / 2, imageOffsetY + controlHeight / 2);
		layoutView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 如果不可编辑，不处理触屏事件
		if (!editable) {
			// When not editable, events go to View's default handling and the image can't be
			// changed.
			return super.onTouchEvent(event);
		}
		Point p;
		// Two-finger gestures read only pointers 0 and 1.
		if (event.getPointerCount() > 1) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN: {
				float xc0 = event.getX(0);
				float xc1 = event.getX(1);
				float yc0 = event.getY(0);
				float yc1 = event.getY(1);
				float x = xc1 - xc0;
				float y = yc1 - yc0;
				// 计算开始显示距离
				startDistance = (float) Math.sqrt(x * x + y * y);
				// baseDistance and startAngle stay fixed for the gesture, so each move's scale and
				// turn are measured against the fingers at this second-finger down and applied on
				// top of startScale and startDegree. atan2 receives (dx, dy), so the angle is
				// measured from the vertical axis; only differences of it are used.
				baseDistance = startDistance;
				// 计算开始角度
				startAngle = (float) Math.toDegrees(Math.atan2(x, y));

				// Start pointers are stored in parent coordinates, so moving the view during the
				// gesture doesn't shift them.
				startPointer0.set(event.getX(0) + left, event.getY(0) + top);
				startPointer1.set(event.getX(1) + left, event.getY(1) + top);
			}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Saves the current degree and scale as the base that the next gesture builds on.
				startDegree = imageDegree;
				startScale = imageScale;
				touchMode = 0;
				break;
			case MotionEvent.ACTION_MOVE: {
				float xc0 = event.getX(0);
				float xc1 = event.getX(1);
				float yc0 = event.getY(0);
				float yc1 = event.getY(1);
				float x = xc1 - xc0;
				float y = yc1 - yc0;
				// 计算当前显示距离
				currentPointer0.set(event.getX(0) + left, event.getY(0) + top);
				currentPointer1.set(event.getX(1) + left, event.getY(1) + top);
				float distance = (float) Math.sqrt(x * x + y * y);
				// A ratio to the distance at gesture start: fingers going from 200 px to 300 px
				// apart give 1.5 times startScale.
				float fitScale = distance / baseDistance;
				// 计算当前角度
				currentAngle = (float) Math.toDegrees(Math.atan2(x, y));
				// 计算角度差值
				float angle = startAngle - currentAngle;
				// Math.round keeps imageDegree in whole degrees.
				imageDegree = Math.round((startDegree + angle) / 1);
				imageScale = startScale * fitScale;
				// The scale is held within [minScale, 2].
				if (imageScale <= minScale) {
					imageScale = minScale;
				} else if (imageScale >= 2f) {
					imageScale = 2f;
				}
				// 移动
				centerPoint.x += (currentPointer0.x + currentPointer1.x - startPointer0.x - startPointer1.x) / 2;
				centerPoint.y += (currentPointer0.y + currentPointer1.y - startPointer0.y - startPointer1.y) / 2;

				// 更新图片变换
				updateMatrix();
				// Translation is incremental: the start pointers advance to the current ones, so
				// the next move adds only its own step, unlike the scale and angle.
				startPointer0.set(currentPointer0);
				startPointer1.set(currentPointer1);
			}
				break;
			}

		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				p = new Point(left, top);
				// 触屏开始，记录上次触屏位置
				lastTouch.set(event.getX() + p.x, event.getY() + p.y);
				// hitTest takes view-local coordinates because controlPoint is in view
				// coordinates, while lastTouch is kept in parent coordinates for the move deltas.
				touchMode = hitTest(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				startDegree = imageDegree;
				startScale = imageScale;
				touchMode = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				p = new Point(left, top);
				// 记录触屏位置
				currentTouch.set(event.getX() + p.x, event.getY() + p.y);
				// 移动两点距离
				if (distance(currentTouch, lastTouch) == 0) {
					break;
				}
				if (touchMode == 2) {// 缩放和旋转
					// Scale is absolute here: the touch's distance from centerPoint over the
					// unscaled image's half-diagonal. Example: a 200x150 image has a half-diagonal
					// of 125, so a touch 250 px from the centre gives scale 2, which is then held
					// within [minScale, 2].
					int halfImageWidth = image.getWidth() / 2;
					int halfImageHeight = image.getHeight() / 2;
					// 图片对角线
					float diagonal = (float) Math.sqrt(halfImageWidth * halfImageWidth + halfImageHeight * halfImageHeight);
					// 计算缩放比例
					float fitScale = distance(centerPoint, currentTouch) / diagonal;
					if (fitScale <= minScale) {
						fitScale = minScale;
					} else if (fitScale >= 2f) {
						fitScale = 2f;
					}
					// 计算旋转角度
					double a = distance(centerPoint, lastTouch);
					// The law of cosines on the triangle centre, last touch and current touch
					// gives the angle the finger swept around the centre. Rounding can push the
					// cosine above 1, where acos would return NaN, so it is held at 1.
					double b = distance(lastTouch, currentTouch);
					double c = distance(centerPoint, currentTouch);
					double cosVal = (a * a + c * c - b * b) / (2 * a * c);
					if (cosVal >= 1)
						cosVal = 1;
					float angle = (float) radiansToDegrees(Math.acos(cosVal));
					// 向量
					PointF A = new PointF(lastTouch.x - centerPoint.x, lastTouch.y - centerPoint.y);
					PointF B = new PointF(currentTouch.x - centerPoint.x, currentTouch.y - centerPoint.y);
					// The cross product's sign picks the direction: with y pointing down, a
					// positive value means the finger moved clockwise on screen, which is the way
					// a positive Matrix rotation turns, so the handle follows the finger.
					if (A.x * B.y - A.y * B.x < 0) {
						angle = -angle;
					}
					imageDegree += angle;
					imageScale = fitScale;

					updateMatrix();
				} else if (touchMode == 1) {// 移动
					// A move needs only a new layout position; the matrix is relative to the view
					// and stays as it is.
					centerPoint.x += currentTouch.x - lastTouch.x;
					centerPoint.y += currentTouch.y - lastTouch.y;
					System.out.println(this + "move = " + centerPoint);
					layoutView();
				}
				// 记录本次触屏位置
				lastTouch.set(currentTouch);
			}
		}
		// When editable, every event is consumed, so the view keeps receiving the rest of the
		// gesture.
		return true;
	}

	private void updateCorners(int imageLeft, int imageTop, int imageRight, int imageBottom, float imageDegree) {
		// 画布上原始的四个点
		Point frameTopLeft = new Point(imageLeft, imageTop);
		Point frameTopRight = new Point(imageRight, imageTop);
		Point frameBottomRight = new Point(imageRight, imageBottom);
		Point frameBottomLeft = new Point(imageLeft, imageBottom);

		Point frameCenter = new Point((imageLeft + imageRight) / 2, (imageTop + imageBottom) / 2);

		// 绕中心点旋转角度后的点
		topLeftPoint = rotatePoint(frameCenter, frameTopLeft, imageDegree);
		topRightPoint = rotatePoint(frameCenter, frameTopRight, imageDegree);
		bottomRightPoint = rotatePoint(frameCenter, frameBottomRight, imageDegree);
		bottomLeftPoint = rotatePoint(frameCenter, frameBottomLeft, imageDegree);

		// left takes the largest x and right the smallest, so boundWidth is the rotated box's
		// width; top and bottom work the same way for boundHeight.
		int left = maxOf(topLeftPoint.x, topRightPoint.x, bottomRightPoint.x, bottomLeftPoint.x);
		int right = minOf(topLeftPoint.x, topRightPoint.x, bottomRightPoint.x, bottomLeftPoint.x);
		boundWidth = left - right;

		int top = maxOf(topLeftPoint.y, topRightPoint.y, bottomRightPoint.y, bottomLeftPoint.y);
		int bottom = minOf(topLeftPoint.y, topRightPoint.y, bottomRightPoint.y, bottomLeftPoint.y);
		boundHeight = top - bottom;

		Point boundCenter = new Point((left + right) / 2, (top + bottom) / 2);

		// Shifts the box so its smallest corner lands at the origin. Example: a 100x100 rectangle
		// turned 45° has corners about 71 px from its centre (50, 50), an x range of -21 to 121,
		// boundWidth 142 and box centre 50, so imageOffsetX is 71 - 50 = 21.
		imageOffsetX = boundWidth / 2 - boundCenter.x;
		imageOffsetY = boundHeight / 2 - boundCenter.y;

		// The corners get the same offset plus half a handle that updateMatrix's postTranslate
		// gives the image, so the frame and the picture line up.
		int halfControlWidth = controlWidth / 2;
		int halfControlHeight = controlHeight / 2;

		// 对齐坐标轴
		topLeftPoint.x += imageOffsetX + halfControlWidth;
		topRightPoint.x += imageOffsetX + halfControlWidth;
		bottomRightPoint.x += imageOffsetX + halfControlWidth;
		bottomLeftPoint.x += imageOffsetX + halfControlWidth;

		topLeftPoint.y += imageOffsetY + halfControlHeight;
		topRightPoint.y += imageOffsetY + halfControlHeight;
		bottomRightPoint.y += imageOffsetY + halfControlHeight;
		bottomLeftPoint.y += imageOffsetY + halfControlHeight;
		// controlPoint is the same Point object as the chosen corner, and it is replaced on every
		// call.
		controlPoint = getCorner(controlLocation);
	}

	private Point getCorner(int corner) {
		// 0 is top-left, 1 top-right, 2 bottom-right and 3 bottom-left; any other value falls back
		// to top-left.
		switch (corner) {
		case 0:
			return topLeftPoint;
		case 1:
			return topRightPoint;
		case 2:
			return bottomRightPoint;
		case 3:
			return bottomLeftPoint;
		default:
			return topLeftPoint;
		}
	}

	/**
	 * 取一组数中最大值
	 */
	public int maxOf(Integer... points) {
		// Arrays.asList wraps the boxed varargs array, so sorting reorders that array and leaves
		// the largest value last.
		List<Integer> values = Arrays.asList(points);
		Collections.sort(values);
		return values.get(values.size() - 1);
	}

	/**
	 * 取一组数中最小值
	 */
	public int minOf(Integer... points) {
		// The same sort leaves the smallest value first.
		List<Integer> values = Arrays.asList(points);
		Collections.sort(values);
		return values.get(0);
	}

	/**
	 * 绕中心点旋转一点
	 * 
	 * @param rotateCenter
	 *            中心点
	 * @param rotatePoint
	 *            被旋转的点
	 * @param rotateDegree
	 *            旋转的角度
	 * @return 旋转后的点
	 */
	public static Point rotatePoint(Point rotateCenter, Point rotatePoint, float rotateDegree) {
		// 旋转点偏离X和Y坐标距离
		Point pointOffset = new Point();
		pointOffset.x = rotatePoint.x - rotateCenter.x;
		pointOffset.y = rotatePoint.y - rotateCenter.y;
		// 旋转后偏移量
		Point degreeOffset = new Point();

		// 中心点到旋转点的距离
		double radius = Math.sqrt(pointOffset.x * pointOffset.x + pointOffset.y * pointOffset.y);
		// A point on the centre returns the centre Point object itself rather than a new one.
		if (pointOffset.x == 0 && pointOffset.y == 0)
			return rotateCenter;

		// 已知旋转点的坐标，半径以及当前点对应的角度，可以得出当前点的直角坐标
		double angle = 0;
		// The offset's angle is rebuilt quadrant by quadrant from asin values, giving 0 to 2π;
		// with y pointing down, growing angles turn clockwise on screen. Example: offset (0, 10)
		// takes the first branch, with asin(1) = π/2.
		if (pointOffset.x >= 0 && pointOffset.y >= 0) {
			angle = Math.asin(pointOffset.y / radius);
		} else if (pointOffset.x < 0 && pointOffset.y >= 0) {
			angle = Math.PI / 2 + Math.asin(Math.abs(pointOffset.x) / radius);
		} else if (pointOffset.x < 0 && pointOffset.y < 0) {
			angle = Math.PI + Math.asin(Math.abs(pointOffset.y) / radius);
		} else if (pointOffset.x >= 0 && pointOffset.y < 0) {
			angle = Math.PI * 3 / 2 + Math.asin(pointOffset.x / radius);
		}
		// Adds the rotation in degrees, converts back and rounds to whole pixels: turning offset
		// (0, 10) by 90° gives angle π and offset (-10, 0).
		angle = degreesToRadians(radiansToDegrees(angle) + rotateDegree);
		degreeOffset.x = (int) Math.round(radius * Math.cos(angle));
		degreeOffset.y = (int) Math.round(radius * Math.sin(angle));
		// 旋转后坐标
		degreeOffset.x += rotateCenter.x;
		degreeOffset.y += rotateCenter.y;
		return degreeOffset;
	}

	/**
	 * 判断触屏点是否落在控制图标上
	 * 
	 * @return 2 控制图标，1 图片
	 */
	private int hitTest(float x, float y) {
		PointF touchPoint = new PointF(x, y);
		PointF controlPointF = new PointF(controlPoint);
		double distance = distance(touchPoint, controlPointF);
		// The hit radius is the smaller handle side, not half of it, so the hit area reaches past
		// the drawn handle: a 40x48 handle answers touches within 40 px of its centre.
		double settingDistance = Math.min(controlWidth, controlHeight);
		if (distance < settingDistance) {
			return 2;// 控制图标
		}
		return 1;// 图标
	}

	/**
	 * 获取当前的旋转角度
	 */
	public float getImageDegree() {
		return imageDegree;
	}

	/**
	 * 设置旋转角度
	 */
	public void setImageDegree(float imageDegree) {
		// An equal value skips the matrix rebuild.
		if (this.imageDegree != imageDegree) {
			this.imageDegree = imageDegree;
			updateMatrix();
		}
	}

	/**
	 * 获取当前的缩放比例
	 */
	public float getImageScale() {
		return imageScale;
	}

	/**
	 * 设置当前的缩放比例
	 */
	public void setImageScale(float imageScale) {
		if (this.imageScale != imageScale) {
			this.imageScale = imageScale;
			// Only the upper limit of 2 is applied here.
			if (this.imageScale >= 2f) {
				this.imageScale = 2f;
			}
			updateMatrix();
		}
	}

	public void setImageMinScale(float minScale) {
		// minScale is static, so this changes the lower limit for every SingleTouchView.
		SingleTouchView.minScale = minScale;
	}

	/**
	 * 获取控制图标
	 */
	public Drawable getControlDrawable() {
		return controlDrawable;
	}

	/**
	 * 设置控制图标
	 */
	public void setControlDrawable(Drawable controlDrawable) {
		this.controlDrawable = controlDrawable;
		// The intrinsic size becomes the handle size used by layout and hitTest; updateMatrix then
		// re-places the corners and the image.
		controlWidth = controlDrawable.getIntrinsicWidth();
		controlHeight = controlDrawable.getIntrinsicHeight();
		updateMatrix();
	}

	/**
	 * 获取图片留白
	 */
	public int getFramePadding() {
		return framePadding;
	}

	/**
	 * 设置图片留白
	 */
	public void setFramePadding(int framePadding) {
		if (this.framePadding == framePadding) {
			return;
		}
		// The argument is in dp and is stored in pixels.
		this.framePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, framePadding, displayMetrics);
		updateMatrix();
	}

	/**
	 * 编辑框颜色
	 */
	public int getFrameColor() {
		return frameColor;
	}

	/**
	 * 编辑框颜色
	 */
	public void setFrameColor(int frameColor) {
		if (this.frameColor == frameColor) {
			return;
		}
		this.frameColor = frameColor;
		// The paint is updated as well, since initPaints creates it only once.
		framePaint.setColor(frameColor);
		invalidate();
	}

	/**
	 * 编辑框线宽
	 */
	public int getFrameWidth() {
		return frameWidth;
	}

	/**
	 * 编辑框线宽，单位dp
	 */
	public void setFrameWidth(int frameWidth) {
		if (this.frameWidth == frameWidth) {
			return;
		}
		// Converts dp to pixels and applies the result to the paint.
		this.frameWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, frameWidth, displayMetrics);
		framePaint.setStrokeWidth(this.frameWidth);
		invalidate();
	}

	/**
	 * 设置控制图片位置
	 */
	public void setControlLocation(int controlLocation) {
		if (this.controlLocation == controlLocation) {
			return;
		}
		this.controlLocation = controlLocation;
		updateMatrix();
	}

	/**
	 * 获取控制图片位置
	 */
	public int getControlLocation() {
		return controlLocation;
	}

	/**
	 * 获取中心点
	 */
	public PointF getCenterPoint() {
		return centerPoint;
	}

	/**
	 * 设置在父控件中的中心点
	 */
	public void setCenterPoint(PointF centerPoint) {
		// The caller's PointF is kept, not copied, so later drags change that object, and
		// getCenterPoint returns it live.
		this.centerPoint = centerPoint;
		layoutView();
	}

	/**
	 * 设置可编辑
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		invalidate();
	}

	/**
	 * 二维坐标里两点间的距离
	 */
	private float distance(PointF startPoint, PointF endPoint) {
		float dx = endPoint.x - startPoint.x;
		float dy = endPoint.y - startPoint.y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		// setupTextPaint reads this on each draw.
		this.textSize = textSize;
	}

	/**
	 * 获取文本
	 */
	public String getText() {
		return text;
	}

	/**
	 * 设置文本
	 * 
	 * @param text
	 *            文本
	 * @param startX
	 *            起始横坐标
	 * @param startY
	 *            起始纵坐标，同时作为终止纵坐标
	 * @param endX
	 *            终止横坐标
	 * @param textCurved
	 *            文本是否弧形
	 */
	public void setText(String text, int startX, int startY, int endX, boolean textCurved) {
		// endY is set to startY, which gives a horizontal path.
		setText(text, startX, startY, endX, startY, textCurved);
	}

	/**
	 * 设置文本
	 * 
	 * @param text
	 *            文本
	 * @param startX
	 *            起始横坐标
	 * @param startY
	 *            起始纵坐标
	 * @param endX
	 *            终止横坐标
	 * @param endY
	 *            终止纵坐标
	 * @param textCurved
	 *            文本是否弧形
	 */
	public void setText(String text, int startX, int startY, int endX, int endY, boolean textCurved) {
		this.text = text;
		this.textStartX = startX;
		this.textStartY = startY;
		this.textEndX = endX;
		this.textEndY = endY;
		this.textCurved = textCurved;
		// The matrix is rebuilt only for non-empty text; onDraw skips drawing empty or null text.
		if (!TextUtils.isEmpty(text)) {
			updateMatrix();
		}
	}

	/**
	 * 弧度转化成角度
	 */
	public static double radiansToDegrees(double radians) {
		return radians * 180 / Math.PI;
	}

	/**
	 * 角度转化成弧度
	 */
	public static double degreesToRadians(double degrees) {
		return degrees * Math.PI / 180;
	}
}
