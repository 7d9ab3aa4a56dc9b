/*
 * Immutable pair of a non-negative version and a non-null log format. Serialization swaps in a
 * nested proxy that holds both fields. Reading the proxy rebuilds the header through the private
 * constructor, so deserialized headers pass the same checks as ones made by create.
 */
package com.selrobex.tx.api.logging;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public final class LogHeader<T extends LogFormat> implements Serializable {

	private final int mVersion;
	private final T mFormat;

	private LogHeader(final int theVersion, final T theFormat) {
		// These checks also run during deserialization, so a stream carrying version -1 fails with
		// IllegalArgumentException.
		Preconditions.checkArgument(theVersion >= 0, "No negative version numbers");
		Preconditions.checkNotNull(theFormat, "Must provide a log format");

		mVersion = theVersion;
		mFormat = theFormat;
	}

	/**
	 * The Enum bound keeps formats as enum constants, which the LogFormats filter admits.
	 */
	public static <T extends Enum & LogFormat> LogHeader<T> create(final int theVersion, final T theFormat) {
		return new LogHeader<T>(theVersion, theFormat);
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof LogHeader) {
			LogHeader aHeader = (LogHeader) theObj;

            return mVersion == aHeader.mVersion && mFormat.equals(aHeader.getFormat());
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mVersion, mFormat);
	}

	public T getFormat() {
		return mFormat;
	}

	public int getVersion() {
		return mVersion;
	}

	/**
	 * Serialization support
	 * @return
	 */
	private Object writeReplace() {
		return new LogHeaderSerializationProxy<T>(this);
	}

	private void readObject(ObjectInputStream theInput) throws InvalidObjectException {
		// Rejects streams that name LogHeader itself, so no header can skip the constructor's
		// checks.
		throw new InvalidObjectException("Proxy required");
	}

	private static class LogHeaderSerializationProxy<T extends LogFormat> implements Serializable  {
		private static final long serialVersionUID = 458202242101180L;

		private final int mVersion;

		private final T mFormat;

		private LogHeaderSerializationProxy(final LogHeader<T> theHeader) {
			mVersion = theHeader.mVersion;
			mFormat = theHeader.mFormat;
		}

		/**
		 * Runs when the proxy is read and returns the checked LogHeader in its place.
		 */
		private Object readResolve() {
			return new LogHeader<T>(mVersion, mFormat);
		}
	}
}
