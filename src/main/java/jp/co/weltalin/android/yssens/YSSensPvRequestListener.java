package jp.co.weltalin.android.yssens;

import jp.co.weltalin.tracking.PageViewListener;

/**
 * PV送信のイベントを受け取るリスナ
 */
public interface YSSensPvRequestListener extends PageViewListener {
}
