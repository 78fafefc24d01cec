/*
 * Pairs a web service task with whether it timed out; its text is a fixed French network-timeout
 * message.
 */
package com.teltator.mobisoins.libs;

import com.teltator.mobisoins.webservice.WsServiceTask;

public final class TimeoutError {

	WsServiceTask	request;

	boolean			timedOut;

	public TimeoutError() {
	}

	public TimeoutError(WsServiceTask request, boolean timedOut) {
		this.request = request;
		this.timedOut = timedOut;
	}

	@Override
	public final String toString() {
		return "Erreur réseau : délai dépassé";
	}

}
