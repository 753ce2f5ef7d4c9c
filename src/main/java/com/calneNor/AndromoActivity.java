/*
 * Gives each screen a shared start-up sequence. onCreate sets the subclass's content and then
 * shows or hides the action bar. onPostCreate passes the theme's primary colour and a readable
 * text colour to the subclass, then posts the ad refresh so it runs after the first layout pass
 * unless the screen is closing. The up button finishes the screen only when the subclass reports
 * through isParentReachable that a parent can be reached.
 */
package com.calneNor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content view and its toolbar, hands the
 * toolbar's colours to the screen once they are known, and loads the screen's ads after the
 * screen has shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen can go up to its parent. */
	public static class ParentHelper {
		/**
		 * The parent is reachable when the screen was opened from another one of the app's
		 * screens, not as the root of its task; the style only names the look of the up button.
		 */
		boolean isReachable(Activity activity, String style) {
			return !activity.isTaskRoot();
		}
	}

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Receives the toolbar's colour and the text colour that reads on it; -1 as the toolbar
	 * colour means no colour is known.
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		// The bar is fetched only after the subclass has set its content, so a bar set up there is
		// the one configured; with no bar the toolbar settings are skipped.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The up arrow shows only when a parent is reachable, the same condition
				// onOptionsItemSelected checks before finishing.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			// The colour comes from the theme's colorPrimary, and ThemeUtils picks the text colour
			// to suit it.
			int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
			onToolbarSwatchReady(toolbarColor, ThemeUtils.getTextColorFor(toolbarColor));
		}
		// Posting to the decor view runs the ad load on a later pass of the main loop, after the
		// view's queued work; the isFinishing check skips ads for a screen that closed in the
		// meantime.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/** Runs once the screen has shown, so that ads never hold up its start. */
	public void onDelayedAdLoad() {
		AdManager.refresh();
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/** Ends the menu set-up that a screen began with its own inflater. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showParentItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Finishing returns to the screen underneath in the task; the parent is not started
			// anew.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
