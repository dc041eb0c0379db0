/*
 * Shows a dialog of photos chosen by a loader, then closes itself once the user dismisses it.
 * onCreate picks the today or burst loader from the intent action, and every known action first
 * sends a page-view broadcast. Each loader's result goes to one of the nested update tasks, which
 * calls showBltDialog. If the today load is empty, that task starts the next-burst loader instead,
 * so the user still sees a burst dialog. Closing the dialog stores the checkbox state and finishes
 * the activity, and every onStop schedules the alarm again.
 */
package jp.co.weltalin.android.yphoto.blt.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import jp.co.weltalin.android.yphoto.blt.domain.preference.BltPreference;
import jp.co.weltalin.android.yphoto.blt.presentation.entry.PhotoEntry;
import jp.co.weltalin.android.yphoto.blt.presentation.loader.BltLoader;
import jp.co.weltalin.android.yphoto.blt.presentation.loader.BltLoaderCallbackFactory;
import jp.co.weltalin.android.yphoto.blt.presentation.task.BaseUpdateTask;
import jp.co.weltalin.android.yphoto.blt.receiver.BltAlarmReceiver;

/**
 * <pre>
 * 配信依頼画面アクティビティクラス。
 * アクティビティ起動時にローダーを起動し、ロード結果を対応するタスクに引継ぎ、ダイアログを表示する。
 * </pre>
 */
public class BltDialogActivity extends AppCompatActivity implements BltDialogFragment.DialogListener {

    /** ローダーの起動アクションを識別する文字列：ベストタイム */
    public static final String actionLaunchTypeBltToday = BltDialogActivity.class.getClass().getName() + ".ACTION_LAUNCH_TYPE_BLT_TODAY";
    /** ローダーの起動アクションを識別する文字列：ベストタイムバースト */
    public static final String actionLaunchTypeBltBurst = BltDialogActivity.class.getClass().getName() + ".ACTION_LAUNCH_TYPE_BLT_BURST";

    /** BltDialogFragment */
    BltDialogFragment dialogFragment;

    /** Handler */
    private Handler handler = new Handler();

    /** ローダーコールバック */
    LoaderManager.LoaderCallbacks<ArrayList<PhotoEntry>> entryLoaderCallbacks;

    {
        // Built in an instance initializer so the callbacks exist before onCreate passes them to
        // restartLoader.
        entryLoaderCallbacks = BltLoaderCallbackFactory.getEntryLoader(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // インテントを取得する。アクションによる分岐を行う。
        Intent intent = getIntent();

        if (intent != null) {

            String action = intent.getAction();

            // The page-view broadcast goes out for any non-null action, including one that then
            // ends in finish().
            if (action != null) {

                // PV計測用のブロードキャストを送信する
                sendPvCount();

                if (actionLaunchTypeBltToday.equals(action)) {
                    // アクションがベストタイムの場合

                    // ローダーの引数を取得する
                    long selectDateTimeInMillis = intent.getLongExtra("EXTRA_KEY_SELECT_DATE", 0);

                    // A missing extra arrives as 0, and that 0 is passed on to the loader
                    // unchanged.
                    Bundle args = new Bundle();
                    args.putLong("selectDateTimeInMillis", selectDateTimeInMillis);

                    // restartLoader throws away any earlier loader with this id, so the load
                    // always runs with the arguments from the current intent.
                    getSupportLoaderManager().restartLoader(BltLoader.LD_BLT_TODAY.id, args, entryLoaderCallbacks);

                } else if (actionLaunchTypeBltBurst.equals(action)) {
                    // アクションがベストタイムバーストの場合

                    // ローダーの引数を取得する
                    long startInMillis  = intent.getLongExtra("EXTRA_KEY_BURST_START_DATE", 0);
                    long endTimeInMillis = intent.getLongExtra("EXTRA_KEY_BURST_END_DATE", 0);

                    Bundle args = new Bundle();
                    args.putLong("startInMillis", startInMillis);
                    args.putLong("endTimeInMillis", endTimeInMillis);

                    // Both burst bounds default to 0 when their extras are absent.
                    getSupportLoaderManager().restartLoader(BltLoader.LD_BLT_BURST.id, args, entryLoaderCallbacks);

                } else {
                    // Only the two launch actions above start a loader; any other action closes
                    // the activity at once.
                    finish();
                }
            }
        }
    }

    /**
     * ダイアログを表示する。
     * @param list Entry 配列
     * @param dialogType ダイアログタイプ
     */
    public void showBltDialog(final ArrayList<PhotoEntry> list, final int dialogType) {
        // Does nothing once the activity is finishing, so a late loader result cannot open a
        // dialog on a closing screen.
        if (handler != null && !isFinishing()) {
            // Posting defers the show to a later turn of the main thread's message loop instead of
            // running it inside the caller.
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The fragment is created only once, so a later call keeps the list and
                        // type from the first call.
                        if (dialogFragment == null) {
                            dialogFragment = BltDialogFragment.newInstance(list, dialogType);
                        }

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        final String DIALOG_TAG = "TAG_BLT_DIALOG";
                        // The tag lookup stops a second copy of the dialog from being added when
                        // it is already showing.
                        if (fragmentManager.findFragmentByTag(DIALOG_TAG) == null) {
                            dialogFragment.show(fragmentManager, DIALOG_TAG);
                        }
                    }
                }
            );
        }
    }

    @Override
    public void onCloseBltDialogFragment(boolean checked) {
        // The checkbox state is saved before finish(), so it is stored even though the activity is
        // going away.
        BltPreference.getInstance(this).setBltDialogCancelFlag(checked);
        finish();
    }

    @Override
    public void onStop() {
        // This runs on every stop, not only when the dialog closes, so the alarm is set again each
        // time the screen leaves the foreground.
        super.onStop();
        // アラームの再設定を行う
        BltAlarmReceiver.setBltAlarmManager(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void sendPvCount() {
        // Blt PV用の通知
        String scheme = BltPreference.getInstance(getApplicationContext()).getLogScheme();
        // With no log scheme stored, no page-view broadcast is sent at all.
        if (scheme != null) {
            Intent intent = new Intent();
            intent.setAction("jp.co.weltalin.android.yphoto.blt.intent.action.ACTION_YPHOTO_BLT");
            intent.putExtra("eventName", "EVENT_NAME_PV");
            intent.setData(Uri.parse(scheme + "://"));
            sendBroadcast(intent);
        }
    }

    /**
     * べすとたいむのロード結果を受け取るタスク
     */
    public static class NewBltTodayUpdateTask extends BaseUpdateTask {
        final BltDialogActivity activity;
        public NewBltTodayUpdateTask(BltDialogActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public CheckLoaderResult checkLoader(final BltLoader loader) {
            // Passes LD_BLT_TODAY together with the finished loader, so this task is tied to the
            // today load.
            return new CheckLoaderResult(BltLoader.LD_BLT_TODAY, loader);
        }

        @Override
        public void innerUpdate(final ArrayList<PhotoEntry> list) {
            // An empty today result hands off to the next-burst loader with empty arguments, and
            // that loader's result reaches NewBltBurstNextUpdateTask.
            if (list.size() == 0) {
                // 結果が0の場合は次のべすとたいむバーストを取得
                activity.getSupportLoaderManager().restartLoader(BltLoader.LD_BLT_BURST_NEXT.id, new Bundle(), activity.entryLoaderCallbacks);
            } else {
                // 結果が1以上の場合、べすとたいむを表示
                activity.showBltDialog(list, BltDialogFragment.TYPE_BLT_TODAY);
            }
        }
    }

    /**
     * べすとたいむバーストのロード結果を受け取るタスク
     */
    public static class NewBltBurstUpdateTask extends BaseUpdateTask {
        final BltDialogActivity activity;
        public NewBltBurstUpdateTask(BltDialogActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public CheckLoaderResult checkLoader(final BltLoader loader) {
            return new CheckLoaderResult(BltLoader.LD_BLT_BURST, loader);
        }

        @Override
        public void innerUpdate(final ArrayList<PhotoEntry> list) {
            // べすとたいむバーストを表示
            activity.showBltDialog(list, BltDialogFragment.TYPE_BLT_BURST);
        }
    }

    /**
     * 次のべすとたいむバーストのロード結果を受け取るタスク
     */
    public static class NewBltBurstNextUpdateTask extends BaseUpdateTask {
        final BltDialogActivity activity;
        public NewBltBurstNextUpdateTask(BltDialogActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public CheckLoaderResult checkLoader(final BltLoader loader) {
            return new CheckLoaderResult(BltLoader.LD_BLT_BURST_NEXT, loader);
        }

        @Override
        public void innerUpdate(final ArrayList<PhotoEntry> list) {
            // べすとたいむバーストを表示
            activity.showBltDialog(list, BltDialogFragment.TYPE_BLT_BURST);
        }
    }

}
