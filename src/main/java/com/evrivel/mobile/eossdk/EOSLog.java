/*
 * Keeps one EOSLogger per Category inside a lazily created, process-wide EOSLog that Set can
 * replace, and offers redaction helpers driven by a flag read once from native code.
 */
package com.evrivel.mobile.eossdk;

public class EOSLog
{
	private static final class IncludeRedactHolder
	{
		/**
		 * Evaluated when the holder class is first touched, which is the first ShouldRedact call,
		 * so the native flag is read once and then stays fixed for the process.
		 */
		static final Boolean bIncludeRedact = IsIncludeRedactEnabled();
	}

	/**
	 * The singleton that owns the EOSLoggers for each Category
	 */
	private static volatile EOSLog Instance;

	public enum Category
	{
		EOS,
		EOS_INTERNAL,
		OVERLAY,
		OVERLAY_INTERNAL,
	}

	public enum Level
	{
		FATAL,
		ERROR,
		WARNING,
		DISPLAY,
		LOG,
		VERBOSE,
		VERY_VERBOSE
	}

	/* The eos loggers */
	private final EOSLogger Eos = new EOSLogger(Category.EOS);
	private final EOSLogger EosInternal = new EOSLogger(Category.EOS_INTERNAL);

	private final EOSLogger Overlay = new EOSLogger(Category.OVERLAY);
	private final EOSLogger OverlayInternal = new EOSLogger(Category.OVERLAY_INTERNAL);

	/**
	 * Gets the singleton instance that logs to EOS categories
	 */
	public static EOSLog Get()
	{
		// Double-checked locking: the volatile Instance makes the unlocked first check see a fully
		// built object, and the second check inside the lock stops two threads from each creating
		// one.
		if(Instance == null)
		{
			synchronized(EOSLog.class)
			{
				if(Instance == null)
				{
					Instance = new EOSLog();
				}
			}
		}
		return Instance;
	}

	/**
	 * Sets overriding EOSLog.
	 */
	public static void Set(EOSLog instance)
	{
		// Replacing the instance does not affect loggers that callers already fetched from the
		// previous instance.
		synchronized (EOSLog.class)
		{
			Instance = instance;
		}
	}

	public EOSLogger GetEOSLogger()
	{
		return Eos;
	}

	public EOSLogger GetEOSInternalLogger()
	{
		return EosInternal;
	}

	public EOSLogger GetOverlayLogger()
	{
		return Overlay;
	}

	public EOSLogger GetOverlayInternalLogger()
	{
		return OverlayInternal;
	}

	public static Boolean ShouldRedact()
	{
		return !IncludeRedactHolder.bIncludeRedact;
	}

	public static String Redact(String arg)
	{
		// Every input maps to the same placeholder, so RedactInt(42) returns "<Redacted>" whenever
		// the native flag is false.
		return ShouldRedact() ? "<Redacted>" : arg;
	}

	public static String RedactInt(long arg)
	{
		return Redact(String.valueOf(arg));
	}

	public static native boolean IsIncludeRedactEnabled();
}
