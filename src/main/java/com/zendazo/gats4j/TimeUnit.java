/*
 * Lays a six-field time stamp over a bit buffer and converts it to and from Java time values.
 * formatUnit must run first, because it creates the fields that the getters read and that
 * setUTCTime writes. The year field counts from 1990.
 */
package com.zendazo.gats4j;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUnit {
	
//	timeUnit ::= 
//	                       SEQUENCE 
//	             {
//	                 year             INTEGER (3..63),
//	                 month            INTEGER (1..12),
//	                 day              INTEGER (1..31),
//	                 hour             INTEGER (0..23),
//	                 minute           INTEGER (0..59),
//	                 second           INTEGER (0..59)
//	             }	
	
	public BitValue year, month, day, hour, minute, second;
		
	/**
	 * Field widths 6+4+5+5+6+6 total 32 bits, so the returned offset is offset + 32.
	 */
	public int formatUnit(ArrayList<Short> data, int offset) {
		
		int bit = offset;
		year = new BitValue(data,bit,6);
		bit = year.getLastBit();
		month = new BitValue(data,bit,4);	
		bit = month.getLastBit();
		day = new BitValue(data,bit,5);
		bit = day.getLastBit();
		hour = new BitValue(data,bit,5);
		bit = hour.getLastBit();
		minute = new BitValue(data,bit,6);
		bit = minute.getLastBit();
		second = new BitValue(data,bit,6);	
		bit = second.getLastBit();
		
		return bit;
	}

	public long getUtcMillis() {
		// unit year has bases 1990,so add 1990
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));    		
		// The 1-based month field becomes Calendar's 0-based month.
		calendar.set(
				(int) this.year.getValue() + 1990,
				(int) this.month.getValue() - 1 ,
				(int) this.day.getValue(), 
				(int) this.hour.getValue(), 
				(int) this.minute.getValue(), 
				(int) this.second.getValue());
		return calendar.getTimeInMillis();
	}

	public Date getUtc() {
		// unit year has bases 1990,so add 1990
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));    		
		calendar.set(
				(int) this.year.getValue() + 1990,
				(int) this.month.getValue() - 1 ,
				(int) this.day.getValue(), 
				(int) this.hour.getValue(), 
				(int) this.minute.getValue(), 
				(int) this.second.getValue());
		return calendar.getTime();
	}	
	
	public Date getLocalTime() {
		// unit year has bases 1990,so add 1990
		Calendar calendar = new GregorianCalendar();    		
		calendar.set(
				(int) this.year.getValue() + 1990,
				(int) this.month.getValue() - 1 ,
				(int) this.day.getValue(), 
				(int) this.hour.getValue(), 
				(int) this.minute.getValue(), 
				(int) this.second.getValue());
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("CET"));
		
		// The instant is printed as CET wall-clock text, and that text is parsed back as UTC,
		// which shifts the result by the CET offset. If parsing fails, the unshifted date is
		// returned.
		String date = sdf.format(calendar.getTime());
		Date d = calendar.getTime();
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));	
		try {
			d = sdf.parse(date);
		} catch (ParseException e) {
		}
		
		return d;
	}	
	
	public void setUTCTime(long millis) {
		// unit year has bases 1990,so add 1990
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));  
		// Inverse of getUtcMillis: the year is stored minus 1990 and the month plus 1, and any
		// milliseconds are dropped.
		calendar.setTimeInMillis(millis);
			
		this.year.setValue( calendar.get(Calendar.YEAR) - 1990 );
		this.month.setValue( calendar.get(Calendar.MONTH) + 1 );
		this.day.setValue( calendar.get(Calendar.DATE) );
		this.hour.setValue( calendar.get(Calendar.HOUR_OF_DAY) );
		this.minute.setValue( calendar.get(Calendar.MINUTE) );
		this.second.setValue( calendar.get(Calendar.SECOND) );
	}
			
	
}
