/*
 * Turns a list of question items into pager fragments, one per item in list order, choosing the
 * fragment class from each item's question type. Each fragment is given i + 1 as its next page and
 * i − 1 as its previous page, so the first gets −1 and the last gets the list size.
 */
package com.evmedex.streetbee.screens.qustionsform;

import android.support.v4.app.Fragment;

import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.screens.base.BaseFragment;

import java.util.ArrayList;

public class QuestionsHelper {

	
	public static ArrayList<Fragment> build(ArrayList<QuestionItem> list) {

		ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		for (int i = 0; i < list.size(); i++) {
			BaseFragment f = (BaseFragment) getFragmentByType(list.get(i));
			f.setNextPageNumber(i + 1);
			f.setPrevPageNumber(i - 1);
			fragments.add(f);
		}

		return fragments;
	}
	
	/**
	 * Returns null when the type matches none of the twelve listed cases.
	 */
	public static Fragment getFragmentByType(QuestionItem item){
		Fragment f = null;
		switch (item.getQustionType()) {
		case checkbox:
			f = QuestionCheckboxFragment.newInstance(item);
			break;
		case choice:
			f = QuestionChoiceFragment.newInstance(item);
			break;
		case multiple:
			f = QuestionMultipleFragment.newInstance(item);
			break;
		case number:
			f = QuestionNumberFragment.newInstance(item);
			break;
		case date:
			f= QuestionDateFragment.newInstance(item);
			break;
		case text:
			f = QuestionTextFragment.newInstance(item);
			break;
		case photo:
			f = QuestionPhotoFragment.newInstance(item);
			break;
		case video:
			f = QuestionVideoFragment.newInstance(item);
			break;
		case audio:
			f = QuestionAudioFragment.newInstance(item);
			break;
		case location:
			f = QuestionLocationFragment.newInstance(item);
			break;
		case address:
			f= QuestionAddressFragment.newInstance(item);
			break;
		case phone:
			f= QuestionPhoneFragment.newInstance(item);
			break;
		default:
			break;
		}
		return f;
	}
}
