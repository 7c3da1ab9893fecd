/*
 * Compares two ParsedDate values on YEAR, then MONTH, then DAY, and only looks at a later field
 * when the earlier ones are equal.
 */
package braranex.xervlet;

public class DateTools{

	/**
	 * Strict comparison: with equal YEAR and MONTH and DAY 10 against 10 the result is false,
	 * while any larger YEAR gives true whatever the month and day.
	 */
	public boolean greaterThan(ParsedDate p1, ParsedDate p2){
		boolean greater = false;
		if(p1.YEAR == p2.YEAR){
			if(p1.MONTH == p2.MONTH){
				if(p1.DAY > p2.DAY)
					greater = true;
			}else{
				if(p1.MONTH > p2.MONTH)
					greater = true;
			}
		}else{
			if(p1.YEAR > p2.YEAR)
				greater = true;
		}
		return greater;
	}
	
	/**
	 * Same as greaterThan except that equal days count: with equal YEAR and MONTH and DAY 10
	 * against 10 the result is true.
	 */
	public boolean equalGreaterThan(ParsedDate p1, ParsedDate p2){
		boolean greater = false;
		if(p1.YEAR == p2.YEAR){
			if(p1.MONTH == p2.MONTH){
				if(p1.DAY >= p2.DAY)
					greater = true;
			}else{
				if(p1.MONTH > p2.MONTH)
					greater = true;
			}
		}else{
			if(p1.YEAR > p2.YEAR)
				greater = true;
		}
		return greater;
	}
}
