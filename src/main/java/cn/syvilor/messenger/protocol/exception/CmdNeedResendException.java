/*
 * Carries the TRID and command of a request that must be resent. Each constructor logs an error as
 * soon as the exception is created.
 */
package cn.syvilor.messenger.protocol.exception;

import cn.syvilor.messenger.support.DebugLog;

/**
 * 发送请求遇到问题，需要重发时抛出此异常.
 * 
 */
public final class CmdNeedResendException extends RuntimeException{

	/**
	 * The argument is stored as the TRID and is not passed to super, so getMessage() stays null.
	 */
	public CmdNeedResendException(final String cause){
        super();
		DebugLog.logError("MCCPCmdNeedResendException occur mRetryTRID= " + cause);
        mRetryTRID = cause;
    }
    
    public CmdNeedResendException() {
    	super();
		DebugLog.logError("MCCPCmdNeedResendException occur");
	}
    /**
     * 需要重发的TRID
     */
    public String mRetryTRID;
    
    /**
     * 需要重发的命令字
     */
    public String cmd = "";
}
