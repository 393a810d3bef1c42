/*
 * Builds a row of small question-type icons. build clears the row, gives this view wrap-content
 * params with weight 1, and adds one ImageView per requested type through addIcon, which maps each
 * type to a drawable. setSize changes the icon edge in dp and also turns on side margins for the
 * row. Both changes apply only on the next build, because icons already shown keep the size they
 * were created with. The list form of build stops after three icons.
 */
package com.evmedex.streetbee.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.streetbee.app.R;

public class IconsFunctions extends LinearLayout {

	private Context mContext;
	/**
	 * Icon edge in dp. addIcon converts it to pixels by display density, so 24 dp at density 2.0
	 * gives 48 px.
	 */
	private int mSize = 24;
	/**
	 * Gap in dp used as each icon's right margin and, when isPadding is set, as this row's left
	 * and right margin. At density 1.5, 13 dp is 19.5 px, and the int cast keeps 19.
	 */
	private int mPeddingSize = 13;
	private boolean isPadding = false;

	public enum IconsType {
		IconGPS, IconPhoto, IconVideo, IconAudio, IconChoice, IconCheckbox, IconMultiple, IconNumber, IconDate,IconText, IconAddress, IconPhone
	};

	public IconsFunctions(Context context) {
		super(context);
		mContext = context;
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public IconsFunctions(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void build(IconsType icons[]) {
		removeAllViews();
		this.setOrientation(LinearLayout.HORIZONTAL);
		// These params replace whatever the parent assigned, so the row always wraps its content
		// and takes weight 1 inside a LinearLayout parent.
		LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		int pxPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mPeddingSize,
				getResources().getDisplayMetrics());
		if (isPadding) {
			linLayoutParam.setMargins(pxPadding, 0, pxPadding, 0);
		}
		setLayoutParams(linLayoutParam);
		for (IconsType iconsType : icons) {
			addIcon(iconsType);
		}

	}

	/**
	 * Shows at most the first three icons.
	 */
	public void build(ArrayList<IconsType> icons) {
		removeAllViews();
		this.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		int pxPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mPeddingSize,
				getResources().getDisplayMetrics());
		if (isPadding) {
			linLayoutParam.setMargins(pxPadding, 0, pxPadding, 0);
		}
		setLayoutParams(linLayoutParam);
		// Caps the count at three: five types show the first three, and an empty list shows
		// nothing.
		int maxCount = 3;
		if (maxCount > icons.size()) {
			maxCount = icons.size();
		}
		for (int i = 0; i < maxCount; i++) {
			IconsType iconsType = icons.get(i);
			addIcon(iconsType);
		}

	}

	/**
	 * Size icons in Dp
	 * 
	 * @param size
	 *            in Dp
	 */
	public void setSize(int size) {
		mSize = size;
		this.isPadding = true;
	}

	private void addIcon(IconsType icons) {
		ImageView img = new ImageView(mContext);
		int pxSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mSize, getResources()
				.getDisplayMetrics());
		int pxPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mPeddingSize,
				getResources().getDisplayMetrics());
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(pxSize, pxSize);
		// Only a right margin is set, so icons are spaced apart and the last one also leaves a
		// trailing gap.
		parms.setMargins(0, 0, pxPadding, 0);
		img.setLayoutParams(parms);

		// Every IconsType constant has a case here; the default branch would leave the image
		// empty.
		switch (icons) {
		case IconGPS:
			img.setImageResource(R.drawable.icon_compass);
			break;

		case IconPhoto:
			img.setImageResource(R.drawable.icon_photo);
			break;
		case IconVideo:
			img.setImageResource(R.drawable.icon_video);
			break;
		case IconAudio:
			img.setImageResource(R.drawable.icon_audio);
			break;
		case IconText:
			img.setImageResource(R.drawable.icon_text);
			break;
		case IconChoice:
			img.setImageResource(R.drawable.icon_choice);
			break;
		case IconCheckbox:
			img.setImageResource(R.drawable.icon_checkbox);
			break;
		case IconMultiple:
			img.setImageResource(R.drawable.icon_multiple);
			break;
		case IconNumber:
			img.setImageResource(R.drawable.icon_number);
			break;
		case IconDate:
			img.setImageResource(R.drawable.icon_date);
			break;
		case IconAddress:
			img.setImageResource(R.drawable.icon_address);
			break;
		case IconPhone:
			img.setImageResource(R.drawable.icon_phone);
			break;
		default:
			break;
		}

		addView(img);
	}

	public void clearContent() {
		this.removeAllViews();
	}

}
