/*
 * Drives the backup and migration screens under Robolectric and checks the files and data they
 * leave behind. Process state is reset per test by AppProcessReset. setUp starts StubServer and
 * marks external storage mounted, because the backup, recovery and migration paths are on external
 * storage. The backup test saves known data and lets the screen export it. It copies that export
 * to the recovery path, overwrites the data, imports, and checks that the first values came back.
 * The failure test unmounts storage between the import tap and the confirm, and the migration test
 * exports one diary entry for the new app.
 */
package com.privinex.coletto.settings;

import static com.privinex.coletto.settings.SettingsMenuTest.gridCell;
import static com.privinex.coletto.settings.SettingsMenuTest.openFromList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.privinex.coletto.AppProcessReset;
import com.privinex.coletto.MigrationCompleteDialogActivity;
import com.privinex.coletto.R;
import com.privinex.coletto.Settings;
import com.privinex.coletto.db.NoteDao;
import com.privinex.coletto.utils.BackupUtil;
import com.privinex.coletto.utils.FileUtil;
import com.privinex.coletto.utils.MigrationUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BackupAndMigrationTest {

    @Rule
    public final AppProcessReset appProcess = new AppProcessReset();

    /**
     * Shared application context: DAOs, Settings and screens all go through it, so values saved in
     * one step are seen by screens opened later in the same test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StubServer.start();
        // The second test changes this state on purpose partway through, so every test has to
        // begin mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void backupScreenWritesTheDatabaseOutAndImportsItBack() {
        // These values are saved before the screen opens, so the backup written on opening holds
        // them: the memo, Monday as week start and Wednesday off.
        NoteDao notes = new NoteDao(app);
        notes.saveGlobalMemo("buy milk");
        Settings settings = Settings.getInstance(app);
        settings.setStartDayOfWeek(app, Calendar.MONDAY);
        settings.setDayOff(Calendar.WEDNESDAY, true);

        // opening the screen writes the backup; its mail button sends that file
        BackupSettingActivity screen = openFromList(R.id.settings_backup, BackupSettingActivity.class);
        File backup = new File(BackupUtil.getBackupFilePathOnExternal(app));
        assertTrue(BackupUtil.isColettoSqliteDB(app, backup.getPath()));
        screen.findViewById(R.id.backup_export_button).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(backup.getPath(), ((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // the backup, put where import looks for it, brings the memo back
        assertTrue(FileUtil.copyFile(backup.getPath(), BackupUtil.getBackupRecoverFilePath(app)));
        // Each of these differs from its backed-up value, so the assertions below can pass only if
        // the import replaced them.
        notes.saveGlobalMemo("buy bread");
        settings.setStartDayOfWeek(app, Calendar.SUNDAY);
        settings.setDayOff(Calendar.WEDNESDAY, false);
        screen = openFromList(R.id.settings_backup, BackupSettingActivity.class);
        screen.findViewById(R.id.backup_import_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed import finishes on the main looper; idling lets it run before the toast
        // and the data are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.settings_backup_success), ShadowToast.getTextOfLatestToast());
        // After a successful import the recovery file is gone.
        assertFalse(new File(BackupUtil.getBackupRecoverFilePath(app)).exists());
        assertEquals("buy milk", new NoteDao(app).getGlobalMemoBody());
        // the month grid reads the restored week start and days off from Settings at once
        assertEquals(Calendar.MONDAY, Settings.getInstance(app).getStartDayOfWeek());
        assertTrue(Settings.getInstance(app).isDayOff(Calendar.WEDNESDAY));
    }

    /** An import whose copy fails, here because the storage went away, reports the error and keeps the data. */
    @Test
    public void importThatCannotCopyTheBackupReportsTheError() {
        // Opening the screen once writes the backup file, which the next line copies to the
        // recovery path.
        openFromList(R.id.settings_backup, BackupSettingActivity.class);
        assertTrue(FileUtil.copyFile(BackupUtil.getBackupFilePathOnExternal(app), BackupUtil.getBackupRecoverFilePath(app)));
        // Saved after the backup, so this memo survives only if the import does not replace the
        // data.
        new NoteDao(app).saveGlobalMemo("buy bread");
        BackupSettingActivity screen = openFromList(R.id.settings_backup, BackupSettingActivity.class);
        screen.findViewById(R.id.backup_import_button).performClick();
        // Storage is unmounted after the import tap but before the confirm, so the recovery file
        // exists yet the copy inside the import fails.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The error reaches the user through an activity started for result, with the message in
        // this intent extra, not through a toast.
        assertEquals(app.getString(R.string.settings_backup_error_no_file), shadowOf(screen).getNextStartedActivityForResult()
                .intent.getStringExtra("intent_extra_key_inform_dialog_message"));
        assertEquals("buy bread", new NoteDao(app).getGlobalMemoBody());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void migrationExportWritesTheDataForTheNewApp() {
        // The qualifier sets the resources, and the default Locale is set as well for code that
        // reads Locale directly.
        Locale.setDefault(Locale.JAPAN);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With exactly one diary entry saved, a count of 1 in the export shows the entry was
        // carried over.
        assertTrue(new com.privinex.coletto.db.DiaryDao(app).saveDailyDiary(2025, 5, 20, "Dentist at ten"));

        SettingsGridActivity grid = Robolectric.buildActivity(SettingsGridActivity.class).setup().get();
        gridCell(grid.findViewById(R.id.grid), grid.getString(R.string.settings_grid_migration)).performClick();
        Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(MigrationSettingActivity.class.getName(), intent.getComponent().getClassName());
        MigrationSettingActivity screen = Robolectric.buildActivity(MigrationSettingActivity.class, intent).setup().get();

        screen.findViewById(R.id.button_take_over).performClick();
        String export = MigrationUtil.getBackupFilePathForMigration(app);
        // getDiaryCount reads the exported file at this path, not the live database.
        assertEquals(1, MigrationUtil.getDiaryCount(export));
        // the new app is not installed: the dialog after the export offers its install (1210)
        ShadowActivity.IntentForResult done = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MigrationCompleteDialogActivity.class.getName(), done.intent.getComponent().getClassName());
        assertEquals(1210, done.requestCode);
    }
}
