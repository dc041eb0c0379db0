/*
 * Holds a cookie string in a package-visible static field.
 */
package jp.co.weltalin.android.common.apn;

public class YRdSender {
	static String bCookie;
	public static void setBCookie(String ck){
		YRdSender.bCookie=ck;
	}
}
