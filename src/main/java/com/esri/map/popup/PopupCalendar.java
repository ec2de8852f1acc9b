/*
 * Date field for a popup: a label shows the stored time through a formatting callback, next to a
 * toggle button. The button opens a JCalendar in an undecorated, always-on-top dialog below the
 * label, starting at the stored time. A click while the dialog is open reads the picked date,
 * hides the dialog, stores the time and reports it to the set callback. Losing focus hides the
 * dialog without storing anything. The dialogOpen and justDeactivated flags let the button click
 * that caused the focus loss commit the date instead of reopening the dialog.
 */
package com.esri.map.popup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

class PopupCalendar extends JPanel
{
	private static final long serialVersionUID = 1L;

	private JCalendar			calendar;
	/**
	 * Milliseconds since the epoch; zero until setTime is called.
	 */
	private long				time = 0;
	private JDialog				dialog;
	private DateFormatCallback  formatCallback;
	private DateSetCallback  	setCallback;
	private JLabel				label;
	/**
	 * True from opening until a commit or until the dialog loses focus.
	 */
	private boolean				dialogOpen;
	// Set when the dialog closed by losing focus to a click on the button, so that click does not reopen it
	private boolean				justDeactivated;
	private JToggleButton		calendarButton;

	public static interface DateFormatCallback { public String formatDate(long time); }
	public static interface DateSetCallback { public void dateSet(long time); }

	public PopupCalendar(final DateFormatCallback formatCallback, final DateSetCallback setCallback)
	{
		setBorder(new LineBorder(new Color(0, 0, 0)));
		setBackground(Color.WHITE);

		this.formatCallback = formatCallback;
		this.setCallback = setCallback;

		setLayout(new BorderLayout(0, 0));

		label = new JLabel("");
		add(label);

		calendarButton = new JToggleButton("");

		calendarButton.setMargin(new Insets(0, 0, 0, 0));
		calendarButton.setContentAreaFilled(false);
		calendarButton.setBorderPainted(false);
		calendarButton.setIcon(new ImageIcon(PopupCalendar.class.getResource("/com/esri/map/resources/GenericCalendar16.png")));

		calendarButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// After the dialog loses focus to a click on this button, dialogOpen is already
				// false, but justDeactivated sends that click to the commit branch.
				if (!dialogOpen && !justDeactivated)
				{
					Point anchor = getAnchorPoint();
					Calendar c = Calendar.getInstance();

					c.setTime(new Date(time));

					// The JCalendar is built once and reused. Each open passes it a fresh
					// Calendar, so stepping changes nothing stored until a commit.
					if (calendar == null)
					{
						calendar = new JCalendar(c);
						calendar.setBackground(getBackground());
						calendar.setPreferredSize(new Dimension(200, 200));
						calendar.setBorder(BorderFactory.createLineBorder(SystemColor.windowBorder));
					}
					else
						calendar.setCalendar(c);

					if (dialog == null)
						createDialog();

					dialogOpen = true;

					// The anchor is the label's bottom-left corner in this panel's coordinates,
					// converted to screen coordinates for the dialog.
					SwingUtilities.convertPointToScreen(anchor, PopupCalendar.this);
					dialog.setLocation(anchor);
					dialog.setVisible(true);
				}
				else
				{
					long selectedTime = calendar.getCalendar().getTimeInMillis();

					if (dialog != null)
						dialog.setVisible(false);

					setTime(selectedTime);

					if (setCallback != null)
						setCallback.dateSet(selectedTime);

					dialogOpen = false;

					System.out.println("Updating date");
				}

				// Cleared after each click, so only the click right after the focus loss is
				// treated specially.
				justDeactivated = false;
			}
		});

		add(calendarButton, BorderLayout.EAST);
	}

	public void setTime(long time)
	{
		this.time = time;
		// formatCallback must be set; the label always shows the formatted stored time.
		label.setText(formatCallback.formatDate(this.time));
	}

	public long getTime() { return time; }

	@Override
	public void removeNotify()
	{
		// Disposes the dialog when the panel leaves its hierarchy. The JCalendar is kept and
		// placed in the next dialog that createDialog builds.
		super.removeNotify();
		if (dialog != null)
		{
			dialog.dispose();
			dialog = null;
		}
		dialogOpen = false;
		justDeactivated = false;
	}

	private Point getAnchorPoint()
	{
		return new Point(label.getX(), label.getY() + label.getHeight());
	}

	private void createDialog()
	{
		dialog = new JDialog();

		dialog.setSize(200, 200);
		dialog.setUndecorated(true);
		dialog.getContentPane().add(calendar);
		dialog.setAlwaysOnTop(true);
		dialog.addWindowListener(new WindowAdapter()
		{
			public void windowDeactivated(WindowEvent e)
			{
				super.windowDeactivated(e);

				e.getWindow().setVisible(false);

				dialogOpen = false;
				// True only when the pointer is over the button as the dialog loses focus.
				justDeactivated = calendarButton.getMousePosition() != null;
			}
		});
	}
}
