/*
 * Lets the user pick a repeat type and a repeat duration as two radio-style grids, three cells per
 * row. onCreate reads the current type, duration and start date from the intent, builds both
 * grids, then checks the matching cells. Each click updates the selection field, logs the change
 * only when the value actually differs, and redraws the checks by finding images through their
 * index-based tags. Back, whether from the header or the hardware key, returns both selections
 * with RESULT_OK under the same extra keys it read. Nothing is saved here.
 */
package com.privinex.coletto.schedule.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.privinex.coletto.FlurryWrap;
import com.privinex.coletto.R;
import com.privinex.coletto.utils.DateUtil;
import com.privinex.coletto.utils.Defines;
import com.privinex.coletto.utils.DisplayUtil;
import com.privinex.coletto.utils.ScheduleDisplayUtil;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 繰り返し設定選択Activity
 *
 */
public class RepeatSelectActivity extends SchedulesCommonActivity {
	/** 選択された繰り返しタイプ */
	private int selectedRepeatType = -1;
	/** 選択された繰り返し終了日(月) */
	private int selectedRepeatDuration = -100;
	/** リピートタイプ選択ラジオボタンタグ */
	private String repeatTypeTagPrefix = "repeat_type_img_";
	/** リピート期間選択ラジオボタンタグ */
	private String repeatDurationTagPrefix = "repeat_duration_img_";
	/** スケジュールの開始日時 */
	private long startDateMillis = -1; // UTC
	/** 選択項目生成用のLayoutInflater */
	private LayoutInflater inflater;

	/**
	 * コンストラクタ
	 */
	public RepeatSelectActivity() {
	}

	/**
	 * 表示コンテンツ取得
	 */
	@Override
	protected int contentViewId() {
		return R.layout.activity_schedule_repeat;
	}

	/**
	 * 画面生成時
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // アクティビティ生成

		// ヘッダの表示セットアップ。リピートは完了ボタンなし
		this.setupHeaderDesign(R.string.schedule_repeat, false);

		// intentからリピートの種類と、リピートの期間を取得
		Intent intent = this.getIntent();
		// A missing extra leaves -1, the same value InputSchedulesActivity uses for no repeat.
		selectedRepeatType = intent.getIntExtra(
				"extras_repeat_type_key", -1);
		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A missing extra leaves -100, while -1 is the value InputSchedulesActivity labels
		// FOREVER.
		selectedRepeatDuration = intent.getIntExtra(
				"extras_repeat_duration_month_key", -100);
		startDateMillis = intent.getLongExtra(
				"extras_start_date_milis_key", -1);

		// 選択肢の設定
		this.setupRepeatType();
		// Both grids must be built before applyTheme, and each setup method ends by marking its
		// current selection.
		this.setupRepeatEnd();

		applyTheme();
	}

	/**
	 * 戻るボタン処理をオーバーライド
	 */
	@Override
	protected void onBackBtnClick() {
		// The header back button returns the selections with RESULT_OK, the same as the hardware
		// Back key.
		finishWithResult(Activity.RESULT_OK);
	}

	/**
	 * リピート種類選択の項目表示をセットアップする
	 */
	private void setupRepeatType() {
		// リピート種類選択項目のビューを取得し、レイアウトを組む
		TableLayout typeTable = (TableLayout) findViewById(R.id.schedule_repeat_type);
		// index advances only in the inner loop, so each row takes three slots. For example, 7
		// values fill 3 rows, and the last row gets one real cell and two blank cells.
		for (int index = 0; index < Defines.hourValues.length;) {
			TableRow tableRow = new TableRow(this);

			// 1行に3個ずつ配置する
			for (int innerIndex = 0; innerIndex < 3; innerIndex++) {
				RelativeLayout itemLayout = (RelativeLayout) inflater.inflate(
						R.layout.schedule_repeat_radio_select_item, null);
				TextView text = (TextView) itemLayout
						.findViewById(R.id.repeat_text);
				ImageView img = (ImageView) itemLayout
						.findViewById(R.id.repeat_check_img);
				// Every cell's image is tagged with its slot index, including blank cells, but
				// updateTypeChoiceCheck looks up only indexes below the array length.
				img.setTag(repeatTypeTagPrefix + index);
				TableRow.LayoutParams params = new TableRow.LayoutParams(
						TableRow.LayoutParams.FILL_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);

				// 項目を設定し、項目が存在する場合だけクリックリスナーを登録
				// （これで3で割り切れないときもレイアウトが崩れない）
				if (index < Defines.hourValues.length) {
					// The value is copied into a final local so the click listener keeps the value
					// of its own cell.
					final int repeatType = Defines.hourValues[index];
					String str = ScheduleDisplayUtil.getRepeatTypeStr(this,
							Defines.hourValues[index]);
					text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.getTextSizeDp());
					text.setText(str);

					// クリック時に選択状態をリセットし、現在の選択項目にチェックを入れる
					itemLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							// Logging fires only when the selection changes, so tapping the
							// already selected cell sends no event. Codes 20–25 map to frequency
							// names, and anything else logs NONE.
							if (selectedRepeatType != repeatType) {
								HashMap<String, String> params = new HashMap<String, String>();

								switch (repeatType) {
								case 20:
									params.put("EVENT_SCHEDULE_REPEAT_FREQUENCY_PARAM","EVERY_DAY");
									break;
								case 21:
									params.put("EVENT_SCHEDULE_REPEAT_FREQUENCY_PARAM","EVERY_WEEK");
									break;
								case 24:
									params.put("EVENT_SCHEDULE_REPEAT_FREQUENCY_PARAM",	"EVERY_TWO_WEEK");
									break;
								case 22:
									params.put("EVENT_SCHEDULE_REPEAT_FREQUENCY_PARAM","EVERY_MONTH");
									break;
								case 23:
									params.put("EVENT_SCHEDULE_REPEAT_FREQUENCY_PARAM","EVERY_YEAR");
									break;
								case 25:
									params.put("EVENT_SCHEDULE_REPEAT_FREQUENCY_PARAM","EVERY_WEEK_DAY");
									break;
								default:
									params.put("EVENT_SCHEDULE_REPEAT_FREQUENCY_PARAM","NONE");
									break;
								}

								FlurryWrap.onEvent("EVENT_SCHEDULE_REPEAT_FREQUENCY",
										params);
							}

							// The selection is updated and redrawn even when unchanged, so the
							// check stays in sync.
							selectedRepeatType = repeatType;
							updateTypeChoiceCheck();
						}
					});
				}

				// Weight 1 gives every cell in a row the same width, blank cells included.
				params.weight = 1.0f;
				tableRow.addView(itemLayout, params);
				index++;
			}

			typeTable.addView(tableRow);
		}

		// ここで選択状態を更新すると、指定された選択肢にチェックマークが入る
		this.updateTypeChoiceCheck();
	}

	/**
	 * リピート終了の選択項目表示をセットアップする
	 */
	private void setupRepeatEnd() {
		// リピートの終了日時選択項目のビューを取得し、レイアウトを組む
		TableLayout endTable = (TableLayout) findViewById(R.id.schedule_repeat_end);
		// Builds the duration grid with the same three-per-row slot scheme as setupRepeatType.
		for (int index = 0; index < Defines.intervalValues.length;) {
			TableRow tableRow = new TableRow(this);

			// 1行に3個ずつ配置する
			for (int innerIndex = 0; innerIndex < 3; innerIndex++) {
				RelativeLayout itemLayout = (RelativeLayout) inflater.inflate(
						R.layout.schedule_repeat_radio_select_item, null);
				TextView text = (TextView) itemLayout
						.findViewById(R.id.repeat_text);
				ImageView img = (ImageView) itemLayout
						.findViewById(R.id.repeat_check_img);
				img.setTag(repeatDurationTagPrefix + index);
				TableRow.LayoutParams params = new TableRow.LayoutParams(
						TableRow.LayoutParams.FILL_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);

				// 項目を設定し、項目が存在する場合だけクリックリスナーを登録
				// （これで3で割り切れないときもレイアウトが崩れない）
				if (index < Defines.intervalValues.length) {
					Calendar cal = DateUtil.getUTCCalendar();
					cal.setTimeInMillis(startDateMillis);
					cal.add(Calendar.MONTH, Defines.intervalValues[index]);
					final long endDateMillis = cal.getTimeInMillis();
					// The duration in months is copied into a final local for the listener. For
					// labels, 1, 3, 6 and 12 map to M1, M3, M6 and Y1, and anything else maps to
					// NONE.
					final int duration = Defines.intervalValues[index];
					String str = ScheduleDisplayUtil.getRepeatDurationStr(this,
							Defines.intervalValues[index]);
					text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.getTextSizeDp());
					text.setText(str);

					// クリック時に選択状態をリセットし、現在の選択項目にチェックを入れる
					itemLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							if (selectedRepeatDuration != duration) {
								HashMap<String, String> params = new HashMap<String, String>();

								switch (duration) {
								case 1:
									params.put("EVENT_SCHEDULE_REPEAT_LIMIT_PARAM",	"M1");
									break;
								case 3:
									params.put("EVENT_SCHEDULE_REPEAT_LIMIT_PARAM",	"M3");
									break;
								case 6:
									params.put("EVENT_SCHEDULE_REPEAT_LIMIT_PARAM",	"M6");
									break;
								case 12:
									params.put("EVENT_SCHEDULE_REPEAT_LIMIT_PARAM",	"Y1");
									break;
								default:
									params.put("EVENT_SCHEDULE_REPEAT_LIMIT_PARAM",	"NONE");
									break;
								}

								FlurryWrap.onEvent("EVENT_SCHEDULE_REPEAT_LIMIT",
										params);
							}

							// Stored even when unchanged, then every duration image is redrawn
							// from this value.
							selectedRepeatDuration = duration;
							updateDurationChoiceCheck();
						}
					});
				}

				params.weight = 1.0f;
				tableRow.addView(itemLayout, params);
				index++;
			}

			endTable.addView(tableRow, new TableLayout.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT));
		}

		// ここで選択状態を更新すると、指定された選択肢にチェックマークが入る
		this.updateDurationChoiceCheck();
	}

	/**
	 * 種類選択ボタン押下時のアイコン表示を更新。
	 */
	private void updateTypeChoiceCheck() {
		TableLayout typeTable = (TableLayout) findViewById(R.id.schedule_repeat_type);

		// Exactly one type image gets the touched radio drawable when selectedRepeatType matches a
		// value; otherwise all show the default.
		for (int index = 0; index < Defines.hourValues.length; index++) {
			int val = Defines.hourValues[index];
			ImageView img = (ImageView) typeTable
					.findViewWithTag(repeatTypeTagPrefix + index);
			// 選択肢が一致した項目にチェックマークを付ける
			if (selectedRepeatType == val) {
				img.setImageResource(R.drawable.schedule_button_radio_touch);
			} else {
				img.setImageResource(R.drawable.schedule_button_radio_default);
			}
		}
	}

	/**
	 * リピート期間選択ボタン押下時のアイコン表示を更新。
	 */
	private void updateDurationChoiceCheck() {
		TableLayout endTable = (TableLayout) findViewById(R.id.schedule_repeat_end);

		// The same matching as updateTypeChoiceCheck, compared against selectedRepeatDuration.
		for (int index = 0; index < Defines.intervalValues.length; index++) {
			int val = Defines.intervalValues[index];
			ImageView img = (ImageView) endTable.findViewWithTag(repeatDurationTagPrefix + index);
			// 選択肢が一致した場合、チェックマークを付ける
			if (selectedRepeatDuration == val) {
				img.setImageResource(R.drawable.schedule_button_radio_touch);
			} else {
				img.setImageResource(R.drawable.schedule_button_radio_default);
			}
		}
	}

	// ========================================
	// 繰り返し情報渡し関連
	// ========================================

	/**
	 * リピート設定で入力を完了する時の処理。
	 * リピートタイプとリピート期間のみ取得して、保存は行わない
	 */
	private void finishWithResult(int result) {
		// Uses the same keys that onCreate read, so the caller reads the results back directly; if
		// nothing was tapped, the values received are returned unchanged.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("extras_repeat_type_key",
				selectedRepeatType);
		resultIntent.putExtra("extras_repeat_duration_month_key",
				selectedRepeatDuration);
		setResult(result, resultIntent);
		finish();
	}

	// ========================================
	// ボタンイベント処理系
	// ========================================

	/**
	 * ハードキー押下時処理。
	 * 選択内容を渡して元の画面に戻る
	 * @param keyCode
	 * @param event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean superProcessed = false;

		// Back finishes with the selections; every other key goes to the parent's handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult(Activity.RESULT_OK);
			superProcessed = false;
		} else {
			superProcessed = super.onKeyDown(keyCode, event);
		}

		return superProcessed;
	}

	// ========================================
	// デザイン設定
	// ========================================

	/**
	 * ディスプレイ幅に応じたテキストサイズを返す
	 * @return テキストサイズ
	 */
	private int getTextSizeDp() {
		// Widths of 350dp or more get 13dp text, and narrower screens get 11dp; for example, 360
		// gives 13 and 320 gives 11.
		return (DisplayUtil.getDisplayWDp(this.getWindowManager()) >= 350 ? 13
				: 11);
	}

	/**
	 * オリジナルテーマ適用処理
	 */
	@Override
	protected void applyTheme() {
		super.applyTheme();
	}

}
