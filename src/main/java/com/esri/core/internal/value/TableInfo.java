/*
 * Parses one map service table entry, its integer id and name, from JSON, and compares tables by
 * both values; MapServiceInfo.fromJson calls it for each element of the "tables" array.
 */
package com.esri.core.internal.value;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * <p>
 * TableInfo class provides the table information such as ID and name of a
 * map service table.
 * 
 */

public class TableInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * 0 when the JSON has no id.
	 */
	int id;

	String name;

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Must start on the table's START_OBJECT, else returns null; it stops on the matching
	 * END_OBJECT so the caller's array loop can advance to the next element.
	 */
	public static TableInfo fromJson(JsonParser jsonParser) throws Exception
	{
		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		TableInfo tableInfo = new TableInfo();

		while (jsonParser.nextToken() != JsonToken.END_OBJECT)
		{
			String name = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("id".equals(name))
			{
				tableInfo.id = jsonParser.getIntValue();
			} else if ("name".equals(name))
			{
				tableInfo.name = jsonParser.getText();
			} else
			{
				// Unknown fields, including nested objects or arrays, are skipped whole.
				jsonParser.skipChildren();
				continue;
			}
		}

		return tableInfo;
	}

	@Override
	public String toString()
	{
		return "Tables [id=" + id + ", name=" + name + "]";
	}

	/**
	 * Combines id and name, matching equals, so two tables with the same id but different names
	 * are unequal and usually hash differently.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so subclass instances never equal a TableInfo.
		if (getClass() != obj.getClass())
			return false;
		TableInfo other = (TableInfo) obj;
		if (id != other.id)
			return false;
		if (name == null)
		{
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
