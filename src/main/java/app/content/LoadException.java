/*
 * Carries a numeric error code that callers can compare, with a message picked from that code.
 */
package app.content;

public class LoadException extends Exception {
	public final int errorCode;

	private LoadException(int code, String message) {
		super(message);
		errorCode = code;
	}

	public static LoadException forCode(int code) {
		String message = switch (code) {
		case 1000 -> "No Internet";
		case 1001 -> "Insufficient Space";
		// Codes other than 1000 and 1001 get this message.
		default -> "UnknownError";
		};
		return new LoadException(code, message);
	}
}
