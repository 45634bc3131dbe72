package com.alrilio.widget;

import android.support.v4.view.ViewPager;

/**
 * An indicator bound to a ViewPager. It is itself a page change listener, and
 * setOnPageChangeListener lets outside code receive the same events.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
	/**
	 * 绑定指示器和ViewPager
	 * 
	 * @param view
	 */
	void setViewPager(ViewPager view);

	/**
	 * 绑定指示器和ViewPager
	 * 
	 * @param view
	 * @param initialPosition
	 */
	void setViewPager(ViewPager view, int initialPosition);

	/**
	 * 通知指示器选中第几项
	 * 
	 * @param item
	 */
	void setCurrentItem(int item);

	/**
	 * 设置监听
	 * 
	 * @param listener
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * 通知ViewPager 数据发生变化
	 */
	void notifyDataSetChanged();

}
