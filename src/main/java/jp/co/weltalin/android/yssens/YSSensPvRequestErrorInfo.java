/*
 * Fixed record of why a page-view send failed: the HTTP status, an error code and a message, all
 * set in the constructor and only read back through the getters.
 */
package jp.co.weltalin.android.yssens;

/**
 * PV送信失敗の内容
 */
public class YSSensPvRequestErrorInfo {

    private final int httpStatusCode;
    private final int errorCode;
    private final String errorMessage;

    public YSSensPvRequestErrorInfo(int httpStatusCode, int errorCode, String errorMessage) {
        this.httpStatusCode = httpStatusCode;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
