/*
 * Offers a static init method with an empty body, so calls to it have no effect.
 */
package app.content;

public abstract class Stub {
	public static void init() { }
}
