/*
 * Three callbacks follow one page-view send; only the failure callback receives details, as
 * YSSensPvRequestErrorInfo.
 */
package jp.co.weltalin.tracking;

import jp.co.weltalin.android.yssens.YSSensPvRequestErrorInfo;

/**
 * PV送信のイベント通知リスナ。requestStartはメインスレッドで呼ばれ、その後に成功か失敗のどちらかが呼ばれる。
 */
public interface PageViewListener {
	void requestStart();

	void requestSuccess();

	void requestFail(YSSensPvRequestErrorInfo errorInfo);
}
