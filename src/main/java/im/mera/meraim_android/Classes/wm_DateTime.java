/*
 * Provides static date helpers for the current local time in the default time zone. is_time_out
 * checks whether a stored timestamp plus a timeout has passed and, if so, stores the current time
 * as the new mark, so each true result starts a new interval. The remaining helpers build Date
 * values for today, tomorrow, this week or next week at a given hour and minute, or test the
 * current hour. The seconds and milliseconds of the current time are never reset in the shown
 * helpers.
 */
package im.mera.meraim_android.Classes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// ----------------------------------------------------------------------------------------------------
public class wm_DateTime {
// ----------------------------------------------------------------------------------------------------
public static boolean is_time_out(String _check_item_main_key, String _check_item_sub_key, long _timeout){
	// check if the item is time out, first load the last time as milliseconds since 1970.1.1
	long last_act = wm_MailStore.shared_store().load_info_long(_check_item_main_key, _check_item_sub_key);

	// _timeout is in seconds and the stored mark is in milliseconds. For example, a mark of
	// 1,000,000 with _timeout 60 expires at 1,060,000.
	long time = 1000 * _timeout + last_act;
	Date date= new Date(time);

	// Formatting and re-parsing both times with this pattern drops the milliseconds, so the
	// comparison below works at whole-second precision.
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
	String expire_in = dateFormat.format(date);

	date= new Date();
	String now = dateFormat.format(date);

	Calendar c1 = Calendar.getInstance();
	Calendar c2 = Calendar.getInstance();
	try {
		c1.setTime(dateFormat.parse(expire_in));
		c2.setTime(dateFormat.parse(now));
	} catch (ParseException e1) {
		e1.printStackTrace();
	}

	// A negative result means the expiry second is strictly earlier than the current second. If
	// both fall in the same second, the result is false.
	int result = c1.compareTo(c2);
	if (result < 0) {
		//save the renew time
		long value = new Date().getTime();
		wm_MailStore.shared_store().save_info(_check_item_main_key, String.valueOf(value), _check_item_sub_key);
		return true;
	} else
		return false;
}

//--------------------------------------------------------------------------------------------------
public static Date get_time_for_hours_later(int _hours_later)
{
	Calendar Cal = Calendar.getInstance();
	Date date = new Date();
	Cal.setTime(date);
	Cal.add(Calendar.HOUR_OF_DAY, _hours_later);
	date = Cal.getTime();
	return date;
}
//--------------------------------------------------------------------------------------------------
public static boolean is_now_before(int _hour, int _allow_ahead_minutes)
{
	boolean ret = false;
	if (_hour <= 0)
		return ret;

	Date date = new Date();
	Calendar calendar = Calendar.getInstance();
	calendar.setTime(date);
	int now_hour = calendar.get(Calendar.HOUR_OF_DAY);
	int now_minute = calendar.get(Calendar.MINUTE);
	// Returns true if the current time is before _hour, stopping _allow_ahead_minutes early. With
	// _hour 9 and 15 minutes: 8:44 gives true, 8:45 gives false, 7:59 gives true and 9:00 gives
	// false. A non-positive _hour always gives false.
	ret = now_hour < _hour && (now_hour != _hour - 1 || now_minute < 60 - _allow_ahead_minutes);

	return ret;
}
//--------------------------------------------------------------------------------------------------
public static int get_today_weekday()
{
	Date date = new Date();
	Calendar calendar = Calendar.getInstance();
	calendar.setTime(date);
	// Calendar numbers the days of the week from Sunday as 1 to Saturday as 7.
	int today_weekday = calendar.get(Calendar.DAY_OF_WEEK);
	return today_weekday;
}
//--------------------------------------------------------------------------------------------------
public static Date get_today_time_with_hour(int _hour, int _minute)
{
	Date date = new Date();
	Calendar calendar = Calendar.getInstance();
	calendar.setTime(date);
	// Only the hour and minute are set, so the result keeps the current seconds and milliseconds.
	calendar.set(Calendar.HOUR_OF_DAY, _hour);
	calendar.set(Calendar.MINUTE, _minute);
	date = calendar.getTime();
	return date;
}
//--------------------------------------------------------------------------------------------------
public static Date get_tomorrow_time_with_hour(int _hour, int _minute)
{
	Date date = get_today_time_with_hour(_hour, _minute);
	Calendar calendar = Calendar.getInstance();
	calendar.setTime(date);
	// Adding a day to DAY_OF_MONTH rolls into the next month or year when needed.
	calendar.add(Calendar.DAY_OF_MONTH, 1);
	date = calendar.getTime();
	return date;
}
//--------------------------------------------------------------------------------------------------
public static Date get_this_week_time_with_weekday(int _weekday, int _hour, int _minute)
{
	Date date = new Date();
	Calendar calendar = Calendar.getInstance();
	calendar.setTime(date);
	int today_weekday = calendar.get(Calendar.DAY_OF_WEEK);
	// The offset can be negative, so the week here runs from Sunday to Saturday. For example, on
	// Wednesday (4), asking for Monday (2) moves back 2 days, and asking for Saturday (7) moves
	// forward 3.
	_weekday -= today_weekday;
	calendar.add(Calendar.DAY_OF_MONTH, _weekday);
	Date that_day = calendar.getTime();

	calendar.setTime(that_day);
	calendar.set(Calendar.HOUR_OF_DAY, _hour);
	calendar.set(Calendar.MINUTE, _minute);
	date = calendar.getTime();
	return date;
}
//--------------------------------------------------------------------------------------------------
public static Date get_next_week_time_with_weekday(int _weekday, int _hour, int _minute)
{
	// The result is the same weekday and time as the this-week result, seven days later.
	Date date = get_this_week_time_with_weekday(_weekday, _hour, _minute);

	Calendar calendar = Calendar.getInstance();
	calendar.setTime(date);
	calendar.add(Calendar.DAY_OF_MONTH, 7);
	date = calendar.getTime();
	return date;
}
//--------------------------------------------------------------------------------------------------
}
