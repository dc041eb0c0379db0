/*
 * Shows a dialog-style activity built entirely from intent extras: an optional image from a
 * resource id, an optional title bar with a close button, optional body text and up to three
 * labelled buttons (top, left and right). onCreate first reads the extras and loads the image.
 * When the resize extra is set, the image is scaled to screen width through resizeBitmap, falling
 * back to an unscaled load after an OutOfMemoryError. onCreate then sets visibility, padding and
 * styling for the header, content and buttons. setButtonListener wires each tappable view to set a
 * fixed result code and finish: 0 for close, 1 for top, 2 for left, 3 for right and 4 for the
 * image.
 */
package com.privinex.coletto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cf.common.android.ViewUtil;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.LayoutUtil;
import com.privinex.coletto.utils.MemoryUtil;
import com.privinex.coletto.utils.StrUtils;

/**
 * 画像を表示するお知らせダイアログ
 */
public class InformImageDialogActivity extends ThemeSettableActivity {

    /**
     * View references are looked up once in onCreate; findViewById returns null for ids absent
     * from the layout, which is why most later uses check for null.
     */
    View rootView;
    TextView titleView;

    TextView contentView;
    View closeButton;
    View buttonArea;
    View leftButton;
    TextView leftButtonText;
    ImageView leftButtonImage;
    View rightButton;
    TextView rightButtonText;
    ImageView rightButtonImage;
    View topButton;
    TextView topButtonText;
    ImageView topButtonImage;
    ImageView dialogImage;

    /**
     * onCreate overwrites this with the intent extra, whose default is 0, and only a nonzero value
     * leads to an image being loaded.
     */
    int imageResId = -1;
    boolean showCloseButton = true;
    /**
     * When true, onCreate restyles the buttons with the push_button_open and push_button_close
     * drawables, choosing by how many buttons have labels.
     */
    boolean showRedButton = false;
    String title;
    String content;
    String leftButtonLabel;
    String rightButtonLabel;
    String topButtonLabel;

    @Override
    protected int contentViewId() {
        return R.layout.inform_image_dialog_activity;
    }

    @Override
    protected void onStart() {
        // Cleared before delegating, so the value is already false when the superclass onStart
        // runs.
        analyticsEnabled = false;
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Cleared again before delegating, so the superclass onStop also sees it as false.
        analyticsEnabled = false;
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = findViewById(R.id.inform_dialog_root);
        titleView = (TextView)findViewById(R.id.inform_dialog_title);
        contentView = (TextView)findViewById(R.id.inform_dialog_content);
        closeButton = findViewById(R.id.inform_dialog_button_close);
        dialogImage = (ImageView)findViewById(R.id.inform_dialog_image);
        buttonArea = findViewById(R.id.inform_dialog_button_area);
        leftButton = findViewById(R.id.inform_dialog_button_l);
        leftButtonText = (TextView)findViewById(R.id.inform_dialog_button_l_text);
        leftButtonImage  = (ImageView)findViewById(R.id.inform_dialog_button_l_image);

        rightButton = findViewById(R.id.inform_dialog_button_r);
        rightButtonText = (TextView)findViewById(R.id.inform_dialog_button_r_text);
        rightButtonImage = (ImageView)findViewById(R.id.inform_dialog_button_r_image);

        topButton = findViewById(R.id.inform_dialog_button_top);
        topButtonText = (TextView)findViewById(R.id.inform_dialog_button_top_text);
        topButtonImage = (ImageView)findViewById(R.id.inform_dialog_button_top_image);

        Intent intent = getIntent();
        title = intent.getStringExtra("intent_extra_key_inform_image_dialog_title");
        leftButtonLabel = intent.getStringExtra("intent_extra_key_image_inform_dialog_btn_left");
        rightButtonLabel = intent.getStringExtra("intent_extra_key_image_inform_dialog_btn_right");
        topButtonLabel = intent.getStringExtra("intent_extra_key_image_inform_dialog_btn_top");
        // Defaults to true, so the close button is shown unless the caller explicitly sends false.
        showCloseButton = intent.getBooleanExtra(
                "intent_extra_image_key_inform_dialog_show_btn_close", true);
        // A missing extra gives 0, and the image block below is skipped for 0, leaving the image
        // view as the layout defines it.
        imageResId = intent.getIntExtra(
                "intent_extra_image_key_inform_dialog_image_id", 0);
        content = intent.getStringExtra("intent_extra_image_key_inform_dialog_content");
        showRedButton = intent.getBooleanExtra("intent_extra_key_inform_dialog_show_red_button", false);
        
        if (imageResId != 0 && dialogImage != null) {
            // Only when this extra is true is the image scaled to the screen width; otherwise it
            // is shown at its decoded size through ViewUtil.
            boolean isNeedResize = intent.getBooleanExtra("intent_extra_image_key_inform_dialog_image_resize", false);
            if (isNeedResize) {
                // inScaled false decodes the resource at its stored pixel size with no density
                // scaling, so resizeBitmap scales from the real source width; ARGB_8888 keeps full
                // colour depth.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = null;

                try {
                    // resizeBitmap returns null if scaling throws an Exception, which sends
                    // control to the unscaled ViewUtil load further down; an OutOfMemoryError from
                    // either call is caught just below instead.
                    bitmap = BitmapFactory.decodeResource(getResources(), imageResId, options);
                    bitmap = resizeBitmap(bitmap);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();

                    // メモリを空けてから、リサイズせずに再度読み込む
                    MemoryUtil.tryClearMemory();

                    try {
                        bitmap = BitmapFactory.decodeResource(getResources(),
                                imageResId, options);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    } catch (OutOfMemoryError e1) {
                        e1.printStackTrace();
                    }
                }
                if (bitmap != null) {
                    try {
                        // The view's current drawable and background are cleared before the new
                        // bitmap is attached, so the view no longer references them at that point.
                        dialogImage.setImageDrawable(null);
                        dialogImage.setBackgroundDrawable(null);
                        dialogImage.setImageBitmap(bitmap);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        // Running out of memory while displaying ends the dialog without calling
                        // setResult. The caller therefore gets RESULT_CANCELED, the same value 0
                        // that the close button sends.
                        finish();
                        return;
                    }
                } else {
                    try {
                        // リサイズできなかった場合
                        ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), dialogImage,
                                imageResId);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        finish();
                        return;
                    }
                }
            } else {
                try {
                    ViewUtil.setOriginalImageBitmapWithArgb8888(getResources(), dialogImage,
                            imageResId);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    finish();
                    return;
                }
            }
        }

        // With a title, the title and separator show, and the close button is either VISIBLE or
        // INVISIBLE, which keeps its space. Without a title, the title is GONE. Only when the
        // close button is also off does the separator go GONE and the image get 20dp of top
        // padding instead of none.
        if (title != null && title.length()>0) {
            // タイトルがある場合はタイトルバーを表示する。
            if(titleView != null){
                titleView.setText(title);
            }
            titleView.setVisibility(View.VISIBLE);
            findViewById(R.id.inform_dialog_separator).setVisibility(View.VISIBLE);
            if (showCloseButton) {
                if(titleView != null){
                    titleView.setVisibility(View.VISIBLE);
                }
                if(closeButton != null){
                    closeButton.setVisibility(View.VISIBLE);
                }
                findViewById(R.id.inform_dialog_separator).setVisibility(View.VISIBLE);
                dialogImage.setPadding(0, 0, 0, 0);
            } else {
                if(titleView != null){
                    titleView.setVisibility(View.VISIBLE);
                }
                if(closeButton != null){
                    closeButton.setVisibility(View.INVISIBLE);
                }
                findViewById(R.id.inform_dialog_separator).setVisibility(View.VISIBLE);
                dialogImage.setPadding(0, 0, 0, 0);
            }
        } else {
            if (showCloseButton) {
                if(titleView != null){
                    titleView.setVisibility(View.GONE);
                }
                if(closeButton != null){
                    closeButton.setVisibility(View.VISIBLE);
                }
                findViewById(R.id.inform_dialog_separator).setVisibility(View.VISIBLE);
                dialogImage.setPadding(0, 0, 0, 0);
            } else {
                // タイトルなしで、閉ボタンもなし。
                // 上に余白をつける。
                if(titleView != null){
                    titleView.setVisibility(View.GONE);
                }
                if(closeButton != null){
                    closeButton.setVisibility(View.GONE);
                }
                findViewById(R.id.inform_dialog_separator).setVisibility(View.GONE);
                dialogImage.setPadding(0,
                        LayoutUtil.dip2Pixel(this, 20), 0, 0);
            }
        }
        // content
        if (content != null && content.length()>0) {
            // Empty or null content removes the content view from the layout rather than leaving a
            // blank gap.
            if(contentView !=null){
                contentView.setText(content);
            }
        } else {
            contentView.setVisibility(View.GONE);
        }
        // 表示するボタン数によってボタンを切り替える
        // ボタンラベルがない場合はボタンを非表示にする。
        int buttonCount = 0;
        if(leftButtonLabel != null && leftButtonLabel.length() > 0) {
            if(leftButtonText != null){
                leftButtonText.setText(leftButtonLabel);
                buttonCount++;
            }
        } else {
            if(leftButtonText != null){
                leftButton.setVisibility(View.GONE);
            }
        }

        if (rightButtonLabel != null && rightButtonLabel.length() > 0) {
            if(rightButtonText != null){
                rightButtonText.setText(rightButtonLabel);
                buttonCount++;
            }
        } else {
            if(rightButtonText != null){
                rightButton.setVisibility(View.GONE);
            }
        }

        if (topButtonLabel != null && topButtonLabel.length() > 0) {
            if(topButtonText != null){
                topButtonText.setText(topButtonLabel);
                buttonCount++;
            }
        } else {
            if(topButtonText != null){
                topButton.setVisibility(View.GONE);
            }
        }

        // With no labelled button, the whole button area is removed from the layout.
        if (buttonCount <= 0 && buttonArea != null) {
            buttonArea.setVisibility(View.GONE);
        }

        // Red styling picks which buttons get push_button_open with white text; the others get
        // push_button_close with text colour 0xff776e59. With three buttons, the top one gets the
        // open style. With two, the top one does if StrUtils.isEmpty reports a top label,
        // otherwise the right one does. With zero or one, all three get the open style.
        if (showRedButton) {
            if (buttonCount == 3) {
                topButtonImage.setImageResource(R.drawable.push_button_open);
                topButtonText.setTextColor(Color.WHITE);
                rightButtonImage.setImageResource(R.drawable.push_button_close);
                rightButtonText.setTextColor(0xff776e59);
                leftButtonImage.setImageResource(R.drawable.push_button_close);
                leftButtonText.setTextColor(0xff776e59);
            }
            else if (buttonCount == 2) {
                if (!StrUtils.isEmpty(topButtonLabel)) {
                    topButtonImage.setImageResource(R.drawable.push_button_open);
                    topButtonText.setTextColor(Color.WHITE);
                    rightButtonImage.setImageResource(R.drawable.push_button_close);
                    rightButtonText.setTextColor(0xff776e59);
                    leftButtonImage.setImageResource(R.drawable.push_button_close);
                    leftButtonText.setTextColor(0xff776e59);
                }
                else {
                    topButtonImage.setImageResource(R.drawable.push_button_close);
                    topButtonText.setTextColor(0xff776e59);
                    rightButtonImage.setImageResource(R.drawable.push_button_open);
                    rightButtonText.setTextColor(Color.WHITE);
                    leftButtonImage.setImageResource(R.drawable.push_button_close);
                    leftButtonText.setTextColor(0xff776e59);
                }
            }
            else {
                topButtonImage.setImageResource(R.drawable.push_button_open);
                topButtonText.setTextColor(Color.WHITE);
                rightButtonImage.setImageResource(R.drawable.push_button_open);
                rightButtonText.setTextColor(Color.WHITE);
                leftButtonImage.setImageResource(R.drawable.push_button_open);
                leftButtonText.setTextColor(Color.WHITE);
            }
        }
        // ボタン押下処理を追加する
        setButtonListener(closeButton, 0);
        // Tapping the image also closes the dialog, returning result 4 to the caller.
        setButtonListener(dialogImage, 4);
        setButtonListener(leftButton, 2);
        setButtonListener(rightButton, 3);
        setButtonListener(topButton, 1);

        // 強制再描画
        if (rootView != null) {
            rootView.invalidate();
        }
    }

    /**
     * Attaches a listener that stores the given result code and finishes the activity; null views
     * are skipped, so ids missing from the layout cause no failure here.
     */
    private void setButtonListener(View button, final int result) {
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

    /**
     * Empty, so nothing is done when the base class asks this activity to apply a theme.
     */
    @Override
    protected void applyTheme() {
    }

    /**
     * Scales the bitmap uniformly so its width equals the screen width minus 20dp of padding,
     * keeping the aspect ratio. Example: widthPixels 1080 and density 3.0 give padWidth
     * floor(60.0) = 60 and a target width of 1020; a 510x300 bitmap then gets scale 2.0 and
     * becomes 1020x600. Returns null for null input or when an Exception is thrown, while an
     * OutOfMemoryError is not caught here and reaches onCreate.
     */
    private Bitmap resizeBitmap(Bitmap bitmap) {
        Bitmap resultBitmap = null;
        int targetHeight;

        try {
            if (bitmap == null)
                return resultBitmap;

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // A landscape screen sets result -2 and requests finish; finish only schedules the
            // close, so the method goes on to build and return the scaled bitmap.
            if (metrics.widthPixels > metrics.heightPixels) {
                setResult(-2);
                finish();
            }

            // The padding is 20dp converted to pixels by the display density and rounded down.
            int padWidth = (int)Math.floor(20.0F * Float.valueOf(metrics.density));

            targetHeight = (int)Math.floor(200.0F * Float.valueOf(metrics.density));
            // 画像の幅を画面幅（余白を除く）に合わせて拡大縮小する。
            float scalePhysical = (float)metrics.heightPixels / (float)metrics.widthPixels;
            float scaleWidth = (float)(metrics.widthPixels - padWidth) / bitmap.getWidth();

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleWidth);
            // createBitmap applies the matrix over the full source rectangle; the final true turns
            // on filtering while scaling.
            resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
            resultBitmap = null;
        }
        return resultBitmap;
    }
}
