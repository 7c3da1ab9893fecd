package braranex.util;

public class SecurityObfuscator 
{
	private String 		obfusticatorKey;    
	private char    	temp;
	private int     	nIndex;
	private int     	bIndex;    
	private StringBuffer strBuffer;
	/**
	 * Cached key length; setHashMap and the constructor keep it in step with the key.
	 */
	private int  		encLen;
	
	//****************************************************************
    //  set the hash map key for the obfusticator
    //****************************************************************    
	public void setHashMap(String hashKey)
	{
		obfusticatorKey = hashKey;
		
		encLen = obfusticatorKey.length();
	}
	
	//****************************************************************
    //  Obfusticate an input string
    //****************************************************************    
	public String obfuscator(String input)
	{
		strBuffer.setLength(0);
		temp   = ' ';
		nIndex = 0;
		bIndex = 0;

		for (nIndex = 0; nIndex < input.length(); nIndex++)
		{
			// Each inner pass overwrites temp, so the appended value is the input character XORed
			// with the key's last character. With key "ABCDEFG123", 'A' (0x41) ^ '3' (0x33) gives
			// 'r' (0x72), and 'r' ^ '3' gives 'A' back.
			for (bIndex = 0; bIndex < encLen; bIndex++)
			{
				temp = (char)(input.charAt(nIndex)^obfusticatorKey.charAt(bIndex));
			}
			strBuffer.append(temp);
		}

		return strBuffer.toString();
	}
		
	//****************************************************************
    //  Reverse the obfusticator process
    //****************************************************************    
	public String reverseObfuscator(String input)
	{
		strBuffer.setLength(0);
		temp   = ' ';
		nIndex = 0;
		bIndex = 0;

		while (nIndex < input.length())
		{
			bIndex = 0;
			
			while (bIndex < encLen)
			{
				temp = (char)(input.charAt(nIndex)^obfusticatorKey.charAt(bIndex));
				bIndex++;
			}
			
			strBuffer.append(temp);
			nIndex++;
		}

		return strBuffer.toString();
	}	
	
    /**
	*   Initialize instance variables
	**/
	private final void initializeFields()
	{
		obfusticatorKey = "ABCDEFG123";
        temp   			= ' ';
        nIndex 			= 0;
        bIndex 			= 0;       
		strBuffer 		= new StringBuffer();
    }
    
	/**
	*   Class Constructor
	**/
	public SecurityObfuscator()
	{
	    initializeFields();
		
		encLen = obfusticatorKey.length();
	}	
}
