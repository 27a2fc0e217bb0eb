/*
 * Checked exception whose message Factory.isReady shows to the user in a toast.
 */
package net.cyvenor.util;

/**
 * サーバーとの通信に失敗した場合の例外です。
 */
public class ServerConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerConnectionException(String message) {
		super(message);
	}
}
