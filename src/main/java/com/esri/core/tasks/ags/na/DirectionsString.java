package com.esri.core.tasks.ags.na;

/**
 * One typed string of a route direction, such as a street name or a length.
 */
public class DirectionsString {
	private final DirectionsStringType type;

	private final String value;

	/**
	 * Creates a directions string.
	 * 
	 * @param type
	 *            the kind of the string.
	 * @param value
	 *            the text.
	 */
	public DirectionsString(DirectionsStringType type, String value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * @return the kind of the string.
	 */
	public DirectionsStringType getType() {
		return type;
	}

	/**
	 * @return the text.
	 */
	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return 31 * (type == null ? 0 : type.hashCode()) + (value == null ? 0 : value.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DirectionsString))
			return false;
		DirectionsString other = (DirectionsString) obj;
		return type == other.type && (value == null ? other.value == null : value.equals(other.value));
	}
}
