/*
 * Provides the shared base for schedule screens: a header with a title, a cancel button and an
 * optional decide button. onCreate caches the header view, so setupHeaderDesign and applyTheme
 * depend on it having run first. The header buttons call the overridable onBackBtnClick and
 * onFinishBtnClick hooks, which are empty here. applyTheme colors the header from the inherited
 * theme values.
 */
package com.privinex.coletto.schedule.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.coletto.R;
import com.privinex.coletto.settings.ThemeSettableActivity;

/**
 * スケジュールを操作するActivityの共通の親
 *
 */
public abstract class SchedulesCommonActivity extends ThemeSettableActivity {

	/** 色指定文字列 */
	protected static final String[] colorNames = { "blue", "red", "black" };
	/** ヘッダ部分のViewGroup */
	ViewGroup header;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout set by the parent onCreate must contain schedule_header; later methods use
		// header without a null check.
		this.header = (ViewGroup) findViewById(R.id.schedule_header);
	}

	/**
	 * ヘッダーデザインのセットアップを行う
	 *
	 * @param title
	 * @param needFinisheBtn
	 */
	protected void setupHeaderDesign(int title, boolean needFinisheBtn) {
		// タイトルの指定
		TextView txt = (TextView) this.header.findViewById(R.id.header_title);
		txt.setText(title);

		// キャンセルボタンは一律設定
		ImageView cancelBtn = (ImageView) header
				.findViewById(R.id.header_cancel_btn);
		// The cancel button is always wired to onBackBtnClick, so subclasses change its effect by
		// overriding that hook.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackBtnClick();
			}
		});
		// 決定ボタンは必要な時だけ設定。不要なら非表示にする。
		ImageView finishBtn = (ImageView) this.header
				.findViewById(R.id.header_dicide_btn);
		// Without the decide button it is hidden (GONE) and gets no listener.
		if (needFinisheBtn) {
			finishBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onFinishBtnClick();
				}
			});

		} else {
			// 不要な要素は非表示
			finishBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * 戻るボタン押下時処理
	 */
	protected void onBackBtnClick() {
		// 呼び出し側でオーバーライドする
	}

	/**
	 * 完了ボタン押下時処理
	 */
	protected void onFinishBtnClick() {
		// 呼び出し側でオーバーライドする
	}

	// ========================================
	// デザイン設定
	// ========================================

	/**
	 * オリジナルテーマ適用処理
	 */
	@Override
	protected void applyTheme() {
		// ヘッダ背景色
		this.header.setBackgroundResource(R.drawable.schedule_edit_header_background_01);
		// ヘッダキャンセルボタン
		ImageView cancelBtn = (ImageView) header.findViewById(R.id.header_cancel_btn);
		// The button images and the title color come from the inherited theme object, while the
		// header background is a fixed drawable.
		cancelBtn.setImageResource(theme.HEADER_CANCEL_BTN);
		// ヘッダ完了ボタン(使っていない場合もあるが一応処理しておく)
		ImageView finishBtn = (ImageView) this.header.findViewById(R.id.header_dicide_btn);
		// The decide button is themed even when hidden, so showing it later needs no extra
		// styling.
		finishBtn.setImageResource(theme.HEADER_DECIDE_BTN);
		// ヘッダテキスト
		TextView title = (TextView) header.findViewById(R.id.header_title);
		title.setTextColor(theme.HEADER_TXT);
	}
}
