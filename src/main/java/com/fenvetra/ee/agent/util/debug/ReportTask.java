/*
 * Job run on the repeating schedule set up by MethodTimer, calling MethodTimer.report. Any
 * Throwable it raises is caught and logged as an error through MethodTimer's logger, so nothing
 * propagates to the scheduler.
 */
package com.fenvetra.ee.agent.util.debug;

import com.fenvetra.ee.util.javaspecific.ScheduledTask;

class ReportTask implements ScheduledTask
{
	private static final String strings=xorDecode("".toCharArray());

	public void run()
	{

		try
		{

			MethodTimer.report();
		}
		catch (Throwable e)
		{

			MethodTimer.getLogger().error(strings, e);
		}
	}
	/**
	 * XORs each char with a key chosen by index mod 5, cycling five fixed values, and interns the
	 * resulting string.
	 */
	private static String xorDecode(char[] chars)
	{
		int i=0;
		int num=chars.length;
		while(num>i)
		{
			int keyIndex = i%5;
			int key = 0;
			switch(keyIndex)
			{
			case 0:
				key = 96;
				break;
			case 1:
				key = 85;
				break;
			case 2:
				key = 43;
				break;
			case 3:
				key = 33;
				break;
			default:
				key = 90;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
