package com.JalsaVo.Fullalbum;

/**
 * Hands out distinct request codes, so that the PendingIntents a screen makes don't replace each other.
 */
final class IdGenerator {

	private static int lastId;

	private IdGenerator() {
	}

	static synchronized int nextId() {
		return ++lastId;
	}
}
