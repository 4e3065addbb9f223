package com.adwhirl.obj;

// Banner look (background colour).
public class Extra
{
	public int bgRed;
	public int bgGreen;
	public int bgBlue;
}
