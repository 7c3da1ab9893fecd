package braranex.xervlet;

public class DateTools{

	public boolean greaterThan(ParsedDate p1, ParsedDate p2){
		boolean boo = false;
		if(p1.YEAR == p2.YEAR){
			if(p1.MONTH == p2.MONTH){
				if(p1.DAY > p2.DAY)
					boo = true;
			}else{
				if(p1.MONTH > p2.MONTH)
					boo = true;
			}
		}else{
			if(p1.YEAR > p2.YEAR)
				boo = true;
		}
		return boo;
	}
	
	public boolean equalGreaterThan(ParsedDate p1, ParsedDate p2){
		boolean boo = false;
		if(p1.YEAR == p2.YEAR){
			if(p1.MONTH == p2.MONTH){
				if(p1.DAY >= p2.DAY)
					boo = true;
			}else{
				if(p1.MONTH > p2.MONTH)
					boo = true;
			}
		}else{
			if(p1.YEAR > p2.YEAR)
				boo = true;
		}
		return boo;
	}
}
