/*
 * Describes a data source defined by a query against a workspace and writes it as the service's
 * JSON object. The geometry type is translated to the service's name, and the spatial reference is
 * reduced to its wkid.
 */
package com.esri.core.internal.value;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.io.IOException;
import java.io.StringWriter;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonGenerator;

public class QueryTableDataSource extends DataSource {

	private String workspaceId;
	private String query;
	private String oidFields;
	private Geometry.Type geometryType;
	private SpatialReference spatialRef;
	
	
	public QueryTableDataSource() {
		super();
		setType(DataSourceType.queryTable);
	}

	public String getWorkspaceId() {
		return workspaceId;
	}

	public void setWorkspaceId(String id) {
		this.workspaceId = id;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getOidFields() {
		return oidFields;
	}

	public void setOidFields(String oidFields) {
		this.oidFields = oidFields;
	}

	public Geometry.Type getGeometryType() {
		return geometryType;
	}

	public void setGeometryType(Geometry.Type geometryType) {
		this.geometryType = geometryType;
	}
	
	public SpatialReference getSpatialRef() {
		return spatialRef;
	}

	public void setSpatialRef(SpatialReference spatialRef) {
		this.spatialRef = spatialRef;
	}
	
	@Override
	public String toJson() throws IOException {
		StringWriter sw = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(sw);
		jgen.writeStartObject();
		jgen.writeFieldName("type");
		jgen.writeString(getType().toString());
		// The strings are written as they were set. The geometry type and the spatial reference
		// are dereferenced, so both must be set before this is called.
		jgen.writeStringField("workspaceId", getWorkspaceId());
		jgen.writeStringField("query", query);
		jgen.writeStringField("oidFields", oidFields);
		jgen.writeStringField("geometryType", toServiceGeometryType(geometryType));
				
		jgen.writeFieldName("spatialReference");
		jgen.writeStartObject();
		// Only the numeric id of the spatial reference is sent, nested in its own object.
		jgen.writeNumberField("wkid", spatialRef.getID());
		jgen.writeEndObject();
		
		jgen.writeEndObject();
		jgen.close();
		return sw.toString();
	}
	
	/**
	 * Maps the four listed geometry types to service names. Example: POLYGON gives
	 * esriGeometryPolygon, while any other type leaves s as the empty string.
	 */
	private String toServiceGeometryType(Geometry.Type type) {
		
		String s = "";
		
		switch(geometryType) {
			
		case POINT:
			s = "esriGeometryPoint";
			break;
		case MULTIPOINT:
			s = "esriGeometryMultipoint";
			break;
		case LINE:
			s = "esriGeometryLine";
			break;
		case POLYGON:
			s = "esriGeometryPolygon";
			break;
		default:
			break;
		}
		
		return s;
		
	}
}
