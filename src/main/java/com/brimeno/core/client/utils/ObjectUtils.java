package com.brimeno.core.client.utils;

/**
 * 工具类用于处理常用的对象动作。
 */
public class ObjectUtils
{
	/**
	 * 判断两个对象是否相等。两个空对象被认为是相等的。
	 * 
	 * @param obj1  第一个对象
	 * @param obj2  第二个对象
	 * @return 如果两个对象相等则返回true，否则返回false
	 */
	public static boolean isEqual(Object obj1, Object obj2)
	{
		// Null equals only null; otherwise the result is whatever obj1.equals(obj2) decides.
		if(obj1 == null)
			return obj2 == null;
		
		return obj1.equals(obj2);
	}
}
