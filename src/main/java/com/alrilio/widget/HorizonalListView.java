/*
 * Shows a row of caller-supplied views in a horizontal scroll view between left and right arrow
 * buttons, enabling each arrow only while there is more content that way. An arrow click or a
 * finger lift starts polling through a Handler every DELAY_MILLIS. Each tick updates the arrows
 * and repeats until the scroll offset stops changing. isScrolling and lastScrollX are the state
 * shared by startScroll and the handler. Clicks on a row view reach an
 * AdapterView.OnItemClickListener with the view's index in the last list passed to addChildren.
 */
package com.alrilio.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;

import java.util.ArrayList;

public class HorizonalListView extends FrameLayout {

	private static final int DELAY_MILLIS = 100;

	private static final String TAG = HorizonalListView.class.getSimpleName();

	private int lastScrollX;
	private boolean isScrolling;

	private AdapterView.OnItemClickListener listener;

	private Context context;

	private ImageButton btnLeft, btnRight;

	private HorizontalScrollView svContainer;
	private LinearLayout lnlyContainer;

	private ArrayList<View> children;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Example: content right edge 800, viewport width 300 and scrollX 500 give 800 == 300
			// + 500, so the right arrow is disabled; at scrollX 0 only the left one is, since the
			// checks are exclusive.
			int scrollX = svContainer.getScrollX();

			btnRight.setEnabled(true);
			btnLeft.setEnabled(true);

			if (scrollX == 0) {
				btnLeft.setEnabled(false);
			}
			else if (lnlyContainer.getRight() == svContainer.getWidth() + scrollX) {
				btnRight.setEnabled(false);
			}

			// Polling ends after a tick that sees no movement since the previous one, so a fling
			// keeps it going until it settles.
			if (scrollX == lastScrollX)
				isScrolling = false;
			else {
				lastScrollX = scrollX;
				handler.sendEmptyMessageDelayed(0, DELAY_MILLIS);
			}
		}
	};

	private void startScroll() {

		// Keeps a second click or touch from starting a parallel polling chain.
		if (isScrolling)
			return;

		isScrolling = true;
		lastScrollX = svContainer.getScrollX();

		handler.sendEmptyMessageDelayed(0, DELAY_MILLIS);
	}

	public HorizonalListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		isScrolling = false;

		View view = LayoutInflater.from(context).inflate(R.layout.view_horizonal_list, this);

		btnLeft = (ImageButton) view.findViewById(R.id.id_btn_left);
		btnRight = (ImageButton) view.findViewById(R.id.id_btn_right);

		svContainer = (HorizontalScrollView) view.findViewById(R.id.id_sv_list_container);
		lnlyContainer = (LinearLayout) view.findViewById(R.id.id_lnly_list_container);

		// Both start disabled; onLayout turns the right one on once content overflows.
		btnLeft.setEnabled(false);
		btnRight.setEnabled(false);

		btnLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				svContainer.arrowScroll(View.FOCUS_LEFT);
				startScroll();
			}
		});

		btnRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				svContainer.arrowScroll(View.FOCUS_RIGHT);
				startScroll();
			}
		});

		svContainer.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP)
					startScroll();

				return false;
			}
		});
	}

	public void addChildren(ArrayList<View> children) {

		for (View child : children) {

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(Utils.getPixelSize(context, "5"), 0, Utils.getPixelSize(context, "5"), 0);
			child.setLayoutParams(layoutParams);

			child.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Looks up this.children when clicked, which is the list from the latest
					// addChildren call; views from an earlier call then give -1.
					int position = HorizonalListView.this.children.indexOf(v);
					if (null != listener)
						listener.onItemClick(null, v, position, v.getId());
				}
			});

			lnlyContainer.addView(child);
		}

		this.children = children;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (lnlyContainer.getRight() > svContainer.getWidth() + svContainer.getScrollX())
			btnRight.setEnabled(true);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}
}
