/*
 * Image media content for a popup. It holds the URL of the image to show and a link URL, reports
 * IMAGE as its value type, and compares by both URLs.
 */
package com.esri.core.map.popup;

/**
 * Represents an image.
 */
public class PopupImageMediaValue extends PopupMediaValue {

	/**
	 * The URL to the image to be displayed.
	 * 
	 * @return the sourceURL
	 */
	public String getSourceURL() {
		return sourceURL;
	}

	/**
	 * The URL to the image to be displayed.
	 * 
	 * @param sourceURL
	 *            the sourceURL to set
	 */
	public void setSourceURL(String sourceURL) {
		this.sourceURL = sourceURL;
	}

	/**
	 * @return the linkURL
	 */
	public String getLinkURL() {
		return linkURL;
	}

	/**
	 * @param linkURL
	 *            the linkURL to set
	 */
	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}

	/**
	 * These fields are package-visible so that PopupMediaValue.fromJson can assign them directly
	 * while parsing.
	 */
	String sourceURL;
	String linkURL;

	@Override
	public VALUE_TYPE getType() {
		return VALUE_TYPE.IMAGE;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null URL contributes 0, which matches equals treating two nulls as equal.
		result = prime * result + ((linkURL == null) ? 0 : linkURL.hashCode());
		result = prime * result
				+ ((sourceURL == null) ? 0 : sourceURL.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match; equal linkURL and sourceURL values, with two nulls
		// counting as equal, are then needed for true.
		if (getClass() != obj.getClass())
			return false;
		PopupImageMediaValue other = (PopupImageMediaValue) obj;
		if (linkURL == null) {
			if (other.linkURL != null)
				return false;
		} else if (!linkURL.equals(other.linkURL))
			return false;
		if (sourceURL == null) {
			if (other.sourceURL != null)
				return false;
		} else if (!sourceURL.equals(other.sourceURL))
			return false;
		return true;
	}

}
