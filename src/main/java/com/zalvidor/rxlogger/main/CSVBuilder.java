/*
 * Joins values into one comma-separated line. Each append overload writes a comma before every
 * value except the first and returns this for chaining. Values are not quoted or escaped, so a
 * String that holds a comma spreads over extra columns.
 */
package com.zalvidor.rxlogger.main;

public class CSVBuilder
{
	private final String separator = ",";
	private StringBuilder builder;
	/**
	 * Stays true until the first append. For example, append(1).append(2.5) gives "1,2.5".
	 */
	Boolean empty;
	
	CSVBuilder()
	{
		empty = true;
		builder = new StringBuilder();
	}
	
	public CSVBuilder append(int value)
	{
		if (!empty)
		{
			builder.append(separator);
		}
		else
		{
			empty = false;
		}
		builder.append(value);
		return this;
	}
	public CSVBuilder append(long value)
	{
		if (!empty)
		{
			builder.append(separator);
		}
		else
		{
			empty = false;
		}
		builder.append(value);
		return this;
	}
	public CSVBuilder append(String value)
	{
		
		
		if (!empty)
		{
			builder.append(separator);
		}
		else
		{
			empty = false;
		}
		
		builder.append(value);
		return this;
	}
	public CSVBuilder append(float value)
	{
		if (!empty)
		{
			builder.append(separator);
		}
		else
		{
			empty = false;
		}
		builder.append(value);
		return this;
	}
	public CSVBuilder append(double value)
	{
		
		
		if (!empty)
		{
			builder.append(separator);
		}
		else
		{
			empty = false;
		}
		builder.append(value);
		return this;
	}
	
	@Override
	public String toString()
	{
		return builder.toString();
	};

}
