/*
 * Unchecked exception with an optional message and nothing beyond what RuntimeException provides.
 */
package cn.syvilor.messenger.protocol.exception;

public final class RequestException extends RuntimeException{

	public RequestException(final String cause){
		super(cause);
	}

	public RequestException() {
		super();
	}
}
