package com.zalvidor.rxlogger.main;

import android.content.Context;
import android.os.Handler;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTime extends LogModule
{
	private DateFormat		df	= DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.US);

	public DateTime(Handler msgRepeaterHandler, Context context)
	{
		super(msgRepeaterHandler, context);
		CSVBuilder headerTitles = new CSVBuilder();
		headerTitles.append("Date/Time");
		setHeader(headerTitles.toString());
	}

	@Override
	public String collectData()
	{

		CSVBuilder row = new CSVBuilder();
		Date now = new Date();
		// Newer locale data puts a comma between date and time, which would split the CSV column.
		row.append(df.format(now).replace(",", ""));
		
		return row.toString();
	}

}
