/*
 * Shows a selectable grid of calendars: local calendars in one table, and an in-app entry plus the
 * displayed global calendars in another. It returns the picked calendar id and source type (1
 * local, 2 global) to the caller. onCreate reads the current selection from the intent, builds
 * both tables through setupTable, and wires the rename button. Each cell's views are tagged with
 * their index, and the rename toggle, name saving and visibility switching find them again by
 * those tags within each table. While renaming is on, the touch-intercepting front views are
 * hidden so the name fields get input, and picks are ignored.
 */
package com.privinex.coletto.schedule.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.PrefUtil;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.db.LocalCalendarsDao;
import com.privinex.coletto.schedule.CalendarInfoHolder;
import com.privinex.coletto.schedule.google.GoogleCalendarsDao;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.ScheduleDisplayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ColorCalendarSelectBaseActivity extends
		SchedulesCommonActivity {

	private GoogleCalendarsDao googleCalendarsDao;
	private LocalCalendarsDao localCalendarsDao;
	/**
	 * Filled by setupGlobalCalendar: index 0 is the in-app entry, followed by the global calendars
	 * chosen for display.
	 */
	private CalendarInfoHolder[] globalCalendarHolders;
	private CalendarInfoHolder[] localCalendarHolders;	
	private Settings settings3;
	
	/**
	 * One listener shared by all name fields: it is taken from a field when that field is made
	 * read-only and given back when editing starts.
	 */
	private KeyListener savedKeyListener;
	private boolean isNameEditing = false;
	protected long selectedCalendarId = -1;
	protected int selectedSrcType = -1;
	private TableLayout localTable;
	private TableLayout globalTable;
	/**
	 * Id of the first row returned by the local calendar query, or 0 if there is none; this is
	 * returned when the in-app cell is picked.
	 */
	private long firstLocalCalendarId = 0;
	
	private static String calBorderTagPrefix = "cal_border_prefix_";

	protected boolean editMode;
	
	@Override
	protected int contentViewId() {
		return R.layout.activity_schedule_color_select;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		 // Set before super.onCreate sets the content, so the name fields do not raise the
		 // keyboard when the screen opens.
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
		
		showColorTutorialIfNeeded();
		
		settings3 = Settings.getInstance(this.getApplicationContext());

		// DAOのインスタンス
        googleCalendarsDao = new GoogleCalendarsDao(this.getApplicationContext());
        localCalendarsDao = new LocalCalendarsDao(this);
        
		Intent extras = getIntent();
		// カレンダーIDを取得
		selectedCalendarId = extras.getLongExtra("extras_calendar_id_key", -1);
		selectedSrcType = extras.getIntExtra("extras_src_type_key", -1);
		// Source type 1 means the current selection is a local color, so the color header is used;
		// any other value uses the calendar header.
		if(selectedSrcType == 1){
			setupHeaderDesign(R.string.schedule_edit_color, false);
		}else{
			setupHeaderDesign(R.string.schedule_edit_calendar, false);
		}
		
		editMode = extras.getBooleanExtra("extras_is_edit_mode_key", false);
		
		// The tables are built before the rename button is wired, because the button's handler
		// looks cells up in them by tag.
		setupLocalCalendar();
		setupGlobalCalendar();
		
		// アカウント名、カレンダー名の編集ボタン
		final ImageView nameEditButton = (ImageView) findViewById(R.id.schedule_color_edit_name);
		nameEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Each tap flips between viewing and renaming; leaving rename mode hides the
				// keyboard and writes every local name.
				isNameEditing = !isNameEditing;
				if (isNameEditing) {
					FlurryWrap.onEvent("EVENT_SCHEDULE_COLOR_NAME_EDIT");
					// 編集中なら保存ボタンのイメージを表示
					nameEditButton.setImageResource(R.drawable.schedule_color_button_save);

					// 重なり順が下位にあるビューを操作できるようにする
					changeFrontViewVisiblity(View.GONE);
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// 編集を終了するなら鉛筆ボタンのイメージを表示
					nameEditButton
							.setImageResource(R.drawable.schedule_color_button_rename);
					// 編集したカレンダー名を保存
					saveLocalCalName();
					// 重なり順が下位にあるビューを操作できないようにする
					changeFrontViewVisiblity(View.VISIBLE);
				}

				// アカウント名、カレンダー名の編集モードを設定する
				setNameEditMode(isNameEditing);
			}
		});
		
		applyTheme();
	}

	@Override
	protected void onBackBtnClick() {
		// Back still reports RESULT_OK, with -1 for both id and type to signal that nothing was
		// picked.
		finishWithResult(-1, -1);
	}
	
	/**
	 * EditTextの編集モードを変更する
	 * isEditMode true で編集可能モード、false で表示のみモード
	 *
	 * @param edit
	 * @param isEditMode
	 */
	private void setEditMode(EditText edit, boolean isEditMode) {
		// In edit mode the field gets black text on white; otherwise it gets white text on a
		// translucent background and no key listener, so it cannot be typed into.
		if (isEditMode) {
			edit.setTextColor(Color.BLACK);
			edit.setBackgroundColor(Color.WHITE);
			edit.setKeyListener(savedKeyListener);
		} else {
			// Read-only mode must run before edit mode, so that savedKeyListener holds a listener
			// to restore.
			savedKeyListener = edit.getKeyListener();
			edit.setTextColor(Color.WHITE);
			edit.setKeyListener(null);
			edit.setBackgroundColor(Defines.colorTransparentWhite);
		}
		edit.invalidate();
	}

	/**
	 * GONE removes the front views that catch taps, exposing the name fields beneath; VISIBLE puts
	 * them back. Loop index i equals the count tag set in setupTable.
	 */
	private void changeFrontViewVisiblity(int visiblity){
		// ローカルカレンダーの表示画面の切替
		if (localCalendarHolders != null && localTable != null) {
			for (int i = 0; i < localCalendarHolders.length; i++) {
				View frontView = localTable.findViewWithTag(
						"front_view_prefix_" + i);
				frontView.setVisibility(visiblity);
				
				// The selected border is switched only for the local cell that matches a local
				// selection, so it is hidden while renaming.
				if(localCalendarHolders[i].calendarId == selectedCalendarId && 1 == selectedSrcType){
					View borderView = localTable.findViewWithTag(calBorderTagPrefix + i);
					borderView.setVisibility(visiblity);
				}
			}
		}
		
		// グローバルカレンダーの表示画面の切替
		if (globalCalendarHolders != null && globalTable != null) {
			for (int i = 0; i < globalCalendarHolders.length; i++) {
				View frontView = globalTable.findViewWithTag(
						"front_view_prefix_" + i);
				frontView.setVisibility(visiblity);
			}
		}
	}
	
	private void showColorTutorialIfNeeded(){
		// Counts opens of this screen in private preferences; commit writes synchronously before
		// the check. The tutorial appears only on the fifth open: opens 1 to 4 and 6 onward show
		// nothing.
		SharedPreferences pref = getSharedPreferences("color_tutorial_pref", Context.MODE_PRIVATE);
		int dispCount = pref.getInt("color_disp_count", 0);
		dispCount++;
		pref.edit().putInt("color_disp_count", dispCount).commit();
		if(dispCount == 5){
			showColorTutorial();
		}
	}
	
	private void saveLocalCalName(){
		if (localCalendarHolders != null) {
			// Every local name is written back, changed or not; index i matches the cal_name_edit_
			// tag of the same holder.
			for (int i = 0; i < localCalendarHolders.length; i++) {
				EditText nameEdit = (EditText) localTable.findViewWithTag(
						"cal_name_edit_" + i);
				localCalendarsDao.updateCalendarName(localCalendarHolders[i].calendarId,
						nameEdit.getText().toString());
			}
		}
	}

	/**
	 * アカウント名、カレンダー名の編集モードを設定する
	 *
	 * @param editable
	 */
	private void setNameEditMode(boolean editable) {
		// ローカルカレンダーの表示画面の切替
		if (localCalendarHolders != null && localTable != null) {
			for (int i = 0; i < localCalendarHolders.length; i++) {
				EditText nameEdit = (EditText) localTable.findViewWithTag(
						"cal_name_edit_" + i);
				// clearFocus on both paths keeps any field from holding focus after the switch.
				if (editable) {
					nameEdit.setHint(R.string.schedule_color_name_hint);
					nameEdit.setEnabled(true);
					nameEdit.setFocusable(true);
					nameEdit.setFocusableInTouchMode(true); 
					nameEdit.clearFocus();
				} else {
					nameEdit.setHint("");
					nameEdit.setEnabled(false);
					nameEdit.setFocusable(false);
					nameEdit.clearFocus();
				}
				setEditMode(nameEdit, editable);
			}
		}
	}
	
	private void setupLocalCalendar(){
		localTable = (TableLayout) findViewById(R.id.schedule_color_local);
		Cursor cursor = localCalendarsDao.getLocalCalendars();
 
		if (cursor != null) {
			// カーソルの数だけホルダーを生成.
			localCalendarHolders = new CalendarInfoHolder[cursor.getCount()];
			try {
				// カレンダー情報のホルダーを生成.
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToNext();
					long calendarId = localCalendarsDao.getCalendarId(cursor);
					// Only the first row's id is kept, for use by the in-app cell.
					if(i==0){
						firstLocalCalendarId = calendarId;
					}
					CalendarInfoHolder calHolder = new CalendarInfoHolder();
					calHolder.calendarId = calendarId;
					calHolder.displayName = localCalendarsDao.getCalendarName(cursor);
					calHolder.color = localCalendarsDao.getCalendarColor(cursor);

					localCalendarHolders[i] = calHolder;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && cursor.isClosed() == false) {
					cursor.close();
				}
			}
			
			if (localCalendarHolders != null && localTable != null) {
				setupTable(localTable, localCalendarHolders, 1);
			}
		}
	}
	
	private void setupGlobalCalendar(){
		globalTable = (TableLayout) findViewById(R.id.schedule_color_global);
		globalCalendarHolders = googleCalendarsDao.getEditableCalendar();
		if (globalCalendarHolders != null) {
			List<CalendarInfoHolder> tempHolders = new ArrayList<CalendarInfoHolder>();

			// Pseudo entry with id 0, placed first; setupTable treats index 0 of a non-local table
			// as the in-app cell.
			CalendarInfoHolder inAppCalendar = new CalendarInfoHolder();
			inAppCalendar.color = Color.WHITE;
			inAppCalendar.displayName = getString(R.string.inapp);
			inAppCalendar.colorIndex = 700;
			inAppCalendar.calendarId = 0;
			tempHolders.add(inAppCalendar);

			// 表示・非表示設定のカレンダーのみカレンダーホルダーに追加.
			for (int i = 0; i < globalCalendarHolders.length; i++) {
				CalendarInfoHolder holder = globalCalendarHolders[i];
				long calendarId = holder.calendarId;
				// Keeps only global calendars that settings3 marks for display, in the DAO's
				// order.
				if (settings3.isDisplayCalendar(calendarId)) {
					tempHolders.add(holder);
				}
			}

			globalCalendarHolders = new CalendarInfoHolder[tempHolders.size()];
			if (globalCalendarHolders != null) {
				for (int i = 0; i < tempHolders.size(); i++) {
					globalCalendarHolders[i] = tempHolders.get(i);
				}
				if (globalCalendarHolders.length > 0) {
					setupTable(globalTable, globalCalendarHolders, 2);
				} else {
					setGlobalAreaVisiblityGone();
				}
			} else {
				setGlobalAreaVisiblityGone();
			}
		}
	}
	
	protected void setLocalAreaVisiblityGone(){
		// ローカルカレンダーに関わる部品を非表示にする
		TableLayout localTable = (TableLayout) findViewById(R.id.schedule_color_local);
		localTable.setVisibility(View.GONE);
		ImageView editNameButton = (ImageView) findViewById(R.id.schedule_color_edit_name);
		editNameButton.setVisibility(View.GONE);
	}
	
	protected void setGlobalAreaVisiblityGone(){
		// グローバルカレンダーに関わる部品を非表示にする
		TableLayout globalTable = (TableLayout) findViewById(R.id.schedule_color_global);
		globalTable.setVisibility(View.GONE);
	}
	
	/**
	 * Lays the holders out three per row. Each cell is inflated, tinted with its holder's color,
	 * tagged with its index count, and given a click handler that ends the activity with that
	 * holder's id and srcType.
	 */
	private void setupTable(TableLayout table, final CalendarInfoHolder[] calHolders, final int srcType){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		int elementHeight = getResources().getDimensionPixelSize( R.dimen.schedules_color_item_height );
		// Width 0 with weight 1 gives each of the three cells an equal share of the row.
		TableRow.LayoutParams lp = new TableRow.LayoutParams( 0 , elementHeight );
	    lp.weight = 1;
	    
	    float scale = getResources().getDisplayMetrics().density;
	    // Margins are 6dp horizontally and 4dp vertically, converted to pixels; for example,
	    // density 2.0 gives 12px and 8px.
	    lp.setMargins(((int)(6*scale)), ((int)(4*scale)), ((int)(6*scale)), ((int)(4*scale)));
	   
	    PrefUtil prefUtil = new PrefUtil(this);
	    int count = 0;
		while(count < calHolders.length){
			
			TableRow row = new TableRow(this);
			
			// １行に３つ項目を追加
			for(int i=0;i<3;i++){
				if(count < calHolders.length){
					final CalendarInfoHolder calHolder = calHolders[count];
					final long calendarId = calHolder.calendarId;
					final String calNameStr = calHolder.displayName;
					final int color = calHolder.color;
					
					final FrameLayout colorLayout = (FrameLayout) inflater.inflate( R.layout.schedule_color_select_item, null );
					ImageView colorBack = (ImageView) colorLayout.findViewById(R.id.schedule_color_name_back);
					colorBack.setColorFilter(color);
					if(srcType == 1){
						ImageView borderLook = (ImageView) colorLayout.findViewById(R.id.schedule_color_name_border);
						borderLook.setVisibility(View.GONE);
					}

					// 今回新たなベーシックカラーが追加されているので表示
					if(prefUtil.load("color_last_shown_version", -1) < 1 && settings3.getInitVersion() <= 70){
						for(int j=0;j<Defines.colorAccentPalette.length;j++){
							if(color == Defines.colorAccentPalette[j]){
								ImageView newFlagIcon = (ImageView) colorLayout.findViewById(R.id.schedule_color_new_mark);
								newFlagIcon.setVisibility(View.VISIBLE);
								break;
							}
						}
					}
					
					ImageView selectedBorderView = (ImageView) colorLayout.findViewById(R.id.schedule_color_select_border);
					selectedBorderView.setVisibility(View.GONE);
					// The border shows when both ids and source types match; a selection of type 2
					// with id 0 also marks a local cell whose id is 0.
					if(calendarId == selectedCalendarId){
						if(srcType == selectedSrcType){
							selectedBorderView.setVisibility(View.VISIBLE);
						}else{
							// 選択されている色が、インアプリかつグローバルのデフォルト色の場合は選択されている事にして良い
							if(selectedSrcType == 2 && selectedCalendarId == 0){
								selectedBorderView.setVisibility(View.VISIBLE);
							}
						}
					}
					selectedBorderView.setTag(calBorderTagPrefix + count);
					
					EditText nameEdit = (EditText) colorLayout.findViewById(R.id.schedule_color_name_edit);
					// The in-app cell keeps black text on a transparent background and skips
					// setEditMode.
					if(count == 0 && calHolders[count].calendarId == 0){
						nameEdit.setTextColor(Color.BLACK);
						nameEdit.setBackgroundColor(Color.TRANSPARENT);
					}else{
						setEditMode(nameEdit, isNameEditing);
					}
					nameEdit.setTag("cal_name_edit_" + count);
					nameEdit.setHint("");
					nameEdit.setHintTextColor(Color.parseColor("#cacaca"));
					String validatedName = ScheduleDisplayUtil.validateCalendarName(this, calNameStr); 
					nameEdit.setText(validatedName);
					
					View frontView = colorLayout.findViewById(R.id.schedule_color_touch_intercept_view);
					frontView.setTag("front_view_prefix_" + count);
					
					// インアプリのデフォルトカレンダーならばローカルカレンダーの一番目を選択させるように
					if(count == 0 && srcType != 1){
						frontView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Picks are ignored while names are being edited.
								if(isNameEditing == false){
									selectedSrcType = 1;
									HashMap<String,String> map = new HashMap<String, String>();
									map.put("EVENT_SCHEDULE_COLOR_SELECT_PARAM", "INAPP_CALENDAR");
									FlurryWrap.onEvent("EVENT_SCHEDULE_COLOR_SELECT", map);
									finishWithResult(firstLocalCalendarId, 1);
								}
							}
						});
					}else{
						frontView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(isNameEditing == false){
									selectedSrcType = srcType;
									HashMap<String,String> map = new HashMap<String, String>();
									if(srcType == 1){
										try{
											map.put("EVENT_SCHEDULE_COLOR_SELECT_PARAM", String.valueOf(color));
										}catch(Exception e){
											e.printStackTrace();
											map.put("EVENT_SCHEDULE_COLOR_SELECT_PARAM", "NONE");
										}
									}else if(srcType == 2){
										map.put("EVENT_SCHEDULE_COLOR_SELECT_PARAM", "GOOGLE_CALENDAR");
									}else{
										map.put("EVENT_SCHEDULE_COLOR_SELECT_PARAM", "NONE");
									}
									FlurryWrap.onEvent("EVENT_SCHEDULE_COLOR_SELECT", map);
									finishWithResult(calendarId, srcType);
								}
							}
						});
					}
					row.addView(colorLayout,lp);
				}else{
					// Blank views pad the last row so its cells keep a third of the width. For
					// example, 4 holders give one full row and a second row of one cell plus two
					// blanks, and count ends at 6.
					row.addView(new View(this), lp);
				}
				count++;
			}
			table.addView(row);
		}
		
		// 新規で追加されたベーシックカラーバージョンが未保存なら追加
		if(prefUtil.load("color_last_shown_version", -1) < 1){
			prefUtil.save("color_last_shown_version", 1);
		}
	}
	
	private void finishWithResult(long calendarId, int srcType){

		Intent data = new Intent();
		// Uses the same keys the activity reads on start, so the result can be passed straight
		// back in as extras.
		data.putExtra("extras_calendar_id_key", calendarId);
		data.putExtra("extras_src_type_key", srcType);
		setResult(RESULT_OK, data);
        finish();
	}
	
	/**
	 * テーマを設定します
	 */
	@Override
	protected void applyTheme() {
		super.applyTheme();
	}
}
