/*
 * Wraps a single placement string that is compared by value. LabelClass builds one from the
 * labelPlacement text in its JSON.
 */
package com.esri.core.internal.value;

import java.io.Serializable;

public class LabelPlacement implements Serializable 
{

	private static final long serialVersionUID = 1L;
	
    String value;

    
    public LabelPlacement(String value)
    {
        this.value = value;
    }
    
    public String getValue()
    {
        return this.value;
    }
    
    public void setValue(String value)
    {
        this.value = value;
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null value hashes to 0, which stays consistent with equals treating two nulls as
		// equal.
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LabelPlacement other = (LabelPlacement) obj;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}
}
