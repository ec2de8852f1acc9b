package com.esri.core.internal.ui;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens links in the system's web browser.
 */
public class UrlLauncher {

	/**
	 * Opens the URL in the default browser; failures are printed.
	 * 
	 * @param url
	 *            the URL to open.
	 */
	public static void open(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
