/*
 * Buffers log lines until flush writes each one through SdkLogger.debug under the tag HTTP and
 * empties the list. Both steps lock the same list, so lines from other threads are neither lost
 * nor written twice.
 */
package net.cyvenor.util;

import java.util.ArrayList;
import java.util.List;

import net.cyvenor.sdk.SdkLogger;

/**
 * HTTPログを溜めておき、flush() で SdkLogger に出力するクラスです。
 */
public final class UtilLogger {

	private static final List<String> lines = new ArrayList<String>();

	private UtilLogger() {
	}

	public static void log(String line) {
		synchronized (lines) {
			lines.add(line);
		}
	}

	public static void flush() {
		synchronized (lines) {
			for (String line : lines) {
				SdkLogger.debug("HTTP", line);
			}
			lines.clear();
		}
	}
}
