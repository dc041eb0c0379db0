/*
 * Exception carrying a numeric error code alongside its message.
 */
package cf.android.weather;

public class WeatherException extends Exception {
	int errorCode;
	String message;

	public WeatherException(int code, String text) {
		super(text);
		errorCode = code;
		message = text;
	}
}
