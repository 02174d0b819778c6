/*
 * Stand-in for the phone operator's SMS billing service (outside code). It sends nothing and
 * answers every purchase message unpaid; only a test's own call to answerPaidForTests may make
 * it answer paid.
 */
package com.port.billing;

public final class SmsBilling {
	private static boolean paid;

	/** Sends one purchase message for the product; true when the operator answers that it was paid. */
	public static boolean send(int product) {
		return paid;
	}

	/** For tests only. */
	public static void answerPaidForTests(boolean answer) {
		paid = answer;
	}
}
