/*
 * Builds the full-screen dialog that shows up to three photos, a title made from the first photo's
 * date, and a message taken from preferences or a string resource. The host activity passes the
 * photo list and dialog type in through newInstance, which stores them in the arguments bundle;
 * onCreateDialog reads them back. Closing the dialog reports the checkbox state to the activity
 * through DialogListener, whether by the close button, the OK button or a cancel. The dialog's
 * display, its close, and the store hand-off from the OK button each send an event broadcast, but
 * only when a log scheme is stored.
 */
package jp.co.weltalin.android.yphoto.blt.view;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.weltalin.android.yphoto.blt.R;
import jp.co.weltalin.android.yphoto.blt.domain.preference.BltPreference;
import jp.co.weltalin.android.yphoto.blt.domain.util.PackageUtil;
import jp.co.weltalin.android.yphoto.blt.presentation.entry.PhotoEntry;

/**
 * <pre>
 * 配信依頼画面ダイアログクラス。
 * 配信依頼用のアプリへの誘導ダイアログ
 * </pre>
 */
public class BltDialogFragment extends DialogFragment {

    /** リスナー */
    DialogListener listener;

    /** チェックボックス */
    CheckBox checkBox;

    /** BUNDLEキー */
    private static final String BUNDLE_ENTRIES = "BUNDLE_ENTRIES";

    /** BUNDLEキー */
    private static final String BUNDLE_DIALOG_TYPE = "BUNDLE_DIALOG_TYPE";

    /** 写真リストのImageViewのID */
    private int[] photoListIds = {R.id.photo_list_1, R.id.photo_list_2, R.id.photo_list_3};

    /** べすとたいむ */
    public static final int TYPE_BLT_TODAY = 1;

    /** べすとたいむバースト */
    public static final int TYPE_BLT_BURST = 2;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        // If the activity does not implement DialogListener, listener stays null and closing the
        // dialog reports nothing.
        if (activity instanceof DialogListener) {
            listener = (DialogListener)activity;
        }
    }

    /**
     * フラグメントを初期化する。必要なデータをBundleに入れて渡す
     * @param entries : Entry
     * @param type : ダイアログタイプ
     * @return BltDialogFragment
     */
    public static BltDialogFragment newInstance(ArrayList<PhotoEntry> entries,  int type) {
        BltDialogFragment fragment = new BltDialogFragment();

        Bundle bundle = new Bundle();
        // Keeping the list and type in the arguments bundle lets onCreateDialog read them again
        // after the fragment is recreated.
        bundle.putParcelableArrayList(BUNDLE_ENTRIES, entries);
        bundle.putInt(BUNDLE_DIALOG_TYPE, type);
        fragment.setArguments(bundle);
        fragment.setCancelable(true);

        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // BUNDLEから値を取得
        final List<PhotoEntry> list  = getArguments().getParcelableArrayList(BUNDLE_ENTRIES);
        final int i    = getArguments().getInt(BUNDLE_DIALOG_TYPE);

        Dialog dialog = new Dialog(getActivity());
        // Android requires requestFeature to be called before any content is set, which is why
        // this comes before setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setContentView(R.layout.fragment_blt_dialog);
        // The transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // タイトルにアプリの名前をセットする
        TextView packageText = (TextView)dialog.findViewById(R.id.package_text);
        packageText.setText(PackageUtil.getApplicationLabel(getContext()));

        // タイトルにアプリのアイコンをセットする
        Drawable icon = PackageUtil.getApplicationIcon(getContext());
        if (icon != null) {
            ImageView packageIcon = (ImageView)dialog.findViewById(R.id.package_icon);
            packageIcon.setImageDrawable(icon);
        }

        // 閉じるボタンクリックリスナー
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // checkBox is assigned later in onCreateDialog, but it is already set by
                        // the time a click can happen.
                        listener.onCloseBltDialogFragment(checkBox.isChecked());
                    }
                    dismiss();
                    // Any type other than TYPE_BLT_TODAY is reported as "burst".
                    sendBroadCastReceiver("EVENT_NAME_CLOSE", (i == BltDialogFragment.TYPE_BLT_TODAY) ? "today" : "burst");
                }
            }
        );

        // OKボタンクリックリスナー
        dialog.findViewById(R.id.btn_ok).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCloseBltDialogFragment(checkBox.isChecked());
                    }
                    dismiss();

                    // Yフォトがインストールされているか確認
                    if (PackageUtil.isInstalledYPhoto(getContext())) {
                        // When the target package is installed it is launched; otherwise its store
                        // page is opened.
                        PackageUtil.launchPackageName(getContext(), "jp.co.weltalin.android.yphoto");
                    } else {
                        String scheme = BltPreference.getInstance(getContext()).getLogScheme() ;
                        // A null scheme becomes "", so the referrer is "yphoto_sdk_" alone; a
                        // scheme of "abc" gives "yphoto_sdk_abc".
                        scheme = (scheme == null) ? "" : scheme;
                        String referrer = "yphoto_sdk_" + scheme;
                        PackageUtil.launchGooglePlay(getContext(), "jp.co.weltalin.android.yphoto", referrer);
                        // Only the store branch sends an event; launching the installed package
                        // sends none.
                        sendBroadCastReceiver("EVENT_NAME_GOOGLE_PLAY", (i == BltDialogFragment.TYPE_BLT_TODAY) ? "today" : "burst");
                    }
                }
            }
        );

        // チェックボックス
        checkBox = (CheckBox)dialog.findViewById(R.id.blt_checkbox);

        // タイトルを設定する
        TextView bltTitle = (TextView)dialog.findViewById(R.id.blt_title);
        // An empty or missing list hides the title rather than showing an empty string.
        if (list != null && list.size() > 0) {
            bltTitle.setText(getDialogTitle(i, list));
        } else {
            bltTitle.setVisibility(View.GONE);
        }

        // メッセージを設定する
        TextView bltMessage = (TextView)dialog.findViewById(R.id.blt_message);
        bltMessage.setText(getDialogMessage());

        // 画像を設定する
        setPhotoImageView(dialog, list);

        // This display event is sent each time the dialog is built, including when the fragment is
        // recreated.
        sendBroadCastReceiver("EVENT_NAME_DIALOG", (i == BltDialogFragment.TYPE_BLT_TODAY) ? "today" : "burst");

        // ダイアログを返す
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Covers back-press and outside-touch cancels; dismiss() from the buttons does not call
        // onCancel, so each close is reported only once.
        if (listener != null) {
            listener.onCloseBltDialogFragment(checkBox.isChecked());
        }
    }

    /**
     * 写真リストのImageViewに写真データを設定する
     *
     * @param dialog ダイアログのインスタンス
     * @param list PhotoEntry値のリスト
     */
    private void setPhotoImageView(Dialog dialog, List<PhotoEntry> list) {
        // With no photos, the photo row is swapped for the no-photo image.
        if (list == null || list.size() == 0) {
            // データ無しの場合は写真リストは非表示にする
            dialog.findViewById(R.id.photo_list).setVisibility(View.GONE);
            dialog.findViewById(R.id.blt_no_photo_image).setVisibility(View.VISIBLE);
            return;
        }

        int length = list.size();
        PhotoEntry entry;
        Bitmap       bitmap;

        // Only as many entries as there are image views (three) are used; further entries are
        // ignored.
        for (int i = 0; i < photoListIds.length; i++) {
            if (length > i) {
                entry = list.get(i);
                if (entry != null) {
                    bitmap = getPhotoBitmap(entry);
                    // A null entry or a failed decode leaves that image view as it was in the
                    // layout.
                    if (bitmap != null) {
                        ((CustomImageView)dialog.findViewById(photoListIds[i])).setImageBitmap(bitmap);
                    }
                }
            }
        }
    }


    /**
     * 写真データのビットマップを取得する
     *
     * @param entry PhotoEntry
     * @return Bitmap
     */
    private Bitmap getPhotoBitmap(PhotoEntry entry) {
        Bitmap bitmap = null;
        try {
            // Any failure here, including a missing URI or a closed activity, falls through to the
            // catch blocks and returns null.
            ContentResolver resolver = getActivity().getContentResolver();

            // 画像サイズを取得し、大きい場合は縮小して読み込む
            InputStream inputStreamTmp = resolver.openInputStream(entry.getUri());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size; the stream is then used up, so the image
            // is opened a second time for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStreamTmp, null, options);
            inputStreamTmp.close();

            InputStream inputStream = resolver.openInputStream(entry.getUri());
            // If either side is larger than 2048, the image is decoded at half size on each side;
            // 4000x3000 becomes 2000x1500.
            if (options.outWidth > 2048 || options.outHeight > 2048){
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = 2;
                bitmap = BitmapFactory.decodeStream(inputStream, null, options2);
            } else {
                bitmap = BitmapFactory.decodeStream(inputStream, null, null);
            }
            inputStream.close();
        } catch (Exception ignore) {
            bitmap = null;
        } catch (OutOfMemoryError ignore) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * 配信依頼ブロードキャスト送信する
     * @param eventName イベント名
     * @param eventType イベントタイプ
     */
    final void sendBroadCastReceiver(String eventName, String eventType) {
        // Blt イベント用の通知
        String scheme = BltPreference.getInstance(getContext()).getLogScheme();
        // Uses the same action and data URI as the activity's page-view broadcast, plus an
        // eventType extra.
        if (scheme != null) {
            Intent intent = new Intent();
            intent.setAction("jp.co.weltalin.android.yphoto.blt.intent.action.ACTION_YPHOTO_BLT");
            intent.putExtra("eventName", eventName);
            intent.putExtra("eventType", eventType);
            intent.setData(Uri.parse(scheme + "://"));
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * ダイアログの本文を取得する
     * @return ダイアログ本文
     */
    private String getDialogMessage() {
        // 保存されている文言を取得する
        String dialogMessage = BltPreference.getInstance(getContext()).getBltDialogMessage();

        // デフォルト文言を設定する
        if (dialogMessage == null) {
            // A null preference falls back to the built-in default message.
            dialogMessage = getContext().getString(R.string.dialog_message_blt_def);
        }
        return dialogMessage;
    }

    /**
     * ダイアログのタイトルを取得する
     * @param type タイプ
     * @param list PhotoEntry 配列
     * @return ダイアログタイトル
     */
    private String getDialogTitle(int type, List<PhotoEntry> list) {
        String dialogTitle = "";

        if (list == null || list.size() <= 0) {
            return dialogTitle;
        }

        // Only the first entry's date is used for the title, whatever the order of the other
        // entries.
        PhotoEntry entry = list.get(0);
        if (entry == null) {
            return dialogTitle;
        }

        // 当時の 年/月/日 を取得する
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(entry.getModifiedTime());
        // Counts calendar years only: a photo from three calendar years ago gives 3, even if less
        // than a full year has passed.
        int before = currentYear - calendar.get(Calendar.YEAR);


        if (type == BltDialogFragment.TYPE_BLT_TODAY) {
            // The today title is formatted with the year difference and the photo count.
            dialogTitle =  getContext().getString(R.string.dialog_title_blt_today, before, list.size());
        } else {
            // Calendar months start at 0, so 1 is added; the burst title shows the first photo's
            // year, month, day and the photo count.
            dialogTitle =  getContext().getString(R.string.dialog_title_blt_burst, calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DATE), list.size());
        }

        return dialogTitle;
    }

    /**
     * リスナーインターフェース
     */
    public interface DialogListener {
        /**
         * checked is the checkbox state at the moment the dialog closes.
         */
        void onCloseBltDialogFragment(boolean checked);
    }
}
