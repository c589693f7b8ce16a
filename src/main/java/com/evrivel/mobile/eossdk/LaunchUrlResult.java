/*
 * Each constant carries a fixed number, 0 for SUCCESS up to 5, which Value returns, so reordering
 * the constants would leave the numbers unchanged.
 */
package com.evrivel.mobile.eossdk;

/**
 * The result of PrewarmURL and LaunchURL, handed to the native side as a long.
 */
public enum LaunchUrlResult
{
	SUCCESS(0),
	INVALID_URL(1),
	GENERIC_EXCEPTION(2),
	CUSTOM_TAB_EXCEPTION(3),
	ACTIVITY_NOT_FOUND_EXCEPTION(4),
	RESOLVE_ACTIVITY_EXCEPTION(5);

	private final long value;

	LaunchUrlResult(long inValue)
	{
		value = inValue;
	}

	public long Value()
	{
		return value;
	}
}
