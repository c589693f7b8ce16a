/*
 * Makes the native instance id and browser id into one value: two ids are equal exactly when both
 * numbers match, and the hash mixes both, so a freshly built id finds a browser stored under an
 * earlier one. Its text forms put both numbers, or the instance and a question mark, in brackets.
 */
package com.evrivel.mobile.eossdk;

/**
 * Identifies one overlay browser: the native overlay instance and the browser within it. It keys
 * the overlay maps, and its text starts every overlay log line.
 */
public final class EOSOverlayId
{
	public final long InstanceId;
	public final long BrowserId;

	/**
	 * idHigh becomes InstanceId and idLow becomes BrowserId.
	 */
	public EOSOverlayId(long idHigh, long idLow)
	{
		InstanceId = idHigh;
		BrowserId = idLow;
	}

	/**
	 * The log prefix for when only the instance is known; callers append the class name directly.
	 */
	public static String UnknownBrowserIdString(long instanceId)
	{
		// Example: 7 gives "[Overlay 7:?] ", with the trailing space that toString leaves out.
		return "[Overlay " + instanceId + ":?] ";
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof EOSOverlayId))
		{
			return false;
		}
		EOSOverlayId id = (EOSOverlayId) other;
		return InstanceId == id.InstanceId && BrowserId == id.BrowserId;
	}

	@Override
	public int hashCode()
	{
		// Example: (7, 1) hashes to 7 * 31 + 1 = 218.
		return Long.hashCode(InstanceId) * 31 + Long.hashCode(BrowserId);
	}

	@Override
	public String toString()
	{
		// No trailing space, so callers add their own, as the browser's log lines do.
		return "[Overlay " + InstanceId + ":" + BrowserId + "]";
	}
}
