/*
 * Immutable outcome of a prepare step with an optional reason. success() and the no-argument
 * failure() return shared instances; and() combines two outcomes.
 */
package com.selrobex.tx.api;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

public final class PrepareResult {

	public static final String DEFAULT_MSG = "Prepare phase failed for unspecified reasons, all transactions were rolled back.";

	private final boolean mResult;

	private final String mMsg;

	private static final PrepareResult SUCCESS = new PrepareResult(true, null);

	private static final PrepareResult DEFAULT_FAILURE = new PrepareResult(false, DEFAULT_MSG);

	private PrepareResult(final boolean theResult, final String theReason) {
		mResult = theResult;
		mMsg = theReason;
	}

	public static PrepareResult success() {
		return SUCCESS;
	}

	public static PrepareResult failure() {
		return DEFAULT_FAILURE;
	}

	public static PrepareResult failure(final String theMsg) {
		return new PrepareResult(false, theMsg);
	}

	public PrepareResult and(final PrepareResult theResult) {
		// Returns this only when both succeed. Otherwise it joins both reasons with a newline,
		// treating null as empty, and trims the result. For example, failure("a").and(success())
		// gives "a\n", which trims to "a".
		return isSuccess() && theResult.isSuccess() ? this
		                                            : failure((Strings.nullToEmpty(mMsg) + '\n' + Strings.nullToEmpty(theResult.reason())).trim());
	}

	public boolean isSuccess() {
		return mResult;
	}

	public String reason() {
		return mMsg;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mResult, mMsg);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		if (theObj == this) {
			return true;
		}
		if (theObj instanceof PrepareResult) {
			final PrepareResult aResult = (PrepareResult) theObj;
			// Equality uses the flag and the message, so two separate failure("x") instances are
			// equal.
			return mResult == aResult.mResult && Objects.equal(mMsg, aResult.mMsg);
		}
		return false;
	}

	@Override
	public String toString() {
		return "Prepare " + (mResult ? "Successfull" : (" Failed: " + mMsg));
	}
}
