package com.brimeno.core.client.utils;

/**
 * 工具类用于验证数据
 */
public abstract class VerifyUtils
{
	//简单的验证字符串是否有长度
	public static boolean hasLength(CharSequence str) {
		return (str != null && str.length() > 0);
	}
	
	//验证一个字符串是否含有非空白字符
	public static boolean hasText(CharSequence str) {
		if (!hasLength(str)) 
		{
			return false;
		}
		
		int strLen = str.length();
		for (int i = 0; i < strLen; i++) 
		{
			if (!Character.isWhitespace(str.charAt(i))) 
				return true;
		}
		
		return false;
	}
	
	//检查一个字符是否是'0'到'9'
	public static boolean isDigit(char c)
	{
		return c >= '0' && c <= '9';
	}
	
	//检查一个字符串是否是double
	public static boolean isDouble(String str)
	{
		// Needs exactly one dot and an optional leading minus, with no exponent or suffix: "1.5"
		// is true and "15" is false.
		int dotCount = 0;
		if(isEmpty(str))
			return false;
		
		int i = 0;
		if(str.charAt(0) == '-')
			i = 1;
		
		for(; i < str.length(); ++i)
		{
			char c = str.charAt(i);
			if(c == '.')
				++dotCount;
			else if(!isDigit(c))
				return false;
		}
		
		if(dotCount != 1)
			return false;
		
		return true;
	}
	
	//检测一个Integer实际值是否为空
	public static boolean isEmpty(Integer str)
	{
		return !isNotEmpty(str);
	}
	
	//检测一个Long实际值是否为空
	public static boolean isEmpty(Long str)
	{
		return !isNotEmpty(str);
	}
	
	//检测一个字符串是否为空
	public static boolean isEmpty(String str)
	{
		// A null string or one made only of whitespace counts as empty.
		return !isNotEmpty(str);
	}
	
	//判断相等
	public static boolean isEqual(Object obj1, Object obj2)
	{
		if(obj1 == null)
			return obj2 == null;
		
		return obj1.equals(obj2);
	}
	
	/**
	 * String overload with the same null rule, so calls with two String arguments resolve here.
	 */
	public static boolean isEqual(String str1, String str2)
	{
		if(str1 == null)
			return str2 == null;
		
		return str1.equals(str2);
	}
	
	//检测一个字符串是否是float
	public static boolean isFloat(String str)
	{
		int dotCount = 0;
		if(isEmpty(str))
			return false;
		
		// A trailing f or F is required, so "1.5f" and "15F" are true but "1.5" is false.
		char end = str.charAt(str.length()-1);
		if(end != 'f' && end != 'F')
			return false;
		
		int i = 0;
		if(str.charAt(0) == '-')
			i = 1;
		
		int digitCount = 0;
		for(; i < str.length() - 1; ++i)
		{
			char c = str.charAt(i);
			if(c == '.')
				++dotCount;
			else if(!isDigit(c))
				return false;
			else
				++digitCount;
		}
		
		// The dot is optional here, unlike isDouble, which demands exactly one; a digit is not.
		if(digitCount > 0 && (dotCount == 1 || dotCount == 0))
			return true;
		
		return false;
	}
	
	//检测一个字符串是否是Integer
	public static boolean isInteger(String str)
	{
		if(isEmpty(str))
			return false;
		
		int i = 0;
		if(str.charAt(0) == '-')
			i = 1;
		
		for(; i < str.length(); ++i)
		{
			char c = str.charAt(i);
			if(!isDigit(c))
				return false;
		}
		
		// The digit scan runs first, so parseLong only sees an optional minus and digits; a lone
		// minus or more digits than a long holds fails it. "2147483648" passes the scan but fails
		// the int range check.
		Long lv;
		try {
			lv = Long.parseLong(str);
		} catch (NumberFormatException e) {
			return false;
		}
		if(lv > Integer.MAX_VALUE || lv < Integer.MIN_VALUE)
			return false;
		
		return true;
	}
	
	//检测一个字符串是否是Long
	public static boolean isLong(String str)
	{
		if(isEmpty(str))
			return false;
		
		char first = str.charAt(0);
		char end = str.charAt(str.length()-1);
		
		boolean hasEndL = false;
		if(end == 'l' || end == 'L')
			hasEndL = true;
		
		int i = 0;
		if(first == '-')
			i = 1;
		
		int max = hasEndL ? str.length() - 1 : str.length();
		for(; i < max; ++i)
		{
			char c = str.charAt(i);
			if(!isDigit(c))
				return false;
		}
		
		// With an L suffix any digit string of one digit or more counts. Without it, only values
		// outside int range count, so "5" is false and "5L" is true.
		if(hasEndL)
			return max > (first == '-' ? 1 : 0);
		
		Long lv;
		try {
			lv = Long.parseLong(str);
		} catch (NumberFormatException e) {
			return false;
		}
    	if(lv > Integer.MAX_VALUE || lv < Integer.MIN_VALUE)
    		return true;
		
		return false;
	}
	
	//验证一个Integer，判断不为空
	public static boolean isNotEmpty(Integer str)
	{
		if(str == null)
			return false;
		
		// A non-null Integer always prints as digits, so this acts as a null check.
		return hasText(str.toString());
	}
	
	//验证一个Long，判断不为空
	public static boolean isNotEmpty(Long str)
	{
		if(str == null)
			return false;
		
		return hasText(str.toString());
	}
	
	//简单的验证字符串，判断不为空
	public static boolean isNotEmpty(String str)
	{
		return hasText(str);
	}
	
	//简单的判断是否是数字字符串
	public static boolean isNumeric(String str)
	{
    	if(isEmpty(str))
    		return false;
    	
    	// Optional leading minus, then digits only, with no range limit and no dot.
    	int beginIndex = 0;
    	if(str.charAt(0)=='-')
    		beginIndex = 1;
    	
    	for(int i=beginIndex; i<str.length(); ++i)
    	{
    		char c = str.charAt(i);
    		if (!isDigit(c)){
    			return false;
    		}
    	}
    	
    	return true;
    }
}
