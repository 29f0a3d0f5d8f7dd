package miky.android.common.entity;

/**
 * A point in time as the receivers report it: month counted from 1, and the time format text
 * (empty unless the system uses 12-hour time).
 */
public class TimeEntity {

	private int mYear;

	private int mMonth;

	private int mDay;

	private int mHour;

	private int mMinute;

	private int mSecond;

	private String mTimeFormat;

	public int getYear() {
		return mYear;
	}

	public void setYear(int year) {
		this.mYear = year;
	}

	public int getMonth() {
		return mMonth;
	}

	public void setMonth(int month) {
		this.mMonth = month;
	}

	public int getDay() {
		return mDay;
	}

	public void setDay(int day) {
		this.mDay = day;
	}

	public int getHour() {
		return mHour;
	}

	public void setHour(int hour) {
		this.mHour = hour;
	}

	public int getMinute() {
		return mMinute;
	}

	public void setMinute(int minute) {
		this.mMinute = minute;
	}

	public int getSecond() {
		return mSecond;
	}

	public void setSecond(int second) {
		this.mSecond = second;
	}

	public String getTimeFormat() {
		return mTimeFormat;
	}

	public void setTimeFormat(String timeFormat) {
		this.mTimeFormat = timeFormat;
	}
}
