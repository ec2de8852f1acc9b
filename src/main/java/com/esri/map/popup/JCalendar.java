/*
 * Swing date picker: a year text field and a month combo box, each with previous and next buttons,
 * sit above a seven-column table backed by CalendarTableModel. Every navigation path changes the
 * held Calendar in place and then calls update. update copies year and month back into the
 * controls, rebuilds the table model and notifies action listeners. The updating and initialized
 * flags stop the control listeners from reacting to these programmatic changes and to setup. A
 * cell click records its row and column, and getCalendar combines them with the shown year and
 * month.
 */
package com.esri.map.popup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class JCalendar extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Held by reference, not copied: stepping and field edits change the Calendar object the
	 * caller passed in.
	 */
	private Calendar		 	calendar;
	/**
	 * Maps long month display names to Calendar.MONTH values and back. Filled by initMonth and
	 * used to keep the combo box in step.
	 */
	private Map<String,Integer>	monthIndexByName;
	private HashMap<Integer,String>	monthNameByIndex;
	private JTextField			yearField;
	private JComboBox 			monthBox;
	private JTable				table;

	private final Action previousYearAction = new PreviousYearAction();
	private final Action nextYearAction = new NextYearAction();
	private final Action previousMonthAction = new PreviousMonthAction();
	private final Action nextMonthAction = new NextMonthAction();

	private ArrayList<String> dayNames;

	/**
	 * False until initGui finishes. Until then, listener events raised while building the controls
	 * are ignored and update does nothing.
	 */
	private boolean					initialized;

	private EventListenerList	 	listeners = new EventListenerList();
	/**
	 * Created on the first notification and reused for every later one.
	 */
	private ActionEvent				event;

	/**
	 * True while update changes the controls itself, so their listeners neither call update again
	 * nor fire extra notifications.
	 */
	private boolean					updating;
	/**
	 * Year and month shown by the controls; getCalendar reads them.
	 */
	private int						year;
	private int						month;

	private class DayCellRenderer extends JLabel implements TableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public DayCellRenderer()
		{
			setHorizontalAlignment(JLabel.CENTER);
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
			// One label instance paints every cell, so text, border and background are reset on
			// each call.
			CalendarTableModel.Day day = (CalendarTableModel.Day)value;

			setText(day.toString());

			// Padding days of adjacent months are drawn disabled.
			setEnabled(!day.isInOtherMonth());

			if (day.isToday())
				setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			else
				setBorder(null);

			setBackground(table.getBackground());

			if (isSelected)
				setBackground(table.getSelectionBackground());

			return this;
		}
	}

	private class HeaderRenderer extends JLabel implements TableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public HeaderRenderer()
		{
			setHorizontalAlignment(JLabel.CENTER);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
			setBackground(table.getBackground());

			setText(value.toString());

			return this;
		}
	}

	/**
	 * Last cell the user selected. Row and column are tracked separately because their selection
	 * events arrive separately.
	 */
	protected int _selectedRow;
	protected int _selectedColumn;


	/**
	 * Demo that shows the picker in a dialog and prints the chosen date on each change.
	 */
	public static void main(String[] args)
	{
		try
		{
			final JDialog dialog = new JDialog();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setBounds(50, 50, 450, 300);

			final JCalendar calendar = new JCalendar(new GregorianCalendar(getDefaultLocale()));
			calendar.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					System.out.println(calendar.getCalendar().getTime().toString());
				}
			});

			dialog.getContentPane().add(calendar);
			dialog.setVisible(true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public JCalendar(Calendar cal)
	{
		calendar = cal;

		initGui();
	}

	/**
	 * Returns a copy. Year comes from the field, moved by one for a padding cell across a year
	 * boundary, and month from the selected Day, so a padding cell gives its own month. Without a
	 * cell only year and month are set.
	 */
	public Calendar getCalendar()
	{
		Calendar c = (Calendar)calendar.clone();

		// The bound check covers a remembered row that is past the end after moving to a month
		// with fewer rows. A -1 row or column gets null from the model. Either case takes the else
		// branch.
		CalendarTableModel.Day day = _selectedRow < table.getRowCount() ? (CalendarTableModel.Day)table.getModel().getValueAt(_selectedRow, _selectedColumn) : null;

		if (day != null)
		{
			int dayYear = year;

			// Example: while viewing January 2024, a December padding cell in the first row
			// belongs to 2023.
			if (month == Calendar.JANUARY && day.getMonth() == Calendar.DECEMBER)
				--dayYear;
			else if (month == Calendar.DECEMBER && day.getMonth() == Calendar.JANUARY)
				++dayYear;

			// Time-of-day fields stay as they are in the clone.
			c.set(dayYear, day.getMonth(), day.getDate());
		}
		else
		{
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
		}

		return c;
	}

	public void setCalendar(Calendar calendar)
	{
		this.calendar = calendar;

		update();
	}

	/**
	 * Passes the color to the direct children as well (the year, month and table panels) so the
	 * bands match.
	 */
	public void setBackground(Color bg)
	{
		super.setBackground(bg);

		Component[] components = getComponents();

		for (Component c : components)
			c.setBackground(bg);
	}

	/**
	 * Calendar.add clamps the day: stepping a year from February 29 lands on February 28.
	 */
	public void stepYear(boolean inc)
	{
		calendar.add(Calendar.YEAR, inc ? 1 : -1);

		update();
	}

	/**
	 * Month steps cross year boundaries and clamp the day: one month after January 31 is the last
	 * day of February.
	 */
	public void stepMonth(boolean inc)
	{
		calendar.add(Calendar.MONTH, inc ? 1 : -1);

		update();
	}

	public void addActionListener(ActionListener l)
	{
		listeners.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l)
	{
		listeners.remove(ActionListener.class, l);
	}

	protected void initGui()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		JPanel yearPanel = new JPanel();
		add(yearPanel);

		JButton prevYearButton = new JButton("<");
		prevYearButton.setAction(previousYearAction);

		prevYearButton.setMargin(new Insets(2, 2, 2, 2));

		yearPanel.add(prevYearButton);

		yearField = new JTextField();

		// Only four-character input is accepted. Other lengths and non-numeric text leave the year
		// unchanged.
		yearField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (initialized && !updating)
				{
					String strYear = yearField.getText();

					if (strYear.length() == 4)
					{
						try
						{
							year = Integer.parseInt(strYear);
						}
						catch (NumberFormatException ex)
						{
							return;
						}
						// Only YEAR changes here; update then refreshes the month controls and the
						// table.
						calendar.set(Calendar.YEAR, year);

						update();
					}
				}
			}
		});

		yearPanel.add(yearField);
		yearField.setColumns(4);

		initYear();

		JButton nextYearButton = new JButton(">");
		nextYearButton.setAction(nextYearAction);

		yearPanel.add(nextYearButton);
		nextYearButton.setMargin(new Insets(2, 2, 2, 2));

		JPanel monthPanel = new JPanel();
		add(monthPanel);

		JButton prevMonthButton = new JButton("<");
		prevMonthButton.setAction(previousMonthAction);

		monthPanel.add(prevMonthButton);
		prevMonthButton.setMargin(new Insets(2, 2, 2, 2));

		monthBox = new JComboBox();

		monthBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (initialized && !updating)
				{
					// The selected display name is mapped back to its Calendar.MONTH value.
					calendar.set(Calendar.MONTH, monthIndexByName.get(monthBox.getSelectedItem().toString()));
					update();
				}
			}
		});

		monthPanel.add(monthBox);

		// initMonth selects the current month in the combo, which fires its listener. initialized
		// is still false, so that event is ignored.
		initMonth();

		JButton nextMonthButton = new JButton(">");
		nextMonthButton.setAction(nextMonthAction);
		nextMonthButton.setMargin(new Insets(2, 2, 2, 2));

		monthPanel.add(nextMonthButton);

		initDaysTable();

		// Set last so that nothing above triggers update or notifications.
		initialized = true;
	}

	protected void initDaysTable()
	{
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout(0, 0));

		add(p);

		table = new JTable();
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setShowVerticalLines(false);
		table.setShowHorizontalLines(false);
		table.setShowGrid(false);

		// Row and column selection use separate models. Each change stores its own index and
		// notifies listeners, so one cell click may notify twice.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				if (initialized && !updating && !e.getValueIsAdjusting())
				{
					_selectedRow = table.getSelectedRow();

					fireCalendarChanged();
				}
			}
		});

		table.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				if (initialized && !updating && !e.getValueIsAdjusting())
				{
					_selectedColumn = table.getSelectedColumn();

					fireCalendarChanged();
				}
			}
		});

		// Creates the model, so it must run before the renderer loop that walks the columns.
		initDaysOfWeek();

		table.setCellSelectionEnabled(true);
		table.getTableHeader().setDefaultRenderer(new HeaderRenderer());

		TableColumnModel colModel = table.getColumnModel();
		DayCellRenderer cellRenderer = new DayCellRenderer();

		for (int i = 0; i < table.getColumnCount(); ++i)
			colModel.getColumn(i).setCellRenderer(cellRenderer);

		table.setDefaultRenderer(Integer.class, cellRenderer);

		p.add(table.getTableHeader(), BorderLayout.NORTH);
		p.add(table, BorderLayout.CENTER);

		// Seeds the remembered cell with today's cell so getCalendar has a day before any click.
		// The break ends only the inner loop; with a single today cell the result is the same.
		for (int row = 0; row < table.getRowCount(); ++row)
			for (int col = 0; col < table.getColumnCount(); ++col)
				if (((CalendarTableModel.Day)table.getValueAt(row, col)).isToday())
				{
					_selectedColumn = col;
					_selectedRow = row;
					break;
				}
	}

	protected void initYear()
	{
		year = calendar.get(Calendar.YEAR);

		yearField.setText(new Integer(year).toString());
	}

	@SuppressWarnings("unchecked")
	protected void initMonth()
	{
		// getDisplayNames maps each long month name to its Calendar.MONTH value for the
		// component's locale.
		monthIndexByName = calendar.getDisplayNames(Calendar.MONTH, Calendar.LONG, getLocale());
		monthNameByIndex = new HashMap<Integer,String>();

		for (Map.Entry<String,Integer> entry : monthIndexByName.entrySet())
			monthNameByIndex.put(entry.getValue(), entry.getKey());

		List<Integer> monthNumbers = Arrays.asList(monthIndexByName.values().toArray(new Integer[] {}));

		// The map's order is not month order, so sorting the values lists the months from January
		// on.
		Collections.sort(monthNumbers);

		for (Integer i : monthNumbers)
			monthBox.addItem(monthNameByIndex.get(i));

		month = calendar.get(Calendar.MONTH);
		monthBox.setSelectedItem(monthNameByIndex.get(month));
	}

	@SuppressWarnings("unchecked")
	protected void initDaysOfWeek()
	{
		// Short weekday names map to Calendar.DAY_OF_WEEK values, and the inverse map gives a name
		// for each value.
		Map<String,Integer> daysOfWeek = calendar.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, getLocale());
		Map<Integer,String> namesByIndex = new HashMap<Integer,String>();

		for (Map.Entry<String,Integer> entry : daysOfWeek.entrySet())
			namesByIndex.put(entry.getValue(), entry.getKey());

		Integer[] dayNumbers = daysOfWeek.values().toArray(new Integer[] {});

		ArrayList<Integer> nums = new ArrayList<Integer>(Arrays.asList(dayNumbers));

		Collections.sort(nums);

		// SUNDAY is the lowest value, so sorted order starts on Sunday; the days before the
		// calendar's first day of the week move to the end, as the model's rows start on it.
		while (nums.get(0) != calendar.getFirstDayOfWeek())
		{
			nums.add(nums.remove(0));
		}

		// Example with Monday first: values 1 to 7 rotate to 2,3,4,5,6,7,1, giving names from
		// Monday to Sunday. That matches the model's column order.
		dayNames = new ArrayList<String>();

		for (Integer i : nums)
			dayNames.add(namesByIndex.get(i));

		table.setModel(new CalendarTableModel(calendar, dayNames));
	}

	protected void update()
	{
		if (initialized)
		{
			// Raised before the combo and table change. setSelectedItem and the model rebuild
			// raise events that the listeners would otherwise turn into extra updates.
			updating = true;

			year = calendar.get(Calendar.YEAR);
			yearField.setText(new Integer(year).toString());

			month = calendar.get(Calendar.MONTH);
			monthBox.setSelectedItem(monthNameByIndex.get(month));

			((CalendarTableModel)table.getModel()).setCalendar(calendar);

			// One notification for the whole change.
			fireCalendarChanged();

			updating = false;
		}
	}

	protected void fireCalendarChanged()
	{
		// The array holds class-and-listener pairs. Walking from the end calls the most recently
		// added ActionListener first.
		Object[] _listeners = listeners.getListenerList();

		for (int i = _listeners.length-2; i>=0; i-=2)
			if (_listeners[i] == ActionListener.class)
			{
				if (event == null)
					event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");

				((ActionListener)_listeners[i+1]).actionPerformed(event);
			}
	}

	/**
	 * The four actions give the buttons their labels and tooltips, and each steps by one year or
	 * one month.
	 */
	private class PreviousYearAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public PreviousYearAction()
		{
			putValue(Action.NAME, "<");
			putValue(Action.SHORT_DESCRIPTION, "Move to the previous year");
		}

		public void actionPerformed(ActionEvent e)
		{
			stepYear(false);
		}
	}

	private class NextYearAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public NextYearAction()
		{
			putValue(Action.NAME, ">");
			putValue(Action.SHORT_DESCRIPTION, "Move to the next year");
		}

		public void actionPerformed(ActionEvent e)
		{
			stepYear(true);
		}
	}

	private class PreviousMonthAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public PreviousMonthAction()
		{
			putValue(Action.NAME, "<");
			putValue(Action.SHORT_DESCRIPTION, "Move to previous month");
		}

		public void actionPerformed(ActionEvent e)
		{
			stepMonth(false);
		}
	}

	private class NextMonthAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public NextMonthAction()
		{
			putValue(Action.NAME, ">");
			putValue(Action.SHORT_DESCRIPTION, "Move to next month");
		}

		public void actionPerformed(ActionEvent e)
		{
			stepMonth(true);
		}
	}
}
