/*
 * Holds a month, day and year parsed from slash-separated "month/day/year" text or from a
 * Calendar, with -1 in each field until a parse succeeds; fromOracleDate separately rewrites
 * dash-separated, year-first text into that slash form.
 */
package braranex.xervlet;

import java.util.Calendar;
import java.util.StringTokenizer;

/**
 *   Parses the date
 */
public class ParsedDate
{
	public int DAY;
	public int MONTH;
	public int YEAR;

	public void parseDate(String stringRepresentation) throws Exception
	{
		parse(stringRepresentation);
	}

	public void parseDate(Calendar cal) throws Exception
	{
		StringBuffer s = new StringBuffer();
		// Calendar.MONTH counts from 0, so January (0) is written as 1.
		s.append(cal.get(Calendar.MONTH) + 1);
		s.append('/');
		s.append(cal.get(Calendar.DAY_OF_MONTH));
		s.append('/');
		s.append(cal.get(Calendar.YEAR));
		parse(s.toString());
	}

	private final void parse(String stringRepresentation) throws Exception
	{
		try
		{
			StringTokenizer stk = new StringTokenizer(stringRepresentation, "/");
			// Fields are set in order, so a failure on a later token leaves the earlier ones
			// already changed; tokens past the third are ignored.
			MONTH = (new Integer(stk.nextToken())).intValue();
			DAY = (new Integer(stk.nextToken())).intValue();
			YEAR = (new Integer(stk.nextToken())).intValue();
		}
		catch(Exception e)
		{
			throw (new Exception("Parse Error: Supplied date [" + stringRepresentation +
								 "] is not in the correct format"));
		}
	}

	public int getMonth()
	{
		return MONTH;
	}

	public int getDay()
	{
		return DAY;
	}

	public int getYear()
	{
		return YEAR;
	}

	public String fromOracleDate(String date) throws Exception
	{
		String ret = "";
		if(date.length() > 0)
		{
			// Only the first ten characters, "YYYY-MM-DD", are used, so any time part is dropped;
			// non-empty input shorter than ten characters throws from substring.
			StringTokenizer tke = new StringTokenizer(date.substring(0, 10), "-");
			String yr = tke.nextToken();
			String mo = tke.nextToken();
			String da = tke.nextToken();
			ret = mo + '/' + da + '/' + yr;
		}
		else
		{
			throw (new Exception("Incorrect Date format: " + date));
		}
		return ret;
	}

	private final void initFields()
	{
		DAY = -1;
		MONTH = -1;
		YEAR = -1;
	}

	public ParsedDate()
	{
		initFields();
	}
}
