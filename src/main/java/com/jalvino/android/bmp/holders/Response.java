/*
 * Result code and text holder; defaults are 0 and an empty string.
 */
package com.jalvino.android.bmp.holders;

public class Response
{
	public int code = 0;
	public String text = "";

	@Override
	public String toString()
	{
		return "Response code = " + this.code + " text = " + this.text;
	}
}
