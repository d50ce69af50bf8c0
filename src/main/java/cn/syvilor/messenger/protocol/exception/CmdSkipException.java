package cn.syvilor.messenger.protocol.exception;

/**
 * 此异常若被抛出，表明当前命令应当做丢弃处理.
 */
public final class CmdSkipException extends RuntimeException{}
