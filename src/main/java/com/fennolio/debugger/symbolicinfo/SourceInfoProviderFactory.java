/*
 * Hands out the source-information provider, the one backed by the symbol adapter library.
 */
package com.fennolio.debugger.symbolicinfo;

public class SourceInfoProviderFactory
{
	public static SourceInfoProviderMS getProvider()
	{
		return SourceInfoProviderMS.getInstance();
	}
}
