/*
 * Shows the selectable themes as cards, marks the active one and switches theme when another
 * card's button is pressed. onCreate reads the stored theme into currentTheme and then builds one
 * ThemeSelecter per theme; each constructor inflates its card and styles its button from
 * currentTheme. A press on a non-active theme first calls OnThemeSelectListener, which restyles
 * every card, clears the month cell cache and reapplies the theme. It then persists the choice,
 * logs analytics and starts the four widget services.
 */
package com.privinex.coletto.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cf.common.android.ViewUtil;
import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.month.MonthActivity;
import com.privinex.coletto.schedule.factory.MonthDateCellLayerCache;
import com.privinex.coletto.theme.Theme;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.widget.CalendarWidget4x1Service;
import com.privinex.coletto.widget.CalendarWidget4x2Service;
import com.privinex.coletto.widget.CalendarWidget4x4Service;
import com.privinex.coletto.widget.CalendarWidget4x4ServiceLight;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ThemeSettingsActivity extends SettingsSubActivity {

	OnThemeSelectListener themeSelectListener;
	/**
	 * Filled once in initThemeSelector; the listener restyles every card through this array.
	 */
	ThemeSelecter[] themeSelecters;

	/**
	 * Read by each ThemeSelecter constructor, so it must be set before initThemeSelector runs; the
	 * listener does not update it.
	 */
	int currentTheme;

	View rootView;
	
	// ActivityでPrefsを扱う汎用ユーティリティ
	PrefUtil prefUtil;

	@Override
	protected int contentViewId() {
		return R.layout.activity_settings_theme;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefUtil = new PrefUtil(this);
		
		rootView = findViewById(R.id.settings_theme_root);
		currentTheme = settingsStore.getTheme();
		initThemeSelector();
		applyTheme();
	}

	private void initThemeSelector() {
		themeSelectListener = new OnThemeSelectListener() {

			@Override
			public void onThemeSelect(int themeId) {
				// This local shadows the activity field currentTheme, which keeps the value read
				// in onCreate. themeIndex and theme, which are not declared in this class, are
				// updated instead.
				int currentTheme = themeId;
				themeIndex = currentTheme;
				theme = Theme.getTheme(themeIndex);

				// Guards against a call before the selector array exists; in that case the caches
				// and the applied theme are left alone too.
				if (themeSelecters != null) {
					for (int i = 0; i < themeSelecters.length; i++) {
						themeSelecters[i].resetView(currentTheme);
					}

					// キャッシュクリア
					MonthDateCellLayerCache.clear();
					// カレンダー画面 無効化
					MonthActivity.requestInvalidate();

					applyTheme();
				}

			}
		};

		// The fourth argument is the theme id that is compared with settingsStore.getTheme() and
		// stored on click; ids 0, 1 and 2 match the three cases of the analytics switch.
		themeSelecters = new ThemeSelecter[] {

				new ThemeSelecter(R.drawable.setting_theme_01, getString(R.string.theme_pastel_ribbon_title),
						getString(R.string.theme_pastel_ribbon_content), 0), 
						new ThemeSelecter(R.drawable.setting_theme_02, getString(R.string.theme_bitter_pinky_title),
						getString(R.string.theme_bitter_pinky_content), 1), 
						new ThemeSelecter(R.drawable.setting_theme_03, getString(R.string.theme_classic_title),
						getString(R.string.theme_classic_content), 2)

		};

		LinearLayout layout = (LinearLayout) findViewById(R.id.settings_theme_container);
		int count = 0;

		for (int i = 0; i < themeSelecters.length; i++) {
			// Cards whose inflation failed have a null view and are skipped, so count is the
			// number of cards actually shown.
			if (themeSelecters[i] == null)
				continue;
			View view = themeSelecters[i].getView();
			if (view == null)
				continue;
			layout.addView(view);
			count++;
		}

		// With no card shown the bottom divider is hidden, but because INVISIBLE is used it still
		// takes up its space.
		if (count <= 0) {
			findViewById(R.id.setings_theme_container_bottom_line).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.setings_theme_container_bottom_line).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
		// Invalidates the root so its views redraw with the theme just applied.
		rootView.invalidate();
	}

	private class ThemeSelecter {

		View itemView;
		ImageView button;
		TextView buttonText;
		
		ImageView newMark;
		final int theme;

		public ThemeSelecter(int drawableId, String title, String content, int theme) {
			this.theme = theme;
			LayoutInflater inflater = getLayoutInflater();

			try {
				// An OutOfMemoryError while inflating leaves itemView null; the card then gets no
				// views, no click listener, and is left out of the container.
				itemView = inflater.inflate(R.layout.theme_layout, null);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				itemView = null;
			}

			if (itemView != null) {
				ImageView image = (ImageView) itemView.findViewById(R.id.settings_theme_thumb);

				if (image != null) {
					ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), image, drawableId);
				}

				TextView titleView = (TextView) itemView.findViewById(R.id.title);
				if (titleView != null) {
					titleView.setText(title);
				}

				TextView contentView = (TextView) itemView.findViewById(R.id.content);
				if (contentView != null) {
					contentView.setText(content);
				}

				button = (ImageView) itemView.findViewById(R.id.button);
				buttonText = (TextView) itemView.findViewById(R.id.button_text);
				
				newMark = (ImageView) itemView.findViewById(R.id.new_mark);
				// The new marker is always hidden here, whatever the stored classic-theme flag
				// holds.
				newMark.setVisibility(View.GONE);
			}

			if (button != null) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// テーマを切り替えた場合
						if (theme != settingsStore.getTheme()) {
							// The listener runs before setTheme, so the cards and applyTheme
							// already use the new id while settingsStore still holds the old one.
							themeSelectListener.onThemeSelect(theme);
							settingsStore.setTheme(theme);
							
							// 初回起動日にテーマをセットしたかの判定用
							Calendar firstAcsessDate = DateUtil.getCalendar(settingsStore.load("initial_activate_date_unix", 0L) * 1000L);
							Calendar nowDate = Calendar.getInstance();
							Map<String, String> paramMap = new HashMap<String, String>();
							// Ids 0 to 2 map to named params and a logFirUtil call; any other id
							// is reported as OTHER with no logFirUtil call.
							switch (theme) {
							case 0:
								paramMap.put("SELECT_THEME", "PASTEL_PINK");
								logFirUtil.accessFir("theme_select","pastel_pink");
								break;
							case 1:
								paramMap.put("SELECT_THEME", "BITTER_PINKY");
								logFirUtil.accessFir("theme_select","bitter_pinky");
								break;
							case 2:
								paramMap.put("SELECT_THEME", "CLASSIC");
								logFirUtil.accessFir("theme_select","classic");
								
								// クラシックのnewマークを非表示にする
								prefUtil.save("theme_show_new_mark_classic", false);
								break;
							default:
								paramMap.put("SELECT_THEME", "OTHER");
								break;
							}
							// The first-day event is sent in addition to the general one, only
							// when the activation date is today.
							if( DateUtil.isSameDate(nowDate, firstAcsessDate)){
								FlurryWrap.onEvent("EVENT_THEME_SELECT_THEME_FIRST_DAY", paramMap);
							}
							FlurryWrap.onEvent("EVENT_THEME_SELECT_THEME", paramMap);

							// Each widget service is started after the change; only the 4x4
							// service gets an explicit action, action_reset.
							Intent widget1x1NormalIntent = new Intent(
									ThemeSettingsActivity.this,
									CalendarWidget4x4ServiceLight.class);
							ThemeSettingsActivity.this
									.startService(widget1x1NormalIntent);

							// 4x4
							Intent widget4x4NormalIntent = new Intent(
									ThemeSettingsActivity.this,
									CalendarWidget4x4Service.class);
							widget4x4NormalIntent
									.setAction("action_reset");
							ThemeSettingsActivity.this
									.startService(widget4x4NormalIntent);

							// 4x2
							Intent widget4x2NormalIntent = new Intent(
									ThemeSettingsActivity.this,
									CalendarWidget4x2Service.class);
							ThemeSettingsActivity.this
									.startService(widget4x2NormalIntent);
							
							// 4x1
							Intent widget4x1NormalIntent = new Intent(
									ThemeSettingsActivity.this,
									CalendarWidget4x1Service.class);
							ThemeSettingsActivity.this
									.startService(widget4x1NormalIntent);

						}
					}
				});
			}

			resetView(currentTheme);
		}

		public View getView() {
			return itemView;
		}
		
		public void resetView(int currentTheme) {
			// Both branches set white text, so only the background drawable and the label string
			// tell the active card apart.
			if (theme == currentTheme) {
				// 設定中の場合
				if (button != null) {
					button.setBackgroundResource(R.drawable.button_round);
				}

				if (buttonText != null) {
					buttonText.setTextColor(Color.WHITE);
					buttonText.setText(getString(R.string.theme_current_theme));
				}

			} else {
				// 未設定中の場合
				if (button != null) {
					button.setBackgroundResource(R.drawable.button_round_unselectable);
				}

				if (buttonText != null) {
					buttonText.setTextColor(Color.WHITE);
					buttonText.setText(getString(R.string.theme_set_theme));
				}
			}
		}
	}

	@Override
	protected String getYSSensBeaconerSpaceID() {
		// ColettoのSpaceID
		return "2080430339";
	}

	public interface OnThemeSelectListener {
		public void onThemeSelect(int theme);
	}

}
