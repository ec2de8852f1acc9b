/*
 * Lays out one month as rows of seven Day cells for a JTable. buildMonths starts at the first day
 * of the week on or before the 1st and fills whole weeks, padding them with days of the adjacent
 * months, until the month is complete. It then marks the given Calendar's day as today. Columns
 * follow the Calendar's first day of week, so the column names passed in must be in that same
 * order.
 */
package com.esri.map.popup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class CalendarTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	/**
	 * One cell. month is the zero-based Calendar.MONTH value, and inOtherMonth marks padding days
	 * from the previous or next month.
	 */
	public class Day
	{
		private Integer  date;
		private Integer  month;
		private boolean  inOtherMonth;

		private boolean	 today = false;

		public Day(int date, int month, boolean inOtherMonth)
		{
			this.date = date;
			this.month = month;
			this.inOtherMonth = inOtherMonth;
		}

		public int getDate() { return date; }
		public int getMonth() { return month; }
		public boolean isInOtherMonth() { return inOtherMonth; }

		public boolean isToday() { return today; }
		public void setIsToday(boolean isToday) { today = isToday; }

		public String toString() { return date.toString(); }
	}

	class Week
	{
		/**
		 * Filled in order by addDay. A Week is only added to a Month once all seven slots are set,
		 * and findDay relies on that.
		 */
		private Day[]	days = new Day[7];
		private int	 	size = 0;

		public boolean isFull() { return size == 7; }
		/**
		 * True when the week starts inside the month and ends in the next one, so the month's last
		 * day falls before the last column.
		 */
		public boolean isLastRow() { return isFull() && !days[0].isInOtherMonth() && days[6].isInOtherMonth(); }

		public Day getDay(int index) { return days[index]; }
		public Day findDay(int d)
		{
			Day day = null;

			for (Day i : days)
				if (i.getDate() == d)
				{
					day = i;
					break;
				}

			return day;
		}

		public void addDay(Day d) { if (!isFull()) { days[size++] = d; } }

		public boolean containsDay(int date) { return findDay(date) != null; }
	}

	class Month
	{
		private ArrayList<Week> weeks = new ArrayList<Week>(5);
		private int				daysInMonth;

		public Month(int numDays) { daysInMonth = numDays; }

		/**
		 * Example: a 28-day February that starts on the first day of the week ends its fourth row
		 * on date 28, which matches daysInMonth. When a row ends with next-month days, the
		 * isLastRow test applies instead.
		 */
		public boolean isComplete()
		{
			boolean complete = false;

			if (!weeks.isEmpty())
			{
				Week lastWeek = weeks.get(weeks.size() - 1);
				Day  lastDay = lastWeek.getDay(6);

				complete = lastWeek.isLastRow() || lastDay.getDate() == daysInMonth;
			}

			return complete;
		}

		public int getWeekCount() { return weeks.size(); }
		public Week getWeek(int index) { return weeks.get(index); }
		/**
		 * Weeks offered after the month is complete are dropped.
		 */
		public void addWeek(Week w) { if (!isComplete()) weeks.add(w); }

		// Returns the day with the given date that belongs to this month, skipping padding days of adjacent months
		public Day findDay(int date)
		{
			Day day = null;

			for (Week w : weeks)
				if (w.containsDay(date))
				{
					day = w.findDay(date);

					if (!day.isInOtherMonth())
						break;

					day = null;
				}

			return day;
		}
	}

	private Month	     months;
	private List<String> columnNames;

	public CalendarTableModel(Calendar cal, List<String> dayNames)
	{
		buildMonths(cal);
		columnNames = dayNames;
	}

	public void setCalendar(Calendar cal)
	{
		buildMonths(cal);
		fireTableDataChanged();
	}

	public int getRowCount() { return months.getWeekCount(); }
	public int getColumnCount() { return 7; }
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		Day day = null;

		// A negative index, which JTable reports when nothing is selected, yields null.
		if (rowIndex > -1 && columnIndex > -1)
			day = months.getWeek(rowIndex).getDay(columnIndex);

		return day;
	}

	public String getColumnName(int column) { return columnNames.get(column); }

	private void buildMonths(Calendar cal)
	{
		// Works on a clone so the caller's Calendar is not moved. Example with Sunday first: a
		// 31-day month starting on Saturday gives a first row of six previous-month days and the
		// 1st, then weeks through the 29th, and a sixth row with 30, 31 and five next-month days.
		Calendar c = (Calendar)cal.clone();

		int  month = cal.get(Calendar.MONTH);

		c.set(Calendar.DAY_OF_MONTH, 1);

		int firstDay = c.getFirstDayOfWeek();

		// Steps back one day at a time, at most six times, until it reaches the week's first day.
		for (int curr= c.get(Calendar.DAY_OF_WEEK); curr != firstDay; curr = c.get(Calendar.DAY_OF_WEEK))
			c.add(Calendar.DAY_OF_MONTH, -1);

		months = new Month(cal.getActualMaximum(Calendar.DAY_OF_MONTH));

		Week week = new Week();

		while (!months.isComplete())
		{
			while (!week.isFull())
			{
				int m = c.get(Calendar.MONTH);

				week.addDay(new Day(c.get(Calendar.DAY_OF_MONTH), m, m != month));

				c.add(Calendar.DAY_OF_MONTH, 1);
			}

			months.addWeek(week);
			week = new Week();
		}

		// Only the in-month day with the Calendar's date is marked, never a padding day with the
		// same number.
		Day today = months.findDay(cal.get(Calendar.DAY_OF_MONTH));

		if (today != null)
			today.setIsToday(true);
	}
}
