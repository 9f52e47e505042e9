/*
 * Sizes an ImageView so that it keeps its drawable's intrinsic aspect ratio, with an XML mode
 * choosing whether the width, the height or both drive the size. The constructor reads the mode
 * flags, an optional ancestor id and two ratios once. onMeasure subtracts padding from the offered
 * size and may cap it by a fraction of that ancestor's size. It then builds exact measure specs
 * from the drawable's proportions, and falls back to plain ImageView measuring otherwise.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean measureByWidth;
	private final boolean measureByHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        //Expected MeasureMode: 0 - none; 1 - width; 2 - height; or 3 - both.
        measureByWidth = ((a.getInt(R.styleable.AspectRatioImageView_measureMode, 0) & 1) == 1);
        measureByHeight = ((a.getInt(R.styleable.AspectRatioImageView_measureMode, 0) & 2) == 2);
        // NO_ID means no ancestor cap; the ratios default to 1, and onMeasure applies the cap only
        // when one of them differs from 1.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1);
        a.recycle();
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int pl = getPaddingLeft(), pr = getPaddingRight();
		int pt = getPaddingTop(), pb = getPaddingBottom();

		// Only the size part of each spec is read. Padding larger than the spec makes these values
		// negative.
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - (pl + pr);
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - (pt + pb);
		
		if(parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// Only ancestors are searched, nearest first, up to the window's root; the view's own id
			// is never matched.
			for(ViewParent ancestor = getParent(); ancestor instanceof View; ancestor = ancestor.getParent()) {
				View parent = (View) ancestor;
				if(parent.getId() == parentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					double cap;
					
					if(lp != null) {
						// A fixed layout size is preferred, because MATCH_PARENT (-1) and
						// WRAP_CONTENT (-2) are not positive and fall back to the ancestor's last
						// measured size. For example, ratio 0.5, layout width 800 and 20 px of
						// padding give a cap of 380.
						cap = widthRatio * ((lp.width > 0)?lp.width:parent.getMeasuredWidth()) - (pl + pr); 
						
						// The cap can only shrink the size, and a cap of zero or less is ignored.
						if(cap > 0 && desiredWidth > cap)
							desiredWidth = cap;
						
						cap = heightRatio * ((lp.height > 0)?lp.height:parent.getMeasuredHeight()) - (pt + pb);
						
						if(cap > 0 && desiredHeight > cap)
							desiredHeight = cap;
					}
					
					break;
				}
			}
		}
		
		Drawable drawable = getDrawable();
		
		if(drawable != null) {
			double scale, realWidth, w, h;
			
			if(measureByWidth && measureByHeight) {
				realWidth = drawable.getIntrinsicWidth();
				double realHeight = drawable.getIntrinsicHeight();
				
				if(realWidth > 0 && realHeight > 0) {
					//Calculate scale.
					scale = Math.abs(desiredWidth / realWidth);
					// The smaller of the two scales fits the drawable inside the box, and Math.abs
					// keeps the scale positive when padding made a size negative. For example, a
					// 400x300 box and a 200x100 drawable give scales 2 and 3, so the result is
					// 400x200.
					scale = Math.min(scale, Math.abs(desiredHeight / realHeight));
					//Finally, calculate results.
					w = 0.5 + realWidth * scale;
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					h = 0.5 + realHeight * scale;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)w + pl + pr, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)h + pt + pb, MeasureSpec.EXACTLY));
					return;
				}
			} else if(measureByWidth) {
				realWidth = drawable.getIntrinsicWidth();
				
				if(realWidth > 0) {
					//Calculate results.
					h = 0.5 + desiredWidth * drawable.getIntrinsicHeight() / realWidth;
					// The incoming width spec is kept and only the height is forced. For example,
					// a width of 300 and a 200x100 drawable give a height of 150 plus padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)h + pt + pb, MeasureSpec.EXACTLY));
					return;
				}
			} else if(measureByHeight) {
				double realHeight = drawable.getIntrinsicHeight();
				
				if(realHeight > 0) {
					//Calculate results.
					w = 0.5 + desiredHeight * drawable.getIntrinsicWidth() / realHeight;
					// This mirrors the width-driven case: the height spec is kept and the width
					// follows the drawable's proportions.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)w + pl + pr, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
		}
    
		// Reached with no drawable, with mode 0, or when the intrinsic size is not positive (a
		// ColorDrawable reports -1).
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
