package com.esri.core.internal.popup;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Timer;

/**
 * A simple implementation of the MouseListener and MouseMotionListener interface, which can be used to detect that the mouse
 * has been hovering over a component for a certain amount of time. Extend this class and override the onMouseIdle
 * callback method to create custom functionalities.
 * 
 */ 
public class HoverDelayListener implements MouseListener, MouseMotionListener {
	private Timer timer;

	/**
	 * creates a listener with a specific hover delay
	 * 
	 * @param milliseconds
	 *            The delay, in milliseconds, to wait until the {@link #onMouseIdle(Point)} method is called
	 */
	public HoverDelayListener(int milliseconds) {
		// A single-shot timer: any mouse activity restarts it, and it fires onMouseIdle once after
		// the pointer has been still for the whole delay.
		timer = new Timer(milliseconds, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// when timer times out, we need to fire the event
				Point p = MouseInfo.getPointerInfo().getLocation();
				// The timer's action runs on the Swing event thread, so subclasses may touch
				// components here.
				onMouseIdle(p);
			}
		});
		timer.setRepeats(false);
		// The timer starts only on mouseEntered, so nothing fires until the pointer enters the
		// component.
		timer.stop();
	}

	@Override	
	public void mouseClicked(MouseEvent e) {
		timer.restart();
	}

	/**
	 * Dragging does not restart the timer, so an already running countdown can still fire during a
	 * drag.
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		timer.restart();
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		timer.start();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// Leaving the component cancels a pending idle callback.
		timer.stop();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		timer.restart();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		timer.restart();
	}

	/**
	 * This callback is fired when the mouse hasn't moved for the time setup by {@link #setDelay(int)}.
	 *  
	 * @param p
	 *            The mouse position on the screen
	 */
	public void onMouseIdle(Point p) {
	}

	/**
	 * Returns the hover delay in milliseconds
	 * 
	 * @return The delay 
	 */
	public int getDelay() {
		return timer.getInitialDelay();
	}

	/**
	 * Sets the delay in milliseconds for the {@link #onMouseIdle(Point)} event.
	 * 
	 * @param d
	 *            The new delay
	 */
	public void setDelay(int d) {
		// Only the initial delay is changed, which is the one that matters because the timer does
		// not repeat.
		timer.setInitialDelay(d);
	}

}
