/*
 * Builds a fixed catalog of five image filters and renders a chosen one onto an ImageView with
 * GPUImage. The arrays are parallel and indexed by filter position, so getFilterList turns index i
 * into a FilterInfoBean holding a name, a thumbnail, a tone-curve file and an effect order.
 * setFilter hands that bean to getGpuImageFilter, which maps each order code to a GPUImage filter,
 * loading curve files from assets or blend images from drawables, and chains them into a group.
 * The rendered bitmap replaces the ImageView content, and the code falls back to the unfiltered
 * bitmap when rendering fails.
 */
package com.privinex.coletto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privinex.coletto.R;
import com.privinex.coletto.images.FilterInfoBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

public class FilterUtil
{
    /**
     * Number of entries read from each parallel array, so every array below must hold at least
     * this many items.
     */
    public final int filterCount = 5;

    public final int[] orderCodes = {
            // filter1
            2,
            // filter2
            1,
            // filter3
            5,
            // filter4
            1,
            // filter5
            4};
    public final String[] displayNames = {
            // filter1
            "clear",
            // filter2
            "cream",
            // filter3
            "oasis",
            // filter4
            "memory",
            // filter5
            "mono"};
    public final String[] sampleResourceNames = {
            // filter1
            "filter_thum_clear",
            // filter2
            "filter_thum_cream",
            // filter3
            "filter_thum_oasis",
            // filter4
            "filter_thum_memory",
            // filter5
            "filter_thum_mono"};
    /**
     * Curve file names are resolved under the assets folder "filter/" by
     * getPrepareToneCurveFilter.
     */
    public final String[] toneCurveFileNames = {
            // filter1
            "clear.acv",
            // filter2
            "cream.acv",
            // filter3
            "oasis.acv",
            // filter4
            "memory.acv",
            // filter5
            "mono.acv"};
    /**
     * Effect codes are applied in sequence and match the switch in getGpuImageFilter: 1 tone
     * curve, 2 blend image, 3 sharpen, 4 grayscale, 5 sepia. For example, the fifth entry {4,1}
     * first turns the image gray and then applies mono.acv.
     */
    public final int[][] orderGroups = {
            // filter1
            {1,},
            // filter2
            {1,},
            // filter3
            {1,},
            // filter4
            {1,},
            // filter5
            {4,1}
    };

    /**
     * These are recreated on every setFilter call, so only the most recent call's instances are
     * held.
     */
    private GPUImage gpuImage;
    private GLSurfaceView glSurfaceView;
    private ViewGroup.LayoutParams layoutParams;
    final Context context;

    public FilterUtil(final Context context)
    {
        this.context = context;
    }

    public List<FilterInfoBean> getFilterList()
    {
        List<FilterInfoBean> list = new ArrayList<FilterInfoBean>();
        for (int i = 0; i < filterCount; i++)
        {
            FilterInfoBean bean = new FilterInfoBean();
            // The sort id is simply the array index, so the list keeps the array order.
            bean.setSortId(i);
            bean.setDisplayName(displayNames[i]);
            bean.setSampleResourceName(sampleResourceNames[i]);
            // Every entry shown is non-null, but the check lets an entry without a curve leave the
            // bean's curve name unset.
            if (toneCurveFileNames[i] != null)
            {
                bean.setToneCurveFileName(toneCurveFileNames[i]);
            }
            ArrayList<Integer> orderList = new ArrayList<Integer>();
            // Copies the int codes into a list the bean can hold; the trailing comma in the array
            // literals adds no element.
            for (int j = 0; j < orderGroups[i].length; j++)
            {
                orderList.add(orderGroups[i][j]);
            }
            bean.setOrder(orderList);
            list.add(bean);
        }

        return list;
    }


    /**
     * Runs the filter on the calling thread and puts the result into iv. A null filter, from an
     * unknown code or a failed blend image, leaves iv unchanged.
     */
    public void setFilter(FilterInfoBean filterInfo, ImageView iv, Bitmap bitmap)
    {
        /*
         * GPUImageを使用した場合
         */
        gpuImage = new GPUImage(context);
        glSurfaceView = new GLSurfaceView(context);
        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        glSurfaceView.setLayoutParams(layoutParams);
        gpuImage.setImage(bitmap);
        GPUImageFilter filter = getGpuImageFilter(filterInfo);
        if (filter != null)
        {
            gpuImage.setFilter(filter);
            // フィルタ適用済み画像を表示
            try
            {
                // This is the first attempt. An OutOfMemoryError triggers one memory cleanup and
                // one retry, then falls back to the original bitmap with a toast.
                iv.setImageBitmap(gpuImage.getBitmapWithFilterApplied());
            } catch (OutOfMemoryError e)
            {
                e.printStackTrace();

                // メモリを解放する
                MemoryUtil.tryClearMemory();

                try
                {
                    // リトライ
                    iv.setImageBitmap(gpuImage.getBitmapWithFilterApplied());
                } catch (OutOfMemoryError e2)
                {
                    e2.printStackTrace();

                    // メモリを解放する
                    MemoryUtil.tryClearMemory();

                    // オリジナルを表示する
                    ToastUtil.show(context, R.string.error_out_of_memory_filter);
                    iv.setImageBitmap(bitmap);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                ToastUtil.show(context, R.string.error_filter);
                // Only this branch checks iv for null; the first call and the out-of-memory path
                // use it directly.
                if (iv != null)
                {
                    iv.setImageBitmap(bitmap);
                }
            }
        }
        // Releases the image held by GPUImage whether or not a filter was applied.
        gpuImage.deleteImage();
    }

    private GPUImageFilter getGpuImageFilter(final FilterInfoBean filterInfo)
    {
        // Stays null when the bean has no order codes, which setFilter treats as no filter.
        GPUImageFilterGroup result = null;
        GPUImageFilter filter = new GPUImageFilter();
        List<GPUImageFilter> filterList = new ArrayList<GPUImageFilter>();
        // フィルタの効果順でフィルタリストに追加する
        List<Integer> order = filterInfo.getOrder();
        if (order != null && order.size() != 0)
        {
            int orderSize = order.size();
            for (int i = 0; i < orderSize; i++)
            {
                filter = new GPUImageFilter();
                // A code the switch does not know aborts the whole chain with null instead of
                // skipping that step.
                switch (order.get(i))
                {

                    case 1:
                        // トーンカーブ
                        filter = getPrepareToneCurveFilter(filterInfo.getToneCurveFileName());
                        break;
                    case 2:
                        // 画像フィルタ
                        filter = getPrepareImageFilter(filterInfo.getImageName());
                        break;
                    case 3:
                        // シャープネス
                        GPUImageSharpenFilter sharp = new GPUImageSharpenFilter();
                        sharp.setSharpness(-0.6f);
                        filter = sharp;
                        break;
                    case 4:
                        // モノクローム
                        filter = new GPUImageGrayscaleFilter();
                        break;
                    case 5:
                        // セピア
                        filter = new GPUImageSepiaFilter();
                        break;

                    default:
                        // 想定外の経路
                        if (filter != null)
                        {
                            filter = null;
                        }
                        return filter;
                }
                // If any step yields null, the partial list is dropped and no filter is applied at
                // all.
                if (filter == null)
                {
                    return filter;
                }
                filterList.add(filter);
            }

            if (filterList != null && filterList.size() > 0)
            {
                // The group runs its filters in list order, so the order codes decide which effect
                // receives the other's output.
                result = new GPUImageFilterGroup(filterList);
            }
        }

        return result;
    }

    private GPUImageFilter getPrepareToneCurveFilter(final String fileName)
    {
        GPUImageToneCurveFilter toneFilter = new GPUImageToneCurveFilter();
        InputStream in = null;
        try
        {
            in = context.getAssets().open("filter/" + fileName);
            toneFilter.setFromCurveFileInputStream(in);
            in.close();
            return toneFilter;

        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            // Closes the stream on the failure path; on success it was already closed above.
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return toneFilter;

    }

    private GPUImageFilter getPrepareImageFilter(final String filterName)
    {
        GPUImageNormalBlendFilter imageFilter = null;
        Bitmap bitmap = null;
        // getIdentifier returns 0 when no drawable of that name exists, and that leads to a null
        // result.
        int Id_int = context.getResources().getIdentifier(filterName, "drawable", context.getPackageName());
        if (Id_int != 0)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            // Keeps the blend image at its stored pixel size instead of scaling it for screen
            // density, and ARGB_8888 keeps its alpha channel.
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(context.getResources(), Id_int, options);
            if (bitmap != null)
            {
                imageFilter = new GPUImageNormalBlendFilter();
                imageFilter.setBitmap(bitmap);
            }
        }
        return imageFilter;
    }

}
