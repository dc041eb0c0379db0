package com.privinex.coletto.settings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.privinex.coletto.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CopyrightActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getCopyRightTextView());
    }

    private TextView getCopyRightTextView() {
        TextView textView = new TextView(this);
        // The horizontal margin dimension is used as padding on all four sides.
        final int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        textView.setPadding(horizontalMargin, horizontalMargin, horizontalMargin, horizontalMargin);
        textView.setText(getCopyRightText());

        return textView;
    }

    public String getCopyRightText() {
        // Stays empty if opening or reading the asset throws, because the exception is caught and
        // ignored, so the screen then shows blank text.
        String result = "";
        try {
            BufferedReader reader = null;
            reader = new BufferedReader(new InputStreamReader(getResources().getAssets().open("copyrights.txt")));

            StringBuilder buf = new StringBuilder();
            String str = null;

            // readLine drops line endings, so each line gets a "\n" back; one more is added after
            // the loop, turning lines "a" and "b" into "a\nb\n\n".
            while ((str = reader.readLine()) != null) {
                buf.append(str);
                buf.append("\n");
            }
            buf.append("\n");
            result = buf.toString();
        } catch (Exception e) {
        }

        return result;
    }
}
