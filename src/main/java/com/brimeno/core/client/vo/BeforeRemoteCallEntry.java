/*
 * Holds a single public cancel flag, which starts as false.
 */
package com.brimeno.core.client.vo;

public class BeforeRemoteCallEntry
{
	public boolean cancel = false;
}
