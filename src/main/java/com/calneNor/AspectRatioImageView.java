package com.calneNor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that lets the developer specify the width, height or both so that
 * the image scales proportionally.
 * 
 * @see ImageView
 * 
 */
public class AspectRatioImageView extends ImageView {
	/** If rescaling windowWidth, preserve image width aspect. */
	private final boolean matchWidth;
	/** If rescaling windowHeight, preserve image height aspect. */
	private final boolean matchHeight;
	private final double widthRatio;
	private final double heightRatio;

	/** Id of the ancestor view whose size limits this view, or -1. */
	private final int parentId;


	/**
	 * Constructor.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);


		//  Check for attributes and set values.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyleAttr, 0);

		// Bit 0x0001 of the matchDimension flags sets matchWidth and bit 0x0002 sets
		// matchHeight. Both may be set, and the default 0 sets neither.
		matchWidth =  ((a.getInt( R.styleable.AspectRatioImageView_matchDimension, 0x0000 ) & 0x0001) == 0x0001);
		matchHeight = ((a.getInt( R.styleable.AspectRatioImageView_matchDimension, 0x0000 ) & 0x0002) == 0x0002);

		// -1 means no limiting ancestor. Each ratio defaults to 1, which leaves the ancestor's
		// size unscaled.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1f);

		// Every value is already copied into a final field, so the TypedArray can be returned to
		// the pool here.
		a.recycle();

	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);


		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();

		double maxWidth, maxHeight;
		// Content box size, e.g. a 400 spec with 16 + 16 padding gives 368.
		double windowWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double windowHeight = MeasureSpec.getSize(heightMeasureSpec)
				- paddingY;

		// The ancestor is looked up only when an id is given and at least one ratio differs from
		// 1.
		if (parentId != -1  && (widthRatio != 1.0 || heightRatio != 1.0)){

			//  find the specified parent view
			View parent = getParent() instanceof View ? (View) this.getParent() : null;

			// Stops at the first ancestor whose id matches; later matches higher up are ignored.
			LOOP: while (parent != null){
				if (parent.getId() == this.parentId){

					//  find the layout parameters
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					// A positive layout size wins, because MATCH_PARENT and WRAP_CONTENT are
					// negative. Example: width 1000, ratio 0.5 and padding 32 give 468. A limit
					// only ever shrinks the window, and a limit that is not positive is ignored.
					if (lp != null){

						//  find the width -- either layoutParams or measured width
						maxWidth = lp.width > 0
									? lp.width * this.widthRatio - paddingX
									: parent.getMeasuredWidth() * this.widthRatio - paddingX;

						//  find the height -- either layoutParams or measured height
						maxHeight = lp.height > 0
									? lp.height * this.heightRatio - paddingY
									: parent.getMeasuredHeight() * this.heightRatio - paddingY;

						//  find the smaller of our measured size and the resized parent
						if (maxWidth > 0 && windowWidth > maxWidth)
							windowWidth = maxWidth;
						if (maxHeight > 0 && windowHeight > maxHeight)
							windowHeight = maxHeight;

					}

					//  break out of the loop
					break LOOP;

				}

				//  get the next parent until we are at the top of the hierarchy
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}


		final Drawable d = getDrawable();

		if (d != null) {
			// Fits the drawable inside the window at its aspect ratio. Example: a 200x100 drawable
			// in a 400x400 window gives scales 2 and 4, so scale 2 and a 400x200 result.
			if (matchWidth && matchHeight) {

				final double drawableWidth = d.getIntrinsicWidth();
				final double drawableHeight = d.getIntrinsicHeight();

				// To make sure we avoid division by zero:
				if (drawableWidth <= 0 || drawableHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				//  Scale by whichever is smaller
				final double widthScale = Math.abs(windowWidth / drawableWidth);
				final double heightScale = Math.abs(windowHeight
						/ drawableHeight);
				final double scale = Math.min(widthScale, heightScale);

				// Set the true width and height
				final int trueWidth = (int) (drawableWidth * scale + 0.5); //The 0.5 is to counter rounding errors.
				final int trueHeight = (int) (drawableHeight * scale + 0.5);

				// The view will measure at least the trueWidth and trueHeight values:
				super.onMeasure(MeasureSpec.makeMeasureSpec(trueWidth +
						paddingX, MeasureSpec.EXACTLY), MeasureSpec
						.makeMeasureSpec(trueHeight + paddingY,
								MeasureSpec.EXACTLY));
				return;
			} else if (matchWidth) {
				// Height follows the width. Example: window width 300 and a 200x100 drawable give
				// height 150 plus paddingY. The width spec is passed on unchanged even if the
				// ancestor limit shrank windowWidth.
				final int newHeightMeasureSpec;
				final double drawableWidth = d.getIntrinsicWidth();

				// A drawable with no intrinsic size reports -1, so the original height spec is
				// kept.
				if (drawableWidth > 0.0) {
					final double drawableHeight = d.getIntrinsicHeight();

					final int height = (int) (windowWidth * drawableHeight
							/ drawableWidth + 0.5f);
					newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height
							+ paddingY, MeasureSpec.EXACTLY);
				} else {
					newHeightMeasureSpec = heightMeasureSpec;
				}

				super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
				return;
			} else if (matchHeight) {

				// Mirror of the matchWidth case: width follows the height, and the height spec is
				// passed through unchanged.
				final int newWidthMeasureSpec;
				final double drawableHeight = d.getIntrinsicHeight();

				if (drawableHeight > 0.0) {
					final double drawableWidth = d.getIntrinsicWidth();

					final int width = (int) (windowHeight * drawableWidth
							/ drawableHeight + 0.5f);
					newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width
							+ paddingX, MeasureSpec.EXACTLY);
				} else {
					newWidthMeasureSpec = widthMeasureSpec;
				}

				super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
