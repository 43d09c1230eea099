package com.zenretor.android.ubwall.lib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores touch swiping. Pages change only through setCurrentItem.
 */
public class ViewPagerNoSwipe extends ViewPager {

	public ViewPagerNoSwipe(Context context){
		super(context);
	}

	public ViewPagerNoSwipe(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * Never takes touch events from the pages, so their own views still get them.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event){
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		return false;
	}
}
