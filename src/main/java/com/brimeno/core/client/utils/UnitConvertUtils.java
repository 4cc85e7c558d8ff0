/*
 * Formats a byte count as text, dividing by powers of 1024 and printing two decimals with a G, M
 * or K unit.
 */
package com.brimeno.core.client.utils;

/**
 * 工具类处理单位转换问题，如：大小转字符串。
 */
public class UnitConvertUtils
{
	/**
	 * 将字节的数量大小转成格式化文字
	 * 
	 * @param size 大小
	 * @return 大小的文字描述
	 */
	public static String byteToString(long size)
	{
		// The tests use a strict greater-than, so exactly 1024 prints "1024 B" and 1536 prints
		// "1.50 K".
		if(size > 1024 * 1024 * 1024)
		{
			return String.format("%.2f G", (float)size / (1024 * 1024 * 1024));
		}
		else if(size > 1024 * 1024)
		{
			return String.format("%.2f M", (float)size / (1024 * 1024));
		}
		else if(size > 1024)
		{
			return String.format("%.2f K", (float)size / 1024);
		}
		
		return Long.toString(size) + " B";
	}
}
