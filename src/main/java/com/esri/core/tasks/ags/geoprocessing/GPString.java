package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/** Represents a text value. */
public class GPString extends GPParameter
{
	private static final long serialVersionUID = 1L;
	private String value;

	/** Creates a parameter of this type with the specified name.
	 * @param paramName
	 */
	public GPString(String paramName)
	{
		setParamName(paramName);
		// Type label for this kind of parameter.
		dataType = "GPString";
	}

	/** Creates an instance of the class with an empty parameter name.
	 */
	public GPString()
	{
		this("");
	}

	/** Gets the {@link String} value of this parameter.
	 * @return
	 */
	public String getValue()
	{
		return value;
	}

	/** Sets the {@link String} value of this parameter.
	 * @param value
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Sends the raw text; a value that was never set is returned as null.
	 */
	@Override public String generateValueParams()
	{
		return value;
	}

	/* (non-Javadoc)
	 * @see com.esri.core.tasks.ags.geoprocessing.GPParameter#fromJson(org.codehaus.jackson.JsonParser)
	 */
	@Override
	public void fromJson(JsonParser json) throws Exception
	{
		// Only a JSON string sets the value; any other token leaves the current value unchanged.
		if (json.getCurrentToken() == JsonToken.VALUE_STRING)
		{
			this.value = json.getText();
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Only value is hashed, matching equals; the parameter name plays no part.
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Two instances with different parameter names but the same value compare equal.
		if (getClass() != obj.getClass())
			return false;
		GPString other = (GPString) obj;
		if (value == null)
		{
			if (other.value != null)
				return false;
		}
		else if (!value.equals(other.value))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Returns null when no value has been set.
		return value;
	}
}
