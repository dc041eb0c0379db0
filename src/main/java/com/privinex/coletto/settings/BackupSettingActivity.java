/*
 * Handles exporting a backup and restoring one by hand. onCreate first writes a backup to external
 * storage through BackupUtil. It then binds the export button either to an error popup, when that
 * file is missing, or to doExportBackup, which hands the file to a share intent. The import button
 * is active only when a recover file exists: it asks for confirmation, imports that file and
 * deletes it on success. The restore error popup is started for a result with request code 100,
 * and onActivityResult turns its mail choice into another export attempt.
 */
package com.privinex.coletto.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.privinex.coletto.R;
import com.privinex.coletto.utils.BackupUtil;
import com.privinex.coletto.utils.FileUtil;
import com.privinex.coletto.utils.IntentCreater;
import com.privinex.coletto.utils.ToastUtil;

import java.io.File;

public class BackupSettingActivity extends SettingsSubActivity {

	private View importButton = null;//バックアップインポートボタン
	private View exportButton = null;//メール共有ボタン
	
	private File backupFile = null;
	
	
	
	@Override
	protected int contentViewId() {
		return R.layout.activity_settings_backup;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);    
		importButton = findViewById(R.id.backup_import_button);
		
		exportButton = findViewById(R.id.backup_export_button);
		
		((TextView)findViewById(R.id.settings_backup_step1)).setText(Html.fromHtml(getString(R.string.settings_backup_step1)));
		((TextView)findViewById(R.id.settings_backup_step2)).setText(Html.fromHtml(getString(R.string.settings_backup_step2)));
		((TextView)findViewById(R.id.settings_backup_step3)).setText(Html.fromHtml(getString(R.string.settings_backup_step3)));
		
		
		//外部ストレージへのバックアップ
		BackupUtil.backupToExternal(getApplicationContext());       
		// The file is checked for existence only once here, so the chosen listener stays for the
		// life of the screen. doExportBackup still checks the file again on each click.
		backupFile = FileUtil.getFile(BackupUtil.getBackupFilePathOnExternal(getApplicationContext()));
		if(backupFile == null || backupFile.exists() == false){
			exportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBackupFileMailErrorPopup();
				}
			});			
		}else{
			exportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(doExportBackup() == false){
						showBackupFileMailErrorPopup();
					}
				}
			});			
			
			
		}
		
		File recoverFile = FileUtil.getFile(BackupUtil.getBackupRecoverFilePath(this));
		if (recoverFile != null && recoverFile.exists()) {
			activateManualImportButton();
		}else{
			deactivateManualImportButton();
		}
		
	
	    applyTheme();
	}


	/**
	 * The dark label colour marks the button as usable, in contrast to the grey set by
	 * deactivateManualImportButton.
	 */
	private void activateManualImportButton(){
		((TextView)findViewById(R.id.backup_import_text)).setTextColor(Color.rgb(48, 0, 0));		
		importButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(BackupSettingActivity.this);
				builder.setMessage(R.string.backup_confirm_dialog_message);
				builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BackupUtil.importBackup(BackupSettingActivity.this, BackupUtil.getBackupRecoverFilePath(BackupSettingActivity.this), new BackupUtil.BackupReceiver(){
							@Override
							public void onSuccess() {
								ToastUtil.show(BackupSettingActivity.this, R.string.settings_backup_success);
								// Deleting the recover file after success means the next opening
								// of this screen shows the import button as inactive.
								FileUtil.deleteFile(BackupUtil.getBackupRecoverFilePath(BackupSettingActivity.this));
								logFirUtil.accessFir("backup_import_by_manual");
							}				
							@Override
							public void onNoFile() {
								showBackupFileRestoreErrorPopup();
							}});
					}
				});
				// The No button only closes the dialog. Cancelling it, for example with the back
				// key, runs the cancel listener below and finishes the screen.
				builder.setNegativeButton(R.string.button_no, null);
				//キャンセル時は画面を閉じる
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();						
					}
				});
				// Skips showing the dialog once the activity is already finishing.
				if(!isFinishing()){
					builder.show();
				}
				
			}
		});
	}
	private void deactivateManualImportButton(){
		((TextView)findViewById(R.id.backup_import_text)).setTextColor(Color.rgb(149, 165, 166));		
		importButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				showBackupFileRestoreErrorPopup();
			}});
	}
	private boolean doExportBackup() {
		boolean isSuccess = false;
		if (backupFile != null && backupFile.exists()) {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.settings_backup_mail_content));
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_backup_mail_title));
				intent.setType("www/unknown");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(backupFile));
				startActivity(intent);
				logFirUtil.accessFir("backup_send_by_mail");
				isSuccess = true;
			} catch (Exception e) {
				// Any exception, for example when no app can handle the send intent, leaves
				// isSuccess false, so callers fall back to the mail error popup.
				e.printStackTrace();
			}
		}
		return isSuccess;
	}
	
	
	private void showBackupFileRestoreErrorPopup() {
		
		// This popup offers a send-email button and a close button. Starting it for a result with
		// request code 100 brings the user's choice back to onActivityResult.
		Intent intent = IntentCreater.getInformDialogIntent(BackupSettingActivity.this, null, getString(R.string.settings_backup_error_no_file) , getString(R.string.send_email), getString(R.string.close), false);
		if(intent != null){
            startActivityForResult(intent, 100);
		}
		
	}
	private void showBackupFileMailErrorPopup() {
		
		Intent intent = IntentCreater.getInformDialogIntent(BackupSettingActivity.this, null, getString(R.string.settings_backup_email_error_no_file) , getString(R.string.close), false);
		if(intent != null){
            startActivity(intent);
		}
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			case 100:
				// Result code 1 is the same value as Activity.RESULT_FIRST_USER. Any other result,
				// including a cancel, does nothing.
				if(resultCode == 1){//メール送信のみ
					if(doExportBackup() == false){
						showBackupFileMailErrorPopup();
					}
				}
				break;
			default:
				break;
		}		
	}
}
