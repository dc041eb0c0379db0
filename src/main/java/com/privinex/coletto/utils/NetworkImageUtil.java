/*
 * Downloads one image over HTTP on a background thread and shows it in an ImageView on the UI
 * thread. doInBackground stores the URL and fetches the image, then onPostExecute places the
 * bitmap, swapping in a bundled drawable when the download yields null and the URL is one of a
 * fixed set. imageUrl is the state shared between the two phases: it is written in the background
 * and read after completion.
 */
package com.privinex.coletto.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.privinex.coletto.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Takes a String URL as input, reports no progress and produces a Bitmap, which may be null.
 */
public class NetworkImageUtil extends AsyncTask<String, Void, Bitmap> {

    /**
     * Must be non-null, because both onPostExecute and getDefaultImage dereference it.
     */
    private ImageView imageView = null;

    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask runs the latter after the
     * former finishes, so the read sees the stored value.
     */
    private String imageUrl;

    public NetworkImageUtil(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first argument is used, so execute needs at least one URL or indexing throws.
        imageUrl = params[0];

        return loadImage(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        // 通信できなければアプリで定義したデフォルトのイメージを配信する
        if (bitmap == null) {
            // Falls back to a bundled drawable only when the download failed. An unknown URL still
            // yields null here.
            bitmap = getDefaultImage(imageUrl);
        }

        // 画像の設定
        if (bitmap != null) {
            // When both the download and the fallback give null, the view keeps whatever image it
            // already had.
            imageView.setImageBitmap(bitmap);
        }
    }

    public Bitmap loadImage(String uriStr) {
        HttpURLConnection con = null;
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            URL url = new URL(uriStr);
            // Only IOException is caught, so the URL must use http or https for this cast to hold.
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.connect();
            is = con.getInputStream();
            // decodeStream returns null for data that is not a decodable image, which triggers the
            // fallback in onPostExecute.
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both the connection and the stream are released in finally, on success and failure
            // alike.
            if (con != null) {
                con.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    private Bitmap getDefaultImage(String url) {
        int resId;
        // Matching uses exact string equality, so any other URL, even one that differs only by a
        // query string, returns null and the view is left unchanged.
        if ("https://s.yimg.jp/images/apppkgcal_lp/common/img/coletto/coletto_ycal_640_100_01.png".equals(url)) {
            // カレンダー広告
            resId = R.drawable.list_calendar_header_ycalendar_ad;
        } else if ("https://s.yimg.jp/images/apppkgcal_lp/common/img/coletto/coletto_ycal_100_100.png".equals(url)) {
            // ダミー予定
            resId = R.drawable.icon_dummy_schedule;
        } else if ("https://s.yimg.jp/images/apppkgcal_lp/common/img/coletto/coletto_ycal_72_108.png".equals(url)) {
            // コレットボタン
            resId = R.drawable.ribbon_button_ycalendar;
        } else if ("https://s.yimg.jp/images/apppkgcal_lp/common/img/coletto/coletto_ycal_setting_720_280.png".equals(url)) {
            // 設定画面広告
            resId = R.drawable.setting_banner;
        } else if ("https://s.yimg.jp/images/apppkgcal_lp/common/img/coletto/coletto_ycal_setting_720_100.png".equals(url)) {
            // 設定画面広告(閉じ)
            resId = R.drawable.setting_banner_close;
        } else if ("https://s.yimg.jp/images/apppkgcal_lp/common/img/coletto/coletto_ycal_120_100.png".equals(url)) {
            resId = R.drawable.setting_icon_ycalendar_02;
        } else if ("https://s.yimg.jp/images/apppkgcal_lp/common/img/coletto/coletto_ycal_300_250_01.png".equals(url)) {
            resId = R.drawable.ycalendar;
        } else {
            return null;
        }
        // Decodes through the ImageView's resources, so the result follows that view's resource
        // configuration.
        return BitmapFactory.decodeResource(this.imageView.getResources(), resId);
    }
}
