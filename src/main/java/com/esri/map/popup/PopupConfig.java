package com.esri.map.popup;

import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsDevice.WindowTranslucency;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.Window;

/**
 * Window settings for popup dialogs: a translucency-capable graphics configuration, per-pixel
 * transparency and a window shape, each applied only where the platform supports it.
 */
class PopupConfig {

	private PopupConfig() {
	}

	/**
	 * Gets a graphics configuration of the default screen that can show translucent windows, or the
	 * default configuration when there is none.
	 * 
	 * @return the graphics configuration, or null in a headless environment.
	 */
	public static GraphicsConfiguration getGraphicsConfiguration() {
		if (GraphicsEnvironment.isHeadless())
			return null;
		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		for (GraphicsConfiguration configuration : device.getConfigurations()) {
			if (configuration.isTranslucencyCapable())
				return configuration;
		}
		return device.getDefaultConfiguration();
	}

	/**
	 * Makes the window's background opaque or fully transparent, keeping its color. Nothing
	 * happens where per-pixel translucency is not supported.
	 * 
	 * @param window
	 *            an undecorated window.
	 * @param opaque
	 *            whether the background is painted.
	 */
	public static void setWindowOpaque(Window window, boolean opaque) {
		if (isSupported(window, WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
			Color color = window.getBackground();
			if (color == null)
				color = Color.WHITE;
			window.setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue(), opaque ? 255 : 0));
		}
	}

	/**
	 * Sets the window's shape, in window coordinates. Nothing happens where shaped windows are not
	 * supported.
	 * 
	 * @param window
	 *            an undecorated window.
	 * @param shape
	 *            the shape, or null for the plain rectangle.
	 */
	public static void setWindowShape(Window window, Shape shape) {
		if (isSupported(window, WindowTranslucency.PERPIXEL_TRANSPARENT))
			window.setShape(shape);
	}

	private static boolean isSupported(Window window, WindowTranslucency translucency) {
		GraphicsConfiguration configuration = window.getGraphicsConfiguration();
		GraphicsDevice device = (configuration != null) ? configuration.getDevice()
				: GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		return device.isWindowTranslucencySupported(translucency);
	}
}
