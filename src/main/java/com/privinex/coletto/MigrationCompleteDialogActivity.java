/*
 * Shows a dialog reporting how many schedules and diary entries were carried over, configured from
 * intent extras: a title, a plain or HTML message, optional images above and below the message, up
 * to three buttons and a close button. onCreate reads the extras and then uses the type extra to
 * choose a layout. Types 100 to 103 call setDefaultWithResult with 3, 2, 1 or 0 buttons; any other
 * value calls setDefault, which shows no buttons and can fall back to a default title. Each button
 * finishes with a result code through setButtonListener, and onKeyDown can ignore the back key
 * when the intent requests it.
 */
package com.privinex.coletto;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cf.common.android.ViewUtil;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.view.DialogScrollView;

/**
 * 機種間引き継ぎ完了ダイアログ
 */
public class MigrationCompleteDialogActivity extends ThemeSettableActivity {

    View rootView;
    TextView titleView;
    TextView contentView;
    View closeButton;
    View buttonArea;
    View leftButton;
    TextView leftButtonText;
    ImageView leftButtonImage;
    View centerButton;
    TextView centerButtonText;
    ImageView centerButtonImage;
    View rightButton;
    TextView rightButtonText;
    ImageView rightButtonImage;
    
    String title;
    String message;
    /**
     * Text size for plain messages only; 0 or less keeps the layout's size, and the value is
     * ignored for HTML messages.
     */
    long messageSize;
    String positiveLabel;
    String neutralLabel;
    String negativeLabel;
    ImageView imageAboveContent;
    ImageView imageBelowContent;
    
    /**
     * When true, the message is parsed with Html.fromHtml and LinkMovementMethod makes its links
     * respond to taps.
     */
    boolean convertHtml = false;
    
    boolean showCloseButton = true;
    boolean showRedButton = false;
    DialogScrollView contentArea = null;

    int imageAboveResId;
    int imageBelowResId;

    boolean disableBackKey = false;
    
    @Override
    protected int contentViewId() {
        return R.layout.migration_complete_dialog_activity;
    }
    
    @Override
    protected void onStart() {
        // Cleared before delegating, so the superclass onStart already sees false.
        analyticsEnabled = false;
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        analyticsEnabled = false;
        super.onStop();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Both base-class flags are cleared only after super.onCreate, so the superclass onCreate
        // still runs with their earlier values.
        backupOnPause = false;
        defaultEnabled = false;
        
        titleView = (TextView)findViewById(R.id.inform_dialog_title);
        contentView = (TextView)findViewById(R.id.inform_dialog_content);
        closeButton = findViewById(R.id.inform_dialog_button_close);
        buttonArea = findViewById(R.id.inform_dialog_button_area);
        leftButton = findViewById(R.id.inform_dialog_button_l);
        leftButtonText = (TextView)findViewById(R.id.inform_dialog_button_l_text);
        leftButtonImage = (ImageView)findViewById(R.id.inform_dialog_button_l_image);
        centerButton = findViewById(R.id.inform_dialog_button_c);
        centerButtonText = (TextView)findViewById(R.id.inform_dialog_button_c_text);
        centerButtonImage = (ImageView)findViewById(R.id.inform_dialog_button_c_image);
        rightButton = findViewById(R.id.inform_dialog_button_r);
        rightButtonText = (TextView)findViewById(R.id.inform_dialog_button_r_text);
        rightButtonImage = (ImageView)findViewById(R.id.inform_dialog_button_r_image);
        contentArea = (DialogScrollView)findViewById(R.id.inform_dialog_content_area);
        contentArea.setMarginHeight(360);
        rootView = findViewById(R.id.inform_dialog_root);
        
        // 開いたアクティビティのタイプ取得
        Intent intent = getIntent();
        // A missing type defaults to -1, which reaches the default branch and setDefault.
        int type = intent.getIntExtra(
                "intent_extra_key_inform_dialog_type", -1);

        // intentから各種ラベルを取得
        title = intent
                .getStringExtra("intent_extra_key_inform_dialog_title");
        message = intent
                .getStringExtra("intent_extra_key_inform_dialog_message");
        convertHtml = intent.getBooleanExtra("intent_extra_key_inform_dialog_message_convert_html", false);
        messageSize = intent.getLongExtra("intent_extra_key_inform_dialog_message_size", 0);
        positiveLabel = intent
                .getStringExtra("intent_extra_key_inform_dialog_btn_positive");
        neutralLabel = intent
                .getStringExtra("intent_extra_key_inform_dialog_btn_neutral");
        negativeLabel = intent
                .getStringExtra("intent_extra_key_inform_dialog_btn_negative");
        
        showCloseButton = intent
                .getBooleanExtra("intent_extra_key_inform_dialog_show_btn_close", true);
        
        showRedButton = intent
                .getBooleanExtra("intent_extra_key_inform_dialog_show_red_button", false);
        
        imageAboveContent = (ImageView)findViewById(R.id.inform_dialog_image_above_content);
        imageBelowContent = (ImageView)findViewById(R.id.inform_dialog_image_below_content);
        // -1 means no image; any other id is loaded with ViewUtil and its view made visible.
        imageAboveResId = intent.getIntExtra("intent_extra_key_inform_dialog_image_above_rid", -1);
        imageBelowResId = intent.getIntExtra("intent_extra_key_inform_dialog_image_below_rid", -1);
        if (imageAboveResId != -1 && imageAboveContent != null) {
            ViewUtil.setOriginalImageBitmapWithArgb8888(this.getResources(), imageAboveContent, imageAboveResId);
            imageAboveContent.setVisibility(View.VISIBLE);
        }
        if (imageBelowResId != -1 && imageBelowContent != null) {
            ViewUtil.setOriginalImageBitmapWithArgb8888(this.getResources(), imageBelowContent, imageBelowResId);
            imageBelowContent.setVisibility(View.VISIBLE);
        }
        // Only the right (positive) button is restyled, whatever the button count; with type 103
        // or the default branch, the button area is hidden, so the styling is not seen.
        if (showRedButton) {
            rightButtonImage.setImageResource(R.drawable.push_button_open);
            rightButtonText.setTextColor(Color.WHITE);
        }
        
        disableBackKey = intent.getBooleanExtra(
                "intent_extra_key_inform_dialog_disable_back_key", false);

        // The header is hidden only for a null title, so an empty string still shows it;
        // margin_layout is shown in the header's place when it is gone.
        if (title == null) {
            findViewById(R.id.inform_dialog_header).setVisibility(View.GONE);
            findViewById(R.id.margin_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.inform_dialog_header).setVisibility(View.VISIBLE);
            findViewById(R.id.margin_layout).setVisibility(View.GONE);
        }
        
        // タイプに応じて表示するボタン数を決める
        switch (type) {
        case 100:
            setDefaultWithResult(3);
            break;
        case 101:
            setDefaultWithResult(2);
            break;
        case 102:
            setDefaultWithResult(1);
            break;
        case 103:
            setDefaultWithResult(0);
            break;

        default:
            setDefault();
            break;
        }
        
        // スケジュールの数を表示
        int scheduleCount = intent.getIntExtra("intent_extra_key_migration_schedule_count", 0);
        TextView scheduleCountView = (TextView)findViewById(R.id.inform_dialog_schedule_count);
        scheduleCountView.setText(this.getResources().getString(R.string.migration_schedule_count, scheduleCount));    

        // 日記の数を表示
        int diaryCount = intent.getIntExtra("intent_extra_key_migration_diary_count", 0);
        TextView diaryCountView = (TextView)findViewById(R.id.inform_dialog_diary_count);
        diaryCountView.setText(this.getResources().getString(R.string.migration_diary_count, diaryCount));        

        // 強制再描画
        rootView.invalidate();
    }
    
    /**
     * 表示するボタン数を指定してダイアログの内容を設定する。
     * 
     * @param buttonCount
     *            表示するボタン数(0〜3)
     */
    private void setDefaultWithResult(int buttonCount) {
        // A null title or message leaves the layout's text. Only a plain message applies
        // messageSize, which TextView.setTextSize reads as scaled pixels.
        if (title != null) {
            titleView.setText(title);
        }
        if (message != null) {
            if (convertHtml) {
                contentView.setMovementMethod(LinkMovementMethod.getInstance());
                contentView.setText(Html.fromHtml(message));
            } else {
                contentView.setText(message);
                if (messageSize > 0) {
                    contentView.setTextSize(messageSize);
                }
            }
        }
        if (showCloseButton) {
            closeButton.setVisibility(View.VISIBLE);
            setButtonListener(closeButton, 0);
        } else {
            // INVISIBLE keeps the close button's space in the header, and clearing the listener
            // means tapping it sends no result.
            closeButton.setVisibility(View.INVISIBLE);
            closeButton.setOnClickListener(null);
        }
        // 表示するボタン数によってボタンを切り替える
        switch (buttonCount) {
        case 0:
            buttonArea.setVisibility(View.GONE);
            break;
        case 1:
            buttonArea.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.GONE);
            centerButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.VISIBLE);
            setButtonListener(rightButton, 1);
            if (positiveLabel != null)
                rightButtonText.setText(positiveLabel);
            break;
        case 2:
            buttonArea.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.VISIBLE);
            centerButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.VISIBLE);
            setButtonListener(leftButton, 2);
            setButtonListener(rightButton, 1);
            if (positiveLabel != null)
                rightButtonText.setText(positiveLabel);
            if (negativeLabel != null)
                leftButtonText.setText(negativeLabel);
            break;
        case 3:
            buttonArea.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.VISIBLE);
            centerButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            setButtonListener(leftButton, 2);
            setButtonListener(centerButton, 3);
            setButtonListener(rightButton, 1);
            if (positiveLabel != null)
                rightButtonText.setText(positiveLabel);
            if (neutralLabel != null)
                centerButtonText.setText(neutralLabel);
            if (negativeLabel != null)
                leftButtonText.setText(negativeLabel);
            break;
        default:
            buttonArea.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Fallback for an unknown type. The title falls back to R.string.request_widget_4x4_title when
     * it is null or empty, and messageSize is not applied. The close button keeps its layout
     * visibility, but its listener is attached whatever showCloseButton says.
     */
    private void setDefault() {
        // ボタン表示なし状態で初期化
        buttonArea.setVisibility(View.GONE);
        if (title != null && title.length() > 0) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.request_widget_4x4_title);
        }

        // メッセージがセットされていれば表示
        if (message != null) {
            if (convertHtml) {
                contentView.setMovementMethod(LinkMovementMethod
                        .getInstance());
                contentView.setText(Html.fromHtml(message));
            } else {
                contentView.setText(message);
            }
        }
        setButtonListener(closeButton, 0);
    }
    
    /**
     * ボタンにアクションをセットする。
     */
    protected void setButtonListener(View button, final int result) {
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(result);
                    finish();
                }
            });
        }
    }

    @Override
    protected void applyTheme() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }
 
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * 指定された場合はback keyを無効にする
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // With disableBackKey set, the back key event is not passed to super.onKeyDown, where
        // Activity starts its default back handling, so the dialog stays open.
        if (keycode == KeyEvent.KEYCODE_BACK && disableBackKey) {
            return false;
        }
        return super.onKeyDown(keycode, event);
    }
}
