/*
 * Holds the drawable ids, colour resource ids and ARGB colours of one of three screen themes.
 * getTheme builds each Theme on first request and caches it. The constructor picks every field
 * from a three-value list with of(), by the theme index. The name-based getters add the theme
 * suffix and look the drawable up at run time. Resource-id fields go to the resource APIs, while
 * the ARGB fields are finished colour values.
 */
package com.privinex.coletto.theme;

import android.content.Context;

import com.privinex.coletto.R;

/**
 * 画面のテーマ (0: パステルリボン, 1: ビターピンキー, 2: クラシック)。
 * 画像は名前の末尾 _01 〜 _03 でテーマごとに分かれる。
 */
public class Theme {

	/**
	 * One slot per theme, filled lazily by getTheme. The array length is the number of themes and
	 * bounds the index check.
	 */
	private static final Theme[] themes = new Theme[3];

	/** テーマ番号 (0〜2)。範囲外は 0 */
	public static synchronized Theme getTheme(int index) {
		// An out-of-range index, such as -1 or 3, falls back to theme 0 rather than failing.
		if (index < 0 || index >= themes.length) {
			index = 0;
		}
		// The method is synchronized, so two threads can't both see null and build two instances.
		// Every field is final, so a cached Theme never changes after construction.
		if (themes[index] == null) {
			themes[index] = new Theme(index);
		}
		return themes[index];
	}

	/**
	 * Ranges from 0 to 2; of() uses it to choose among its three values.
	 */
	private final int index;
	/**
	 * Runs from "_01" to "_03" and is the file-name ending of this theme's drawables.
	 */
	private final String suffix;

	/**
	 * The fields from here to editButtonBackgroundResId are drawable resource ids, for
	 * setBackgroundResource or setImageResource.
	 */
	public final int settingsButtonResId;
	public final int headerBackgroundResId;
	public final int titleImageResId;
	public final int backButtonImageResId;
	public final int backgroundResId;
	public final int footerTopBgResId;
	public final int createScheduleBgResId;
	public final int mainContentBackgroundRes;
	public final int monthLineBackgroundRes;
	public final int monthFocusBackgroundRes;
	public final int focusBorderResId;
	public final int contentsBoardBackgroundRes;
	public final int noteTabBackgroundRes;
	public final int noteTabSelectedBackgroundRes;
	public final int edgeTabBackgroundRes;
	public final int edgeTabSelectedBackgroundRes;
	public final int centerTabBackgroundRes;
	public final int centerTabSelectedBackgroundRes;
	public final int noteIconRes;
	public final int noteSelectedIconRes;
	public final int dayIconRes;
	public final int daySelectedIconRes;
	public final int historyIconRes;
	public final int historySelectedIconRes;
	public final int straightLineRes;
	public final int dottedLineRes;
	public final int contentBackgroundResId;
	public final int picFrameResId;
	public final int diaryIconResId;
	public final int diaryHeaderResId;
	public final int diaryContentResId;
	public final int diaryFooterResId;
	public final int viewBackgroundResId;
	public final int backIconResId;
	public final int editButtonBackgroundResId;

	/** 色リソースID */
	public final int footerBodyColorResId;
	public final int footerTabOnColorResId;
	public final int footerTabOffColorResId;
	public final int tabArrowMonthColorResId;
	public final int tabArrowListColorResId;
	public final int tabArrowShadowColorResId;
	public final int dragDropBalloonTextColorRes;

	/** 色 (ARGB) */
	public final int editTextColor;
	public final int imageListButtonColor;

	/** 予定編集画面のヘッダーボタン画像とヘッダー文字色、アラーム画面の背景 */
	public final int HEADER_CANCEL_BTN;
	public final int HEADER_DECIDE_BTN;
	public final int HEADER_TXT;
	public final int pushBackgroundResId;

	/** 写真一覧・写真ビューア・4x4ウィジェットの画像 */
	public final int imageListHeaderGradBg;
	public final int imageListAddPhotoBtnBg;
	public final int imageListHidePhotoBtnBg;
	public final int titleImageRes;
	public final int prevArrowResId;
	public final int nextArrowResId;
	public final int headerBgResId;
	public final int mainBgResId;
	public final int backButtonResId;
	public final int decoIconResId;
	public final int decoAreaBgResId;
	public final int decoSaveBgResId;
	public final int horizontalBoundaryLineGridListResId;
	public final int calendarButtonNextResId;
	public final int calendarButtonBackResId;
	public final int headerImageResId;
	public final int listButtonNoteResId;
	public final int listButtonNoteWordResId;
	public final int gridListResId;
	public final int listSetResId;
	public final int footerResId;
	public final int footerButtonAddResId;
	public final int footerButtonAppsResId;
	public final int footerButtonAppsWordResId;
	public final int footerButtonDiaryResId;
	public final int footerButtonDiaryWordResId;
	public final int footerButtonTodayResId;
	public final int colorHotPink;
	/** 写真ビューアのフッター色 (色リソースID) */
	public final int footerColorResId;
	/** 写真一覧・写真ビューアの色 (ARGB) */
	public final int imageListScrollBgColor;
	public final int imageListFooterBgColor;
	public final int imageListFooterIconColor;
	public final int saturdayColor;
	public final int holidayColor;
	public final int weekdayColor;
	public final int decoTextColor;
	public final int filterAreaBgColor;
	public final int selectArrowColor;

	private Theme(int index) {
		// index must be set before the first of() call. If of() ran earlier, it would read 0, and
		// every theme would get theme 0's values.
		this.index = index;
		// Index 1 gives "_02"; this single-digit form holds only while there are fewer than ten
		// themes.
		this.suffix = "_0" + (index + 1);
		// Each of() call lists exactly three values in theme order 0, 1, 2. A shorter list throws
		// ArrayIndexOutOfBoundsException for the later themes.
		settingsButtonResId = of(R.drawable.calendar_header_button_settings_01, R.drawable.calendar_header_button_settings_02, R.drawable.calendar_header_button_settings_03);
		headerBackgroundResId = of(R.drawable.header_background_01, R.drawable.header_background_02, R.drawable.header_background_03);
		titleImageResId = of(R.drawable.header_title_01, R.drawable.header_title_02, R.drawable.header_title_03);
		backButtonImageResId = of(R.drawable.header_button_back_01, R.drawable.header_button_back_02, R.drawable.header_button_back_03);
		backgroundResId = of(R.drawable.background_01, R.drawable.background_02, R.drawable.background_03);
		footerTopBgResId = of(R.drawable.footer_top_background_01, R.drawable.footer_top_background_02, R.drawable.footer_top_background_03);
		createScheduleBgResId = of(R.drawable.footer_button_add_01, R.drawable.footer_button_add_02, R.drawable.footer_button_add_03);
		mainContentBackgroundRes = of(R.drawable.month_main_background_01, R.drawable.month_main_background_02, R.drawable.month_main_background_03);
		monthLineBackgroundRes = of(R.drawable.month_line_01, R.drawable.month_line_02, R.drawable.month_line_03);
		monthFocusBackgroundRes = of(R.drawable.month_cell_focus_01, R.drawable.month_cell_focus_02, R.drawable.month_cell_focus_03);
		focusBorderResId = of(R.drawable.month_focus_border_01, R.drawable.month_focus_border_02, R.drawable.month_focus_border_03);
		contentsBoardBackgroundRes = of(R.drawable.contents_board_background_01, R.drawable.contents_board_background_02, R.drawable.contents_board_background_03);
		noteTabBackgroundRes = of(R.drawable.contents_tab_note_01, R.drawable.contents_tab_note_02, R.drawable.contents_tab_note_03);
		noteTabSelectedBackgroundRes = of(R.drawable.contents_tab_note_select_01, R.drawable.contents_tab_note_select_02, R.drawable.contents_tab_note_select_03);
		edgeTabBackgroundRes = of(R.drawable.contents_tab_edge_01, R.drawable.contents_tab_edge_02, R.drawable.contents_tab_edge_03);
		edgeTabSelectedBackgroundRes = of(R.drawable.contents_tab_edge_select_01, R.drawable.contents_tab_edge_select_02, R.drawable.contents_tab_edge_select_03);
		centerTabBackgroundRes = of(R.drawable.contents_tab_center_01, R.drawable.contents_tab_center_02, R.drawable.contents_tab_center_03);
		centerTabSelectedBackgroundRes = of(R.drawable.contents_tab_center_select_01, R.drawable.contents_tab_center_select_02, R.drawable.contents_tab_center_select_03);
		noteIconRes = of(R.drawable.contents_icon_note_01, R.drawable.contents_icon_note_02, R.drawable.contents_icon_note_03);
		noteSelectedIconRes = of(R.drawable.contents_icon_note_select_01, R.drawable.contents_icon_note_select_02, R.drawable.contents_icon_note_select_03);
		dayIconRes = of(R.drawable.contents_icon_day_01, R.drawable.contents_icon_day_02, R.drawable.contents_icon_day_03);
		daySelectedIconRes = of(R.drawable.contents_icon_day_select_01, R.drawable.contents_icon_day_select_02, R.drawable.contents_icon_day_select_03);
		historyIconRes = of(R.drawable.contents_icon_history_01, R.drawable.contents_icon_history_02, R.drawable.contents_icon_history_03);
		historySelectedIconRes = of(R.drawable.contents_icon_history_select_01, R.drawable.contents_icon_history_select_02, R.drawable.contents_icon_history_select_03);
		straightLineRes = of(R.drawable.contents_line_straight_01, R.drawable.contents_line_straight_02, R.drawable.contents_line_straight_03);
		dottedLineRes = of(R.drawable.contents_line_dotted_01, R.drawable.contents_line_dotted_02, R.drawable.contents_line_dotted_03);
		contentBackgroundResId = of(R.drawable.list_background_01, R.drawable.list_background_02, R.drawable.list_background_03);
		picFrameResId = of(R.drawable.list_pic_frame_01, R.drawable.list_pic_frame_02, R.drawable.list_pic_frame_03);
		diaryIconResId = of(R.drawable.list_icon_diary_01, R.drawable.list_icon_diary_02, R.drawable.list_icon_diary_03);
		diaryHeaderResId = of(R.drawable.list_diary_header_01, R.drawable.list_diary_header_02, R.drawable.list_diary_header_03);
		diaryContentResId = of(R.drawable.list_diary_content_01, R.drawable.list_diary_content_02, R.drawable.list_diary_content_03);
		diaryFooterResId = of(R.drawable.list_diary_footer_01, R.drawable.list_diary_footer_02, R.drawable.list_diary_footer_03);
		viewBackgroundResId = of(R.drawable.diary_view_background_01, R.drawable.diary_view_background_02, R.drawable.diary_view_background_03);
		backIconResId = of(R.drawable.diary_icon_back_01, R.drawable.diary_icon_back_02, R.drawable.diary_icon_back_03);
		editButtonBackgroundResId = of(R.drawable.diary_button_edit_01, R.drawable.diary_button_edit_02, R.drawable.diary_button_edit_03);

		// These are color resource ids, to be resolved with Resources.getColor before use.
		footerBodyColorResId = of(R.color.footer_body_01, R.color.footer_body_02, R.color.footer_body_03);
		footerTabOnColorResId = of(R.color.footer_tab_on_01, R.color.footer_tab_on_02, R.color.footer_tab_on_03);
		footerTabOffColorResId = of(R.color.footer_tab_off_01, R.color.footer_tab_off_02, R.color.footer_tab_off_03);
		tabArrowMonthColorResId = of(R.color.tab_arrow_month_01, R.color.tab_arrow_month_02, R.color.tab_arrow_month_03);
		tabArrowListColorResId = of(R.color.tab_arrow_list_01, R.color.tab_arrow_list_02, R.color.tab_arrow_list_03);
		tabArrowShadowColorResId = of(R.color.tab_arrow_shadow_01, R.color.tab_arrow_shadow_02, R.color.tab_arrow_shadow_03);
		dragDropBalloonTextColorRes = of(R.color.dragdrop_balloon_text_01, R.color.dragdrop_balloon_text_02, R.color.dragdrop_balloon_text_03);

		// These are literal ARGB colours, usable directly as text or background colours; the FF
		// alpha byte makes each one opaque.
		editTextColor = of(0xFFF06292, 0xFF8D5A6B, 0xFF5D4037);
		imageListButtonColor = of(0xFFF8BBD0, 0xFFD7B8C3, 0xFFD7CCC8);

		HEADER_CANCEL_BTN = of(R.drawable.schedule_edit_header_button_cancel_01, R.drawable.schedule_edit_header_button_cancel_02, R.drawable.schedule_edit_header_button_cancel_03);
		HEADER_DECIDE_BTN = of(R.drawable.schedule_edit_header_button_decide_01, R.drawable.schedule_edit_header_button_decide_02, R.drawable.schedule_edit_header_button_decide_03);
		// HEADER_TXT is an ARGB colour, unlike its two neighbours, which are drawable ids.
		HEADER_TXT = of(0xFFFFFFFF, 0xFFFFFFFF, 0xFF5D4037);
		pushBackgroundResId = of(R.drawable.push_background_01, R.drawable.push_background_02, R.drawable.push_background_03);
		imageListHeaderGradBg = of(R.drawable.image_list_header_grad_01, R.drawable.image_list_header_grad_02, R.drawable.image_list_header_grad_03);
		imageListAddPhotoBtnBg = of(R.drawable.image_list_button_add_photo_01, R.drawable.image_list_button_add_photo_02, R.drawable.image_list_button_add_photo_03);
		imageListHidePhotoBtnBg = of(R.drawable.image_list_button_hide_photo_01, R.drawable.image_list_button_hide_photo_02, R.drawable.image_list_button_hide_photo_03);
		// titleImageRes, headerBgResId, mainBgResId and backButtonResId pick from the same
		// drawables as titleImageResId, headerBackgroundResId, backgroundResId and
		// backButtonImageResId, so each pair always holds equal ids.
		titleImageRes = of(R.drawable.header_title_01, R.drawable.header_title_02, R.drawable.header_title_03);
		prevArrowResId = of(R.drawable.image_viewer_arrow_prev_01, R.drawable.image_viewer_arrow_prev_02, R.drawable.image_viewer_arrow_prev_03);
		nextArrowResId = of(R.drawable.image_viewer_arrow_next_01, R.drawable.image_viewer_arrow_next_02, R.drawable.image_viewer_arrow_next_03);
		headerBgResId = of(R.drawable.header_background_01, R.drawable.header_background_02, R.drawable.header_background_03);
		mainBgResId = of(R.drawable.background_01, R.drawable.background_02, R.drawable.background_03);
		backButtonResId = of(R.drawable.header_button_back_01, R.drawable.header_button_back_02, R.drawable.header_button_back_03);
		decoIconResId = of(R.drawable.image_viewer_icon_deco_01, R.drawable.image_viewer_icon_deco_02, R.drawable.image_viewer_icon_deco_03);
		decoAreaBgResId = of(R.drawable.image_viewer_deco_area_01, R.drawable.image_viewer_deco_area_02, R.drawable.image_viewer_deco_area_03);
		decoSaveBgResId = of(R.drawable.image_viewer_button_save_01, R.drawable.image_viewer_button_save_02, R.drawable.image_viewer_button_save_03);
		horizontalBoundaryLineGridListResId = of(R.drawable.widget_grid_list_line_01, R.drawable.widget_grid_list_line_02, R.drawable.widget_grid_list_line_03);
		calendarButtonNextResId = of(R.drawable.widget_button_next_01, R.drawable.widget_button_next_02, R.drawable.widget_button_next_03);
		calendarButtonBackResId = of(R.drawable.widget_button_back_01, R.drawable.widget_button_back_02, R.drawable.widget_button_back_03);
		headerImageResId = of(R.drawable.widget_header_01, R.drawable.widget_header_02, R.drawable.widget_header_03);
		listButtonNoteResId = of(R.drawable.widget_button_note_01, R.drawable.widget_button_note_02, R.drawable.widget_button_note_03);
		listButtonNoteWordResId = of(R.drawable.widget_button_note_word_01, R.drawable.widget_button_note_word_02, R.drawable.widget_button_note_word_03);
		gridListResId = of(R.drawable.widget_grid_list_01, R.drawable.widget_grid_list_02, R.drawable.widget_grid_list_03);
		listSetResId = of(R.drawable.widget_list_set_01, R.drawable.widget_list_set_02, R.drawable.widget_list_set_03);
		footerResId = of(R.drawable.widget_footer_01, R.drawable.widget_footer_02, R.drawable.widget_footer_03);
		footerButtonAddResId = of(R.drawable.widget_footer_button_add_01, R.drawable.widget_footer_button_add_02, R.drawable.widget_footer_button_add_03);
		footerButtonAppsResId = of(R.drawable.widget_footer_button_apps_01, R.drawable.widget_footer_button_apps_02, R.drawable.widget_footer_button_apps_03);
		footerButtonAppsWordResId = of(R.drawable.widget_footer_button_apps_word_01, R.drawable.widget_footer_button_apps_word_02, R.drawable.widget_footer_button_apps_word_03);
		footerButtonDiaryResId = of(R.drawable.widget_footer_button_diary_01, R.drawable.widget_footer_button_diary_02, R.drawable.widget_footer_button_diary_03);
		footerButtonDiaryWordResId = of(R.drawable.widget_footer_button_diary_word_01, R.drawable.widget_footer_button_diary_word_02, R.drawable.widget_footer_button_diary_word_03);
		footerButtonTodayResId = of(R.drawable.widget_footer_button_today_01, R.drawable.widget_footer_button_today_02, R.drawable.widget_footer_button_today_03);
		// colorHotPink holds a drawable id, chosen among the widget focus frames, not an ARGB
		// value.
		colorHotPink = of(R.drawable.widget_focus_frame_01, R.drawable.widget_focus_frame_02, R.drawable.widget_focus_frame_03);
		// Holds the same color resource id as footerBodyColorResId in every theme.
		footerColorResId = footerBodyColorResId;
		// The scroll, footer, calendar and filter colours from here on are ARGB values, not
		// resource ids.
		imageListScrollBgColor = of(0xFFFFF8FA, 0xFFF6EEF1, 0xFFF5F0E8);
		imageListFooterBgColor = of(0xFFF06292, 0xFF8D5A6B, 0xFF6D4C41);
		imageListFooterIconColor = of(0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFF8E1);
		saturdayColor = of(0xFF42A5F5, 0xFF5C6BC0, 0xFF1E88E5);
		holidayColor = of(0xFFEF5350, 0xFFC62828, 0xFFD32F2F);
		weekdayColor = of(0xFF9E9E9E, 0xFF8D6E63, 0xFF795548);
		decoTextColor = of(0xFFF06292, 0xFF8D5A6B, 0xFF5D4037);
		filterAreaBgColor = of(0xFFFCE4EC, 0xFFEFE0E5, 0xFFEFEBE9);
		selectArrowColor = of(0xFFF06292, 0xFF8D5A6B, 0xFF5D4037);
	}

	private int of(int... values) {
		// Picks the entry for this theme; theme 2 takes the third value.
		return values[index];
	}

	/** テーマ別の画像 name + "_0N" のリソースID */
	private int drawable(Context context, String name) {
		// Builds the name at run time, so "month_contents_slash" in theme 1 becomes
		// "month_contents_slash_02". Resources.getIdentifier returns 0 when no drawable has that
		// name, so a missing image yields id 0 rather than an exception.
		return context.getResources().getIdentifier(name + suffix, "drawable", context.getPackageName());
	}

	/** ヘッダーの月 (1〜12) の英字画像 */
	public int getCalHeadMonthEngStrResId(Context context, int month) {
		// The month is appended as is, with no zero padding: month 4 in theme 2 looks up
		// cal_head_month_eng_4_03.
		return drawable(context, "cal_head_month_eng_" + month);
	}

	/** ヘッダーの月 (1〜12) の数字画像 */
	public int getCalHeadMonthNumResId(Context context, int month) {
		return drawable(context, "cal_head_month_num_" + month);
	}

	/** ヘッダーの年の1桁 (0〜9) の画像 */
	public int getCalHeadYearNumResId(Context context, int digit) {
		// Takes one digit, so a multi-digit year is split by the caller; 7 in theme 0 gives
		// cal_head_year_num_7_01.
		return drawable(context, "cal_head_year_num_" + digit);
	}

	/** 月カレンダーの曜日 (Calendar.DAY_OF_WEEK) の英字画像 */
	public int getMonthCalWeekEngStrResId(Context context, int dayOfWeek) {
		// Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7, so Monday in theme 1 is
		// month_cal_week_2_02.
		return drawable(context, "month_cal_week_" + dayOfWeek);
	}

	/** コンテンツボード日付の1桁 (0〜9) の画像 */
	public int getMonthContentsHeaderNum(Context context, int digit) {
		// Digit 0 gives month_contents_num_0 plus the suffix, with no padding added.
		return drawable(context, "month_contents_num_" + digit);
	}

	/** コンテンツボード日付の曜日 (Calendar.DAY_OF_WEEK) の画像 */
	public int getDayOfWeekInContentsBoardResId(Context context, int dayOfWeek) {
		return drawable(context, "month_contents_week_" + dayOfWeek);
	}

	/** コンテンツボード日付の「/」の画像 */
	public int getSlashResourceId(Context context) {
		return drawable(context, "month_contents_slash");
	}

	/** 表示しきれていない予定数 (9以上は9+) のアイコン */
	public int getContentsBoardMoreIconRes(Context context, int hiddenCount) {
		// The count is clamped to 1 through 9: 0 uses the 1 icon, 5 uses 5, and 12 uses 9.
		return drawable(context, "month_contents_more_" + Math.min(Math.max(hiddenCount, 1), 9));
	}

	/** ドラッグ&ドロップの吹き出し「移動」 (矢印が下か上か) */
	public int getDragDropBalloonMoveResId(Context context, boolean arrowBottom) {
		// true picks the balloon with its arrow at the bottom and false the one at the top; true
		// in theme 0 is month_dragdrop_move_bottom_01.
		return drawable(context, arrowBottom ? "month_dragdrop_move_bottom" : "month_dragdrop_move_top");
	}

	/** ドラッグ&ドロップの吹き出し「コピー」 (矢印が下か上か) */
	public int getDragDropBalloonCopyResId(Context context, boolean arrowBottom) {
		// The copy balloon follows the same bottom or top choice as the move balloon.
		return drawable(context, arrowBottom ? "month_dragdrop_copy_bottom" : "month_dragdrop_copy_top");
	}

	/** リストの日付1桁 (0〜9) の画像 */
	public int getListNumResId(Context context, int digit) {
		// As with the other digit getters, each call covers one digit, e.g. 3 in theme 1 gives
		// list_num_3_02.
		return drawable(context, "list_num_" + digit);
	}

	/** リストの曜日 (Calendar.DAY_OF_WEEK) の画像 */
	public int getListDayOfWeekResId(Context context, int dayOfWeek) {
		return drawable(context, "list_week_" + dayOfWeek);
	}

	/** リストの日記の飾り (1〜3) */
	public int getListDiaryDecoResId(Context context, int number) {
		// number is appended without a check; the documented range is 1 to 3.
		return drawable(context, "list_diary_deco_" + number);
	}

	/** 月カレンダーの今日のセルの色 */
	public int getMonthTodayCellColor(Context context) {
		// Unlike the resource-id fields, this resolves the colour resource and returns the ARGB
		// value itself.
		return context.getResources().getColor(of(R.color.month_today_cell_01, R.color.month_today_cell_02, R.color.month_today_cell_03));
	}

	/** 月カレンダーの今日のセルの日付の背景色 */
	public int getMonthTodayCellDateBackColor(Context context) {
		// Also returns a resolved ARGB colour, taken from this theme's month_today_date resource.
		return context.getResources().getColor(of(R.color.month_today_date_01, R.color.month_today_date_02, R.color.month_today_date_03));
	}
}
