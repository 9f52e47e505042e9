package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/**
 * The app's styleable attribute arrays, as the custom views read them. Indices of
 * AspectRatioImageView: 0 measureMode, 1 parentHeightRatio, 2 parentId, 3 parentWidthRatio.
 */
final class AppResources
{
	static final class AppStyleables
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
