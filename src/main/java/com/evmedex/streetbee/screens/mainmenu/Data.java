/*
 * Builds the side menu's rows from string and drawable resources, grouped under the titles of the
 * main_groups_items array. getOneSection and getOneSectionShort each build a three-group table and
 * return one group with its title. The short table swaps the second group for a single NOT_LOGINED
 * row and has no EXIT row. getAllData and getShortData gather one group per title,
 * getFlattenedData joins the full groups, and getRows pages over that joined list. Each call
 * rebuilds the rows and rereads the resources, so nothing is shared between calls.
 */
package com.evmedex.streetbee.screens.mainmenu;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.streetbee.app.R;

public class Data {

	public static final String TAG = Data.class.getSimpleName();

	/**
	 * Returns one full group per title, in array order; the index also picks a row of the
	 * three-group table, so the array must hold no more than three titles.
	 */
	public static List<Pair<String, List<Composer>>> getAllData(Context context) {
		List<Pair<String, List<Composer>>> res = new ArrayList<>();
		String titles[] = context.getResources().getStringArray(R.array.main_groups_items);
		for (int i = 0; i < titles.length; i++) {
			res.add(getOneSection(i, context));
		}
		return res;
	}

	/**
	 * Same walk as getAllData but over the short table.
	 */
	public static List<Pair<String, List<Composer>>> getShortData(Context context) {
		List<Pair<String, List<Composer>>> res = new ArrayList<>();
		String titles[] = context.getResources().getStringArray(R.array.main_groups_items);
		for (int i = 0; i < titles.length; i++) {
			res.add(getOneSectionShort(i, context));
		}
		return res;
	}

	/**
	 * Joins the rows of every full section into one list in section order, dropping the group
	 * titles; with the current tables that is 3 + 4 + 5 = 12 rows.
	 */
	public static List<Composer> getFlattenedData(Context context) {
		List<Composer> res = new ArrayList<>();
		String titles[] = context.getResources().getStringArray(R.array.main_groups_items);
		for (int i = 0; i < titles.length; i++) {
			res.addAll(getOneSection(i, context).second);
		}

		return res;
	}

	/**
	 * Pages of five rows over the flattened list; the Boolean says whether another page follows.
	 * Page 2 of 12 rows gives rows 5 to 9 and true, page 3 gives rows 10 and 11 and false.
	 */
	public static Pair<Boolean, List<Composer>> getRows(int page, Context context) {
		List<Composer> flattenedData = getFlattenedData(context);
		// The first page skips the delay and always reports a further page; it needs at least five
		// rows, or subList throws.
		if (page == 1) {
			return new Pair<>(true, flattenedData.subList(0, 5));
		}
		// Later pages block the calling thread for two seconds before returning, which freezes the
		// UI if called from the main thread.
		SystemClock.sleep(2000);
		// Pages count from 1; the list is a view of the freshly built flattened list, and page 4
		// of 12 rows asks for subList(15, 12), which throws.
		return new Pair<>(page * 5 < flattenedData.size(), flattenedData.subList((page - 1) * 5,
				Math.min(page * 5, flattenedData.size())));
	}

	/**
	 * type is the group index, 0 to 2, and also picks the title at the same position.
	 */
	public static Pair<String, List<Composer>> getOneSection(int type,
															 Context context) {
		String[] titles;
		Composer[][] composers;
		titles = context.getResources().getStringArray(R.array.main_groups_items);
		// Rows of the first group pass a separate selected drawable, for TASK the same one; rows
		// of the other groups reuse their single icon.
		composers = new Composer[][]{
				{
						new Composer(context.getString(R.string.main_menu_task), Composer.MenuSection.TASK,
								R.drawable.icon_slide_menu_new_task,
								R.drawable.icon_slide_menu_new_task),
						new Composer(context.getString(R.string.main_menu_active), Composer.MenuSection.ACTIVE,
								R.drawable.icon_slide_menu_active,
								R.drawable.icon_slide_menu_active_disable),
						new Composer(context.getString(R.string.main_menu_completed), Composer.MenuSection.COMPLETED,
								R.drawable.icon_slide_menu_completed,
								R.drawable.icon_slide_menu_completed_disable)},
				{
						new Composer(context.getString(R.string.main_menu_profile), Composer.MenuSection.PROFILE,
								R.drawable.icon_slide_menu_profile),
						new Composer(context.getString(R.string.main_menu_statistic), Composer.MenuSection.STATISTIC,
								R.drawable.icon_slide_menu_statistic),
						new Composer(context.getString(R.string.main_menu_score), Composer.MenuSection.SCORE,
								R.drawable.icon_slide_menu_bill),
						new Composer(context.getString(R.string.main_menu_resolution), Composer.MenuSection.RESOLUTION,
								R.drawable.icon_slide_menu_completed)},
				{
						new Composer(context.getString(R.string.main_menu_about), Composer.MenuSection.ABOUT,
								R.drawable.icon_slide_menu_about),
						new Composer(context.getString(R.string.main_menu_agreement), Composer.MenuSection.AGREEMENT,
								R.drawable.icon_slide_menu_agreement),
						new Composer(context.getString(R.string.main_menu_tour), Composer.MenuSection.TOUR,
								R.drawable.icon_slide_menu_tour),
						new Composer(context.getString(R.string.main_menu_feedback), Composer.MenuSection.FEEDBACK,
								R.drawable.icon_slide_menu_feedback),
						new Composer(context.getString(R.string.main_menu_exit), Composer.MenuSection.EXIT,
								R.drawable.icon_slide_menu_exit),}};


		// Arrays.asList gives a fixed-size list backed by the group's array, so callers cannot add
		// or remove rows.
		return new Pair<>(titles[type], Arrays.asList(composers[type]));
	}

	public static Pair<String, List<Composer>> getOneSectionShort(int type,
																  Context context) {
		String[] titles;
		Composer[][] composers;
		titles = context.getResources().getStringArray(R.array.main_groups_items);
		// The first group matches getOneSection; the second is only the NOT_LOGINED row with the
		// cross drawable.
		composers = new Composer[][]{
				{
						new Composer(context.getString(R.string.main_menu_task), Composer.MenuSection.TASK,
								R.drawable.icon_slide_menu_new_task,
								R.drawable.icon_slide_menu_new_task),
						new Composer(context.getString(R.string.main_menu_active), Composer.MenuSection.ACTIVE,
								R.drawable.icon_slide_menu_active,
								R.drawable.icon_slide_menu_active_disable),
						new Composer(context.getString(R.string.main_menu_completed), Composer.MenuSection.COMPLETED,
								R.drawable.icon_slide_menu_completed,
								R.drawable.icon_slide_menu_completed_disable)},
				{
						new Composer(context.getString(R.string.main_menu_not_logined), Composer.MenuSection.NOT_LOGINED,
								R.drawable.cross),
				},
				{
						new Composer(context.getString(R.string.main_menu_about), Composer.MenuSection.ABOUT,
								R.drawable.icon_slide_menu_about),
						new Composer(context.getString(R.string.main_menu_agreement), Composer.MenuSection.AGREEMENT,
								R.drawable.icon_slide_menu_agreement),
						new Composer(context.getString(R.string.main_menu_tour), Composer.MenuSection.TOUR,
								R.drawable.icon_slide_menu_tour),
						new Composer(context.getString(R.string.main_menu_feedback), Composer.MenuSection.FEEDBACK,
								R.drawable.icon_slide_menu_feedback),}};


		return new Pair<>(titles[type], Arrays.asList(composers[type]));
	}
}
