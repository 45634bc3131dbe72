/*
 * Hosts a one-tab TabActivity whose only tab launches ChannelActivity, then restyles the tab
 * strip. onCreate adds the tab first, because changeTraceBg and setTabStyle both work on the
 * TabWidget's existing children and fields; run before addTab, setTabStyle would find no children
 * to style. changeTraceBg replaces the widget's bottom strip drawables through reflection, and
 * setTabStyle gives each tab its background, hides its title and centres its icon.
 */
package com.alrilio.voicebook.tianyi;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.alrilio.voicebook.R;

import java.lang.reflect.Field;

public class BookstoreActivity extends TabActivity {

	/**
	 * 不同tab的图像资源
	 */
	private int[] tabWidgetBg = {
			R.drawable.bottom_menu_0,
			R.drawable.bottom_menu_0
	};

	/**
	 * 通过反射更改TabWidget底部黄色痕迹
	 * 
	 * @param tabWidget
	 * @param left
	 * @param right
	 */
	@SuppressWarnings("unused")
	private void changeTraceBg(TabWidget tabWidget, Drawable left, Drawable right) {
		Class<?> tabWidgetClass = tabWidget.getClass();

		try {
			// The fields are looked up by name through reflection. If the platform's TabWidget
			// lacks one, NoSuchFieldException is caught and printed, and any strip not yet set
			// keeps its drawable.
			Field leftStripField = tabWidgetClass
					.getDeclaredField("mLeftStrip"); // privateInstanceField
			leftStripField.setAccessible(true);
			Drawable leftStrip = new BitmapDrawable();
			leftStripField.set(tabWidget, leftStrip);

			Field rightStripField = tabWidgetClass
					.getDeclaredField("mRightStrip"); // privateInstanceField
			rightStripField.setAccessible(true);
			Drawable rightStrip = new BitmapDrawable();
			rightStripField.set(tabWidget, rightStrip);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 应用不同tab的背景图像
	 * 
	 * @param tabWidget
	 */
	private void setTabStyle(TabWidget tabWidget) {
		int count = tabWidget.getChildCount();

		// Tab i takes its background from tabWidgetBg[i], so that array needs one entry for each
		// tab added (onCreate adds one). The icon's layout params pick how it is centred: a
		// RelativeLayout parent gets CENTER_VERTICAL, a LinearLayout parent gets CENTER gravity,
		// and any other parent type leaves the icon where it was.
		for (int i = 0; i < count; i++) {
			// 获取每个Tab的布局
			View viewChild = tabWidget.getChildAt(i);
			// 改变背景
			viewChild.setBackgroundResource(tabWidgetBg[i]);
			// 获取ICON
			View icon = viewChild.findViewById(android.R.id.icon);
			// 获取Title
			View title = viewChild.findViewById(android.R.id.title);
			// 隐藏Title
			title.setVisibility(View.GONE);
			// 重新设置图标的位置:居中
			ViewGroup.LayoutParams lp = icon.getLayoutParams();
			// 父容器不同，使用的属性同样不同
			if (lp instanceof RelativeLayout.LayoutParams)
				((RelativeLayout.LayoutParams) lp).addRule(
						RelativeLayout.CENTER_VERTICAL);
			else if (lp instanceof LinearLayout.LayoutParams)
				((LinearLayout.LayoutParams) lp).gravity = Gravity.CENTER;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ty_bookstore);

		TabHost tabHost = getTabHost();
		Resources res = getResources();
		// 第一个tab
		Intent intent = new Intent();
		intent.setClass(this, ChannelActivity.class);

		TabHost.TabSpec spec = tabHost.newTabSpec("part_0_channel");
		// The null label leaves the tab with only an icon.
		spec.setIndicator(null, res.getDrawable(R.drawable.book_center_normal));
		spec.setContent(intent);

		tabHost.addTab(spec);

		TabWidget tabWidget = getTabWidget();

		changeTraceBg(tabWidget, new BitmapDrawable(), new BitmapDrawable());
		setTabStyle(tabWidget);
	}
}
