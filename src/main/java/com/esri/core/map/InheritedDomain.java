/*
 * A Domain subclass that carries only the domain name it inherits from Domain and always reports
 * the fixed type name "inherited"; the no-argument constructor leaves the name unset.
 */
package com.esri.core.map;

/**
 * A domain of the "inherited" type.
 */
public class InheritedDomain extends Domain {

	private static final long serialVersionUID = 1L;

	final static String typeName = "inherited";
	
	/**
	 * @param domainName the name of the domain.
	 */
	public InheritedDomain(String domainName) {
		this.domainName = domainName;
	}

	public InheritedDomain() {
		super();
	}

	public String getType() {
		return typeName;
	}
	
	 @Override
	 public String toString() {
	   return "InheritedDomain [domainName=" + domainName + "]";
	 }
}
