/*
 * Static helpers the screens share for theming the ActionBarSherlock action bar. The chosen theme
 * is an index stored in a private preferences file. getThemeIndex reads it, and isThemeSelected
 * and applyActionBarColor use it to look up the theme_names and theme_action_bar_colors arrays,
 * skipping any index past their ends.
 */
package com.prinenix.socialone;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Theme support for the screens. The theme index is kept in the app's preferences; the names and
 * action bar colours of the themes are the arrays theme_names and theme_action_bar_colors.
 */
final class ThemeUtils {
	
	static final String PREF_FILENAME = "com.prinenix.socialone.Themes";
	static final String PREF_THEME_INDEX = "THEME_INDEX";
	
	private ThemeUtils() {
	}
	
	/**
	 * Checks whether the selected theme has the given name.
	 */
	static final class ThemeHelper {
		
		boolean isThemeSelected(Context context, String themeName) {
			final String[] names = context.getResources().getStringArray(R.array.theme_names);
			final int index = getThemeIndex(context);
			// An index past the array's end, such as a stored 5 with three names, gives false
			// instead of an exception.
			return index < names.length && names[index].equals(themeName);
		}
	}
	
	static int getThemeIndex(Context context) {
		// When no value has been stored yet, the first theme, index 0, counts as selected.
		return context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE).getInt(PREF_THEME_INDEX, 0);
	}
	
	/**
	 * Shows the title, and the home button as up when asked; the classic theme shows no logo.
	 */
	static void setupActionBar(ActionBar bar, boolean homeAsUp, boolean classic) {
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayUseLogoEnabled(!classic);
	}
	
	static void applyActionBarColor(Context context, ActionBar bar, int themeIndex) {
		final TypedArray colors = context.getResources().obtainTypedArray(R.array.theme_action_bar_colors);
		// An index outside the colour array leaves the bar's background as it was.
		if (themeIndex >= 0 && themeIndex < colors.length()) {
			bar.setBackgroundDrawable(new ColorDrawable(colors.getColor(themeIndex, 0)));
		}
		// recycle frees the TypedArray after its single use. It has to come after getColor,
		// because a recycled array can't be read.
		colors.recycle();
	}
	
	/**
	 * Brings the action bar in line with the theme when a screen comes back into view.
	 */
	static void updateActionBar(ActionBar bar, int themeIndex) {
		if (bar != null) {
			bar.setDisplayShowTitleEnabled(true);
		}
	}
	
	/**
	 * Handles the home button: it closes the screen.
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		// android.R.id.home is the id of the home/up button. Returning false lets the caller go on
		// to handle other items.
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
	
	static String getAppTitle(Context context, int themeIndex) {
		return context.getString(R.string.app_name);
	}
}
