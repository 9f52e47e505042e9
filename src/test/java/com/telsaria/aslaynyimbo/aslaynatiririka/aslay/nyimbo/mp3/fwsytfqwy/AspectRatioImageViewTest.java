/*
 * Measures AspectRatioImageView under given modes and caps and checks the sizes it picks; it also
 * checks where TimeFormatter switches to hours. measure builds the view from XML-style attributes
 * and gives it a 200x100 drawable. It then nests the view two levels below a 400x400 frame that
 * carries the id named in parentId.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/** A 200x100 drawable in a view with the given attrs, inside a 400x400 ancestor @id/recycler. */
	private AspectRatioImageView measure(String mode, String widthRatio, String heightRatio, int widthSpec, int heightSpec)
	{
		// The attributes reach the view's constructor as strings, so the view's own parsing of the
		// mode, the ancestor id and the ratios is what runs.
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.measureMode, mode)
			.addAttribute(R.attr.parentId, "@id/recycler");
		// A null ratio is left out entirely, so that axis gets no cap from the ancestor.
		if (widthRatio != null)
		{
			attrs.addAttribute(R.attr.parentWidthRatio, widthRatio);
		}
		if (heightRatio != null)
		{
			attrs.addAttribute(R.attr.parentHeightRatio, heightRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(200, 100);
		view.setImageDrawable(drawable);
		// The ancestor sits two levels up rather than as the direct parent, so the view has to
		// search past its parent to find it.
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(R.id.recycler);
		// Layout params alone give the ancestor its 400x400 size; it is never measured or laid out
		// here.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout parent = new FrameLayout(context);
		ancestor.addView(parent);
		parent.addView(view);
		view.measure(widthSpec, heightSpec);
		return view;
	}

	private static int exactly(int size)
	{
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	private static void assertSize(int width, int height, View view)
	{
		// Comparing "WxH" strings puts both numbers into a failure message.
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void sizesFromTheDrawableByMeasureModeUnderTheAncestorCap()
	{
		// An unspecified height lets a mode that works by width derive the height freely.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// By width: the height follows the drawable's 2:1 ratio.
		assertSize(300, 150, measure("width", null, null, exactly(300), unspecified));
		// By height: the width follows it.
		assertSize(120, 60, measure("height", null, null, MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), exactly(60)));
		// Both: the smaller scale fits both axes.
		assertSize(300, 150, measure("both", null, null, exactly(300), exactly(300)));
		// The ancestor caps the height at a quarter of its 400: 100, so the width shrinks to 200.
		assertSize(200, 100, measure("both", null, "0.25", exactly(300), exactly(300)));
		// By width with a half-width cap (200): the height comes from the capped width, the width stays.
		assertSize(300, 100, measure("width", "0.5", null, exactly(300), unspecified));
		// No mode: the drawable's ratio plays no part.
		assertSize(300, 300, measure("none", "0.5", null, exactly(300), exactly(300)));

		// In a window where no ancestor has the id, the search ends at the window's root: no cap.
		AspectRatioImageView alone = measure("width", "0.5", null, exactly(300), unspecified);
		((ViewGroup)alone.getParent()).removeView(alone);
		Robolectric.setupActivity(Activity.class).setContentView(alone);
		alone.measure(exactly(300), unspecified);
		assertSize(300, 150, alone);
	}

	@Test
	public void timeFormatterSwitchesToHoursAtAnHour()
	{
		assertEquals("0:00", TimeFormatter.format(0));
		// 3599999 ms truncates to 3599 seconds, which is still under an hour: 59 minutes and 59
		// seconds.
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("1:01:05", TimeFormatter.format(3665000));
	}
}
