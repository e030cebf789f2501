/*
 * One side-menu row with an accent-tinted icon, a title and a selection indicator. initViews
 * inflates the row and sets its unselected look. A click on the row marks it selected and reports
 * true to the checked listener, and setSelected switches the background, indicator and title color
 * between the two looks. Title and icon can come from the MyMenu XML attributes or from the
 * convenience constructors.
 */
package com.peltalio.laguremixdancel.componentui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltalio.laguremixdancel.R;
import com.peltalio.laguremixdancel.listeners.OnToggleListener;

public class SideMenuItem extends LinearLayout {

	private LinearLayout container;
	private ImageView icon;
	/**
	 * Theme colorAccent, used to tint the icon.
	 */
	public int accentColor;
	private int selectedBgColor;
	private View selectedIndicator;
	private TextView titleView;
	private int iconResId;
	private OnToggleListener checkedListener;
	private boolean selected = false;

	public SideMenuItem(Context context) {
		super(context);
		initViews(context);
	}

	public SideMenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
		applyAttributes(attrs);
	}

	public SideMenuItem(Context context, int iconId, int title) {
		super(context);
		initViews(context);
		icon.setImageResource(iconId);
		titleView.setText(title);
	}

	public SideMenuItem(Context context, int iconId, String title) {
		super(context);
		initViews(context);
		icon.setImageResource(iconId);
		titleView.setText(title);
		// applyAttributes(null) does nothing, so this constructor only uses the given icon and
		// title.
		applyAttributes(null);
	}

	public SideMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
		applyAttributes(attrs);
	}

	private void initViews(Context context) {

		selectedIndicator = findViewById(R.id.selectedView);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row is inflated into this layout before the child lookups, which depend on it.
		inflater.inflate(R.layout.residemenu_item, this);
		icon = (ImageView) findViewById(R.id.iv_icon);
		titleView = (TextView) findViewById(R.id.tv_title);
		container = (LinearLayout) findViewById(R.id.myLayoutMenuItem);
		selectedIndicator = findViewById(R.id.selectedView);

		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
		// Background used while selected; unselected rows use the transparent selector drawable
		// instead.
		selectedBgColor = Color.parseColor("#ff2d3035");
		accentColor = typedValue.data;
		titleView.setTextColor(Color.parseColor("#ffe0e0e0"));
		selectedIndicator.setVisibility(View.INVISIBLE);
		icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		container.setBackgroundResource(R.drawable.button_selector_transparent);
		
		// Every click reports true, even on a row that is already selected; SideMenu decides what
		// stays selected.
		container.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setSelected(true);
				if(checkedListener != null) checkedListener.onToggle(true);
			}
		});
	}
	
	public void setOnCheckedListener(OnToggleListener listener){
		checkedListener = listener;
	}

	private void applyAttributes(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray typedArray = this.getContext().obtainStyledAttributes(
					attrs, R.styleable.MyMenu);
			String title = typedArray.getString(R.styleable.MyMenu_menuTitle);
			// A missing icon attribute leaves iconResId at -1, and that value is still passed to
			// setImageResource below.
			iconResId = typedArray.getResourceId(R.styleable.MyMenu_menuIcon, -1);

			if (title != null) {
				titleView.setText(title);
			}

			icon.setImageResource(iconResId);
			
			typedArray.recycle();
		}
	}

	public void setIcon(int resId) {
		icon.setImageResource(resId);
	}

	public void setTitle(int resId) {
		titleView.setText(resId);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	@Override
	public void setSelected(boolean selected) {
		
		this.selected = selected;
		if(selected){
			container.setBackgroundColor(selectedBgColor);
			selectedIndicator.setVisibility(View.VISIBLE);
			titleView.setTextColor(Color.parseColor("#ffffffff"));
		}
		else{
			container.setBackgroundResource(R.drawable.button_selector_transparent);
			selectedIndicator.setVisibility(View.INVISIBLE);
			titleView.setTextColor(Color.parseColor("#ffbdbdbd"));
		}	
	}

}
