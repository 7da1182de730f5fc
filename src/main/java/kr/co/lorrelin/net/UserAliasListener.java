/*
 * Callbacks for alias requests: new alias, rejection message, or connection error.
 */
package kr.co.lorrelin.net;

public interface UserAliasListener {
	public void changeSuccess(String newAlias);
	public void changeFailed(String message);
	public void errorMessage(String message);
}
