/*
 * Wraps android.util.Log under one tag, by default the class's simple name: parseCount logs at
 * debug, parseIndex at warn, parseStatus at info, and verbose and error at their own levels, each
 * returning Log's result.
 */
package unnamed;

import android.util.Log;

public class TagLogger implements ResponseParser
{
	protected String tag;
	
	public TagLogger()
	{
		tag = TagLogger.class.getSimpleName();
	}
	
	public TagLogger(String tag)
	{
		this.tag = tag;
	}

	@Override
	public int parseCount(String msg)
	{
		return Log.d(this.tag, msg);
	}

	@Override
	public int parseIndex(String msg)
	{
		return Log.w(this.tag, msg);
	}

	@Override
	public int parseStatus(String msg)
	{
		return Log.i(this.tag, msg);
	}

	public int verbose(String msg)
	{
		return Log.v(this.tag, msg);
	}
	
	public int error(String msg, Throwable tr)
	{
		return Log.e(this.tag, msg, tr);
	}
}
