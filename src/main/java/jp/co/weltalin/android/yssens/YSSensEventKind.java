/*
 * Holds a single log kind, EVENT, as a nested enum.
 */
package jp.co.weltalin.android.yssens;

/**
 * 送信するログの種別
 */
public class YSSensEventKind {
    public enum Type {
        EVENT
    }
}
