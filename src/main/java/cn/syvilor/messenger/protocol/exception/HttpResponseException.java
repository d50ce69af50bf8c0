/*
 * Signals that an HTTP exchange returned a non-200 status or a markup page instead of protocol
 * data. The message is logged when the exception is built.
 */
package cn.syvilor.messenger.protocol.exception;

import cn.syvilor.messenger.support.DebugLog;

/**
 * HTTP请求返回非200异常；当使用cn.msn.messenger.protocol.http.HttpNetManager进行httpPost请求得到的HTTP响应代码不是200，或响应内容是网页时，抛出此异常.
 * 
 * @see cn.syvilor.messenger.protocol.http.HttpNetManager
 */
public final class HttpResponseException extends RuntimeException{
    public HttpResponseException(final String cause){
        super(cause);
		DebugLog.logError("HTTPResponseNot200Exception occur ," + cause);
    }
}
