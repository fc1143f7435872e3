package renlerio;

/**	This class provides method that help with saving
* 	processor time in a multithread environment
*/

public class wvThread
{
	public static long 	m_lastYieldCall = 0;
	public static long 	m_timeBetweenYieldCalls = 1000; // measured in MS

	/**
	 * Calls Thread.yield at most once per m_timeBetweenYieldCalls milliseconds. Calls in between
	 * return without yielding.
	 */
	public static void 	yield()
	{
		// only yield if enough time has elapsed since the last yield
		long currentTime = System.currentTimeMillis();
		if( (currentTime-m_lastYieldCall) > m_timeBetweenYieldCalls)
		{
			Thread.yield();
			m_lastYieldCall = currentTime;
		}
	}
}
