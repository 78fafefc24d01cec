/*
 * Unchecked exception for application errors, with or without a message.
 */
package com.teltator.mobisoins.libs;

public final class AppException extends RuntimeException {

	public AppException() {
	}

	public AppException(String msg) {
		super(msg);
	}

}
