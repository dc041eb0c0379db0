package jp.co.weltalin.android.common.apn;

/**
 * YAINInductionDialog catches and ignores exceptions thrown from these callbacks.
 */
public interface YAINInductionDialog$OnClickListener {
	void onPositive();
	void onNegative();
	void onCancel();
}
