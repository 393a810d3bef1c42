/*
 * A two-state switch built from the switch_button layout. Every constructor inflates that layout,
 * keeps its left, right and icon images, shows the location icon and applies the unchecked state.
 * setChecked stores the flag and swaps the left and right drawables, and setIcon replaces the icon
 * image. Callers change the state only through setChecked.
 */
package com.evmedex.streetbee.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ru.streetbee.app.R;

public class SwitchButton extends FrameLayout implements View.OnClickListener {

	public static enum ButtonTypes {
		Location, Audio, Video, Photo
	};

	ImageView ivLeft;
	ImageView ivRigth;
	ImageView ivIcon;

	/**
	 * Still false when initWithType runs from the constructors, because field initializers run
	 * right after the super call.
	 */
	boolean mIsChecked = false;

	public SwitchButton(Context context) {
		super(context);
		initWithType(ButtonTypes.Location);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithType(ButtonTypes.Location);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initWithType(ButtonTypes.Location);
	}

	/**
	 * In the checked state the right image shows check_on and the left is inactive. setTurnedOff
	 * mirrors this, with check_off on the left.
	 */
	private void setTurnedOn() {
		ivRigth.setImageResource(R.drawable.check_on);
		ivLeft.setImageResource(R.drawable.check_inactive);
	}

	private void setTurnedOff() {
		ivRigth.setImageResource(R.drawable.check_inactive);
		ivLeft.setImageResource(R.drawable.check_off);
	}

	/**
	 * @return the mIsChecked
	 */
	public boolean isChecked() {
		return mIsChecked;
	}

	/**
	 * @param isChecked
	 *            the mIsChecked to set
	 */
	public void setChecked(boolean isChecked) {
		mIsChecked = isChecked;
		if (isChecked) {
			setTurnedOn();
		} else {
			setTurnedOff();
		}
	}

	public void setIcon(ButtonTypes type) {

		switch (type) {
		case Location:
			ivIcon.setImageResource(R.drawable.icon_location);
			break;
		case Audio:
			ivIcon.setImageResource(R.drawable.icon_audio);
			break;
		case Video:
			ivIcon.setImageResource(R.drawable.icon_video);
			break;
		case Photo:
			ivIcon.setImageResource(R.drawable.icon_photo);
			break;
		default:
			break;
		}
	}

	private void initWithType(ButtonTypes type) {
		// Clears earlier children, so a repeated call leaves a single inflated layout.
		removeAllViews();
		View v = LayoutInflater.from(getContext()).inflate(R.layout.switch_button, null);

		ivLeft = (ImageView)v.findViewById(R.id.image_view_left);
		ivRigth = (ImageView)v.findViewById(R.id.image_view_rigth);
		ivIcon = (ImageView)v.findViewById(R.id.image_view_icon);
		setIcon(type);

		setChecked(mIsChecked);
		addView(v);

	}

	@Override
	public void onClick(View v) {

	}
}
