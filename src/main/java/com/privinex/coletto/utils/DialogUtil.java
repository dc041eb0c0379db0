/*
 * Builds AlertDialogs without showing them: message dialogs with OK, OK/Cancel or Yes/No buttons,
 * three-button choices for updating or deleting a repeating schedule, a titled notice, and
 * single-choice lists. Each builder passes its one listener to every button it adds, so the
 * listener must tell the buttons apart by the which argument. Callers call show() on the Dialog
 * that is returned.
 */
package com.privinex.coletto.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.privinex.coletto.R;

import java.util.ArrayList;

public final class DialogUtil {

	/** シンプルなアラートのダイアログ */
	public static Dialog buildMessageDialog(Context context, int msg, DialogInterface.OnClickListener listener) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		// msg is a string resource id; only the positive button reaches the listener.
		alert.setMessage(msg).setPositiveButton(R.string.button_ok, listener);
		return alert.create();
	}

	/** OK & Cancelのダイアログ */
	public static Dialog buildOkCancelDialog(Context context, int msg, DialogInterface.OnClickListener listener) {
		// One listener serves both buttons, which it tells apart by
		// DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
		return new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(R.string.button_ok, listener)
				.setNegativeButton(R.string.button_cancel, listener).create();
	}

	/** はい、いいえ の Dialog */
	public static Dialog buildYesNoDialog(Context context, int msg, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setMessage(msg)
				.setPositiveButton(R.string.button_yes, listener)
				.setNegativeButton(R.string.button_no, listener).create();
	}

	/** 変更時の「この予定」「すべての予定」のDialog */
	public static Dialog buildRepeatScheduleUpdateDialog(Context context, DialogInterface.OnClickListener listener) {
		// The cancel choice is the positive button, the single-occurrence choice is neutral and
		// the all-occurrences choice is negative, so the listener must map the button constants in
		// that order.
		return new AlertDialog.Builder(context).setMessage(R.string.edit_schedule_update_repeat_dialog_message)
				.setPositiveButton(R.string.edit_schedule_update_repeat_dialog_cancel, listener)
				.setNeutralButton(R.string.edit_schedule_update_repeat_dialog_one, listener)
				.setNegativeButton(R.string.edit_schedule_update_repeat_dialog_all, listener).create();
	}

	/** 削除時の「この予定」「今後の予定」のDialog */
	public static Dialog buildRepeatScheduleDeleteDialog(Context context, DialogInterface.OnClickListener listener) {
		// Same layout as the update dialog: cancel is positive, single occurrence is neutral and
		// future occurrences are negative.
		return new AlertDialog.Builder(context).setMessage(R.string.edit_schedule_del_repeat_dialog_message)
				.setPositiveButton(R.string.edit_schedule_del_repeat_dialog_cancel, listener)
				.setNeutralButton(R.string.edit_schedule_del_repeat_dialog_one, listener)
				.setNegativeButton(R.string.edit_schedule_del_repeat_dialog_future, listener)
				.create();
	}
	
	public static Dialog buildPushInformDialog(Context context, String message, DialogInterface.OnClickListener listener) {
		// Takes the message as a plain String, unlike the resource-id builders above.
		return new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setIcon(R.drawable.ic_launcher)
				.setMessage(message)
				.setPositiveButton(R.string.button_ok, listener)
				.setNegativeButton(R.string.button_cancel, listener)
				.create();
	}

	/** 単一選択リストのダイアログ */
	public static Dialog buildSingleChoiceListDialog(Context context, int iconId, String title, ArrayList<String> listMessage,
			int selected, DialogInterface.OnClickListener listener) {
		final AlertDialog.Builder ab = new AlertDialog.Builder(context); 
     	// An iconId of -1 means no icon.
     	if (iconId != -1) {
	     	ab.setIcon(iconId);
     	}
     	if (title != null && title.length() > 0) {
    		ab.setTitle(title);
     	}
     	// With a null list no items are set, leaving a dialog that has only its title and icon.
     	if (listMessage != null) {
        	// The list is copied into an array because setSingleChoiceItems takes an array of
        	// items.
        	String [] items = new String[listMessage.size()];
        	for (int i = 0; i < listMessage.size(); i++) {
        		items[i] = listMessage.get(i); 
        	}
        	// selected is the index shown checked; the listener receives the tapped index as
        	// which.
        	ab.setSingleChoiceItems(items, selected, listener);
     	}
		return ab.create();
	}

	/** 選択中の文字列から位置を求めて単一選択リストのダイアログを生成 */
	public static Dialog buildSingleChoiceListDialog(Context context, int iconId, String title, ArrayList<String> listMessage,
			String selected, DialogInterface.OnClickListener listener) {
		// Checks the first entry equal to selected; no match, a null or empty selection, or an
		// empty list checks index 0.
		if (selected != null && selected.length() > 0 && listMessage != null && listMessage.size() > 0) {
			for (int i = 0; i < listMessage.size(); i++) {
				if (selected.equals(listMessage.get(i))) {
					return buildSingleChoiceListDialog(context, iconId, title, listMessage, i, listener);
				}
			}
			return buildSingleChoiceListDialog(context, iconId, title, listMessage, 0, listener);
		} else {
			return buildSingleChoiceListDialog(context, iconId, title, listMessage, 0, listener);
		}
	}
}
