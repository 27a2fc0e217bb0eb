/*
 * Wraps android.util.Log with a shared tag prefix and message format. debug and error write only
 * when Const.getEnvironment() is non-zero. errorUnlessSilent ignores the environment and is muted
 * only by the silent flag set through setSilent. Every path builds its tag with buildTag and its
 * text with formatMessage, which adds a marker when Const.isTestMode() is true.
 */
package net.cyvenor.sdk;

import android.util.Log;

/**
 * <pre> 
 * 	<b>SdkLoggerは、ライブラリ⇔アプリ(code)の Debugログ
 * やライブラリ⇔REST(ClientUtil) のHTTPログ
 * をコーディング可能なユーティルのライブラリです。なお、各機能はLogとほぼ同じ機能です</b>
 * <b>Log.d に Const.getEnvironment() の条件を付け足したものです</b>
 *      <code>
 *      
 *          SdkLogger.error("タグ","ログ内容");
 *      
 *      </code>    
 *  
 * <b>=====使い方=====</b>
 * <dl>
 *     <dt><code>SdkLogger.error(String caller, String message)</code></dt>
 *     <dd>ログを表示する</dd>
 * </dl>
 * </pre>
 */

	    public final class SdkLogger {
           
        /**
         * Read only by errorUnlessSilent; debug and error ignore it. It starts false, so those
         * errors are written until setSilent(true) is called.
         */
        static private  boolean      silent;
        private static final String TAG = "CyvenorSDK";
        private static final String TEST_MODE_TAG = "[TEST MODE]";
	        
	    public static void debug(String message) {
	        // Empty module and caller, so the tag is the bare prefix and the text starts with a
	        // space.
	        debug("", "", message);
	    }
	    
	    /**
	     * デバッグログ(logType:debug)　を吐き出します。
	     * 本メソッドは、Const.getEnvironment()が0以外の時のみ実行されます
	     */
	    public static void debug(String caller, String message) {
	        debug("", caller, message);
	    }
	    
	    /**
	     * デバッグログ(logType:debug)　を吐き出します。
	     * 変数moduleには呼び出し元モジュールの名称が入ります
	     * 変数callerには呼び出し元メソッドのソース箇所
	     * 本メソッドは、Const.getEnvironment()が0以外の時のみ実行されます
	     */
	    public static void debug(String module, String caller, String message) {
	        if (Const.getEnvironment() != 0) {
	            Log.d(buildTag(module), formatMessage(caller, message));
	        }
	    }
	    
	    protected static void setSilent(boolean silentLogOutput) {
	        silent = silentLogOutput;
	    }

	    /**
	     * エラーログ(logType:error)　を吐き出します。
	     * 本メソッドは、Const.getEnvironment()が0以外の時のみ実行されます
	     */
	    public static void error(String message) {
	        error("", "", message);
	    }

	    /**
	     * エラーログ(logType:error)　を吐き出します。
	     * 本メソッドは、Const.getEnvironment()が0以外の時のみ実行されます
	     */
	    public static void error(String caller, String message) {
	        error("", caller, message);
	    }

	    /**
	     * エラーログ(logType:error)　を吐き出します。
	     * 本メソッドは、Const.getEnvironment()が0以外の時のみ実行されます
	     */
	    public static void error(String module, String caller, String message) {
	        if (Const.getEnvironment() != 0) {
	            Log.e(buildTag(module), formatMessage(caller, message));
	        }
	    }

	    protected static String buildTag(String module) {
	        // The module is appended with no separator; an empty module leaves the prefix alone.
	        return new StringBuffer(TAG).append(module).toString();
	    }

	    public static void errorUnlessSilent(String caller, String message) {        
	        errorUnlessSilent("", caller, message);
	    }
	    
	    public static void errorUnlessSilent(String module, String caller, String message) {        
	        // Unlike error, this path does not check the environment.
	        if (silent == false) {
	            Log.e(buildTag(module), formatMessage(caller, message));
	    	}
	    }
	    	  
	    protected static String formatMessage(String caller, String message) {
	        StringBuffer buf = new StringBuffer();
	        // Gives "[TEST MODE] caller message" in test mode and "caller message" otherwise. An
	        // empty caller leaves a leading space, e.g. " done".
	        if (Const.isTestMode()) {
	            buf.append(TEST_MODE_TAG);
	        	buf.append(" ");
	        }
	        buf.append(caller);
	        buf.append(" ");
	        buf.append(message);
	        
	        
	        return buf.toString();
	    }
	}
