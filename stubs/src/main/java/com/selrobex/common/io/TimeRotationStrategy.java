/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.io;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rotates a file once it has been in use for an interval. A file that replaces it, seen by its file key, is timed afresh.
 * Each file is timed on its own, so one strategy can serve several logs.
 */
public final class TimeRotationStrategy implements FileRotationStrategy {

	private static final Pattern INTERVAL = Pattern.compile("(\\d+)(ms|s|m|h|d)");

	private final long mIntervalMs;

	/**
	 * The file key each file was last seen with, and when that file was first seen
	 */
	private final Map<File, Map.Entry<Object, Long>> mStarts = Maps.newHashMap();

	/**
	 * @param theIntervalMs the interval, in milliseconds
	 */
	public TimeRotationStrategy(final long theIntervalMs) {
		mIntervalMs = theIntervalMs;
	}

	/**
	 * Creates the strategy from an interval such as "500ms", "30s", "15m", "1h" or "1d"
	 *
	 * @param theInterval the interval
	 * @return the strategy
	 * @throws IllegalArgumentException if the interval is not of that form
	 */
	public static TimeRotationStrategy create(final String theInterval) {
		final Matcher aMatcher = INTERVAL.matcher(theInterval.trim());
		if (!aMatcher.matches()) {
			throw new IllegalArgumentException("Not a rotation interval: " + theInterval);
		}

		final long aAmount = Long.parseLong(aMatcher.group(1));
		switch (aMatcher.group(2)) {
			case "ms":
				return new TimeRotationStrategy(aAmount);
			case "s":
				return new TimeRotationStrategy(TimeUnit.SECONDS.toMillis(aAmount));
			case "m":
				return new TimeRotationStrategy(TimeUnit.MINUTES.toMillis(aAmount));
			case "h":
				return new TimeRotationStrategy(TimeUnit.HOURS.toMillis(aAmount));
			default:
				return new TimeRotationStrategy(TimeUnit.DAYS.toMillis(aAmount));
		}
	}

	@Override
	public synchronized boolean needsRotation(final File theFile) {
		final Object aFileKey;
		try {
			aFileKey = Files.readAttributes(theFile.toPath(), BasicFileAttributes.class).fileKey();
		}
		catch (IOException e) {
			return false;
		}

		final long aNow = System.currentTimeMillis();
		if (!mStarts.containsKey(theFile) || !Objects.equal(mStarts.get(theFile).getKey(), aFileKey)) {
			mStarts.put(theFile, Maps.immutableEntry(aFileKey, aNow));
		}

		return aNow - mStarts.get(theFile).getValue() >= mIntervalMs;
	}
}
