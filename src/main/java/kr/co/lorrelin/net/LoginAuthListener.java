/*
 * Callbacks for the outcome of an authentication request: authorized, rejected, or failed.
 */
package kr.co.lorrelin.net;

public interface LoginAuthListener {
	public void authorized();
	public void notAuthorized();
	public void errorAuthorized(String message);
}
