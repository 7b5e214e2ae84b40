/*
 * Static helpers that read the device's current local time through Calendar and turn dates into
 * weekday numbers, packed integer dates and time-of-day buckets used for reminder and booking
 * checks. Date strings are split on a separator and passed to Calendar.set with the month reduced
 * by one. Years below 1000 are treated as offset years and have 1911 added before comparison. Most
 * weekday results are remapped so Monday is 1 and Sunday is 7.
 */
package com.dradetor.mobile.library.common;

import com.dradetor.mobile.library.data.CommandPool;

import java.util.Calendar;
import java.util.TimeZone;

public class AboutTimeClass
{
	public static int getNowWeekDay()
	{
		// Calendar reports Sunday as 1 and Saturday as 7, so subtracting 1 makes Sunday 0 and
		// Monday 1. The next line then moves Sunday to 7.
		int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1;
		weekday = (weekday != 0)? weekday: 7;
		return weekday;
	}
	
	public static int getTodayDay()
	{
		int day;
		Calendar today = Calendar.getInstance();
		/*
			Calendar.SUNDAY = 1
			Calendar.MONDAY = 2
			Calendar.TUESDAY = 3
			Calendar.WEDNESDAY = 4
		 	Calendar.THURSDAY = 5
			Calendar.FRIDAY = 6
			Calendar.SATURDAY = 7
		 */
		int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
		// Packs the date as YYYYMMDD. MONTH is zero-based, so +1 is needed: month index 0 and day
		// 5 give a value ending in 0105.
		day = today.get(Calendar.YEAR)*10000 +(today.get(Calendar.MONTH)+1)*100 + today.get(Calendar.DAY_OF_MONTH);
		return day;
	}
	
	
	public static int getMGTodayDay()
	{
		int day;
		Calendar today = Calendar.getInstance();
		/*
			Calendar.SUNDAY = 1
			Calendar.MONDAY = 2
			Calendar.TUESDAY = 3
			Calendar.WEDNESDAY = 4
		 	Calendar.THURSDAY = 5
			Calendar.FRIDAY = 6
			Calendar.SATURDAY = 7
		 */
		int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
		// Same packing, but 1911 is subtracted from the year first, so a three-digit year yields a
		// seven-digit value.
		day = (today.get(Calendar.YEAR)-1911)*10000 +(today.get(Calendar.MONTH)+1)*100 + today.get(Calendar.DAY_OF_MONTH);
		return day;
	}
	
	/**
	 * Expects "year,month,day" with a four-digit year and a 1-based month, and returns Monday=1
	 * through Sunday=7. Missing parts throw ArrayIndexOutOfBoundsException, and non-numeric parts
	 * throw NumberFormatException.
	 */
	public static int getWeekOfDay(String date)
	{
		String [] seps = date.split(",");
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(seps[0]),Integer.parseInt(seps[1])-1,Integer.parseInt(seps[2]));
		// 1 = 星期日, 2 = 星期一, 3 =, 7 = 星期六
		int day = c.get(Calendar.DAY_OF_WEEK)-1;
		day = (day != 0)? day: 7;
		return day;
	}
	/**
	 * Uses the raw DAY_OF_WEEK value (Sunday=1 through Saturday=7) as the index into
	 * CommandPool.weekday, so that array needs entries at 1 to 7. Month and day are printed
	 * exactly as given, without padding.
	 */
	public static String getDateAndWeekOfDay(String date)
	{
		String [] seps = date.split("/");
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(seps[0]),Integer.parseInt(seps[1])-1,Integer.parseInt(seps[2]));
		// 1 = 星期日, 2 = 星期一, 3 =, 7 = 星期六
		int day = c.get(Calendar.DAY_OF_WEEK);
		return String.format("%s年%s月%s日 %s",seps[0],seps[1],seps[2],CommandPool.weekday[day]);
	}
	
	public static int getRepublicEraWeekOfDay(String date)
	{
		String [] seps = date.split("/");
		Calendar c = Calendar.getInstance();
		// The input year is an offset year, so 1911 is added before it is set.
		c.set(Integer.parseInt(seps[0])+1911,Integer.parseInt(seps[1])-1,Integer.parseInt(seps[2]));
		// 1 = 星期日, 2 = 星期一, 3 =, 7 = 星期六
		int day = c.get(Calendar.DAY_OF_WEEK)-1;
		day = (day != 0)? day: 7;
		return day;
	}
	
	public static int getNowHour()
	{
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.HOUR_OF_DAY);
	}
	
	/**
	 * Returns 1 from 06:00 to before 14:00, 2 from 14:00 to before 18:30, and 3 otherwise,
	 * including before 06:00. For example, 18:30 gives hhmm 1830, which fails < 1830, so the
	 * result is 3. The argument is not read.
	 */
	public static int getNowHour(int timest)
	{
		Calendar c = Calendar.getInstance();
		int [] timeLimit = {600,1400,1830};
		
		// Encodes the time as hour*100+minute, so 9:05 becomes 905, which keeps the comparisons
		// against the limits ordered.
		int hhmm = c.get(Calendar.HOUR_OF_DAY)*100+c.get(Calendar.MINUTE);
		int timeSection = 3;
		if(hhmm >= timeLimit[0] && hhmm < timeLimit[1])
			timeSection = 1;
		if(hhmm >= timeLimit[1] && hhmm < timeLimit[2])
			timeSection = 2;
		return timeSection;
	}
	
	/**
	 * 當天日期判斷限制
	 * 
	 * @param yyyy
	 * @param mm
	 * @param dd
	 * @return -1: 非當天，0: 06:00~12:00，1: 12:00~17:00，3: 22:00 之後，其餘時間為 2
	 */
	public static int getRemindNowDayTime(int yyyy, int mm, int dd)
	{
		int timeSection = -1;
		Calendar c = Calendar.getInstance();
		if(isToday(yyyy, mm, dd))
		{
			int [] timeLimit = {600,1200,1700,2200};
			
			int hhmm = c.get(Calendar.HOUR_OF_DAY)*100+c.get(Calendar.MINUTE);
			timeSection = 2;
			if(hhmm >= timeLimit[0] && hhmm < timeLimit[1])
				timeSection = 0;
			if(hhmm >= timeLimit[1] && hhmm < timeLimit[2])
				timeSection = 1;
			// The comparison is strict, so exactly 22:00 (2200) still returns 2.
			if(hhmm > timeLimit[3])
				timeSection = 3;
		}
		return timeSection;
	}
	
	
	/**
	 * Converts "yyy/m/d" with an offset year to a four-digit-year string. The local weekday table
	 * is indexed Monday=1 through Sunday=7 to match getWeekOfDay.
	 */
	public static String republicEraToDC(String date)
	{
		String [] weekday = {"","星期一","星期二","星期三","星期四","星期五","星期六","星期日"};
		String str;
		String [] seps = date.split("/");
		str = String.format("%d年%s月%s日",Integer.parseInt(seps[0])+1911,seps[1],seps[2]);
		str += " " + weekday[getWeekOfDay(((Integer.parseInt(seps[0])+1911))+","+seps[1]+","+seps[2])];
		return str;
	}
	
	public static boolean isSingleWeek()
	{
		TimeZone tz = TimeZone.getDefault();
		Calendar c = Calendar.getInstance(tz);
		// WEEK_OF_MONTH depends on the default locale's first day of week and minimal days, so the
		// odd/even result can differ by locale.
		if(c.get(Calendar.WEEK_OF_MONTH)%2 != 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Same test as the static version, but for a caller-supplied Calendar. It is an instance
	 * method, so it needs an AboutTimeClass object.
	 */
	public boolean isSingleWeek(Calendar c)
	{
		if(c.get(Calendar.WEEK_OF_MONTH)%2 != 0)
			return true;
		else
			return false;
	}
	
	public static boolean isSingleWeek(String date)
	{
		String [] seps = date.split("/");
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(seps[0]),Integer.parseInt(seps[1])-1,Integer.parseInt(seps[2]));
		
		if(c.get(Calendar.WEEK_OF_MONTH)%2 != 0)
			return true;
		else
			return false;
	}
	
	public static boolean isSingleWeek(String date,String spr)
	{
		// spr is passed to String.split, which treats it as a regular expression, so a separator
		// such as "." must be escaped.
		String [] seps = date.split(spr);
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(seps[0]),Integer.parseInt(seps[1])-1,Integer.parseInt(seps[2]));
		
		if(c.get(Calendar.WEEK_OF_MONTH)%2 != 0)
			return true;
		else
			return false;
	}
	
	/**
	 * mm is 1-based and is compared against the zero-based MONTH after subtracting 1.
	 */
	public static boolean isToday(int yyyy,int mm,int dd)
	{
		boolean flag = true;
		if(yyyy < 1000)
			yyyy += 1911;
		Calendar today = Calendar.getInstance();
		if(today.get(Calendar.YEAR) != yyyy || today.get(Calendar.MONTH) != mm -1 || today.get(Calendar.DAY_OF_MONTH) != dd)
			flag = false;
		return flag;
	}
	
	/**
	 * reg selects the cutoff: 0 is 11:00, 1 is 16:00, 2 is 20:00. Only the current day is checked,
	 * so past and future dates return true. At exactly 11:00 with reg 0, hhmm 1100 is not > 1100,
	 * so booking is still allowed, while 11:01 is refused.
	 */
	public static boolean canBooking(int yyyy, int mm, int dd,int reg)
	{
		boolean flag = true;
		int timeBound[] = {1100,1600,2000};
		if(yyyy < 1000)
			yyyy += 1911;
		Calendar today = Calendar.getInstance();
		if(today.get(Calendar.YEAR) == yyyy && today.get(Calendar.MONTH) == mm -1 && today.get(Calendar.DAY_OF_MONTH) == dd)
		{
			int hhmm = today.get(Calendar.HOUR_OF_DAY)*100 + today.get(Calendar.MINUTE);
			if(hhmm > timeBound[reg])
				flag = false;
		}
		return flag;
	}
}
