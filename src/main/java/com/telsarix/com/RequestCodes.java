package com.telsarix.com;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that intents that
 * differ only in their extras are not matched to one another.
 */
final class RequestCodes {

	/* the last code handed out */
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	/**
	 * @return A request code not handed out before in this process.
	 */
	static int next() {
		return last.incrementAndGet();
	}
}
