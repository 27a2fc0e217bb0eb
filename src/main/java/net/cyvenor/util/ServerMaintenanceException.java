/*
 * Thrown by HttpClientUtil.send only for status 503, apart from other failed statuses.
 */
package net.cyvenor.util;

/**
 * サーバーがメンテナンス中(HTTP 503)の場合の例外です。
 */
public class ServerMaintenanceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerMaintenanceException(String message) {
		super(message);
	}
}
