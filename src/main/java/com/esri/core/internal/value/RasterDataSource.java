/*
 * Describes a raster data source, made of a workspace id and a dataset name, and writes it as a
 * JSON object that starts with a type tag.
 */
package com.esri.core.internal.value;

import java.io.IOException;
import java.io.StringWriter;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonGenerator;

public class RasterDataSource extends DataSource {

	private String workspaceId;
	private String dataSourceName;
	
	public RasterDataSource() {
		super();
		// Sets the type tag that toJson writes first.
		setType(DataSourceType.raster);
	}

	public String getWorkspaceId() {
		return workspaceId;
	}

	public void setWorkspaceId(String id) {
		this.workspaceId = id;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}
	
	@Override
	public String toJson() throws IOException {
		StringWriter sw = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(sw);
		jgen.writeStartObject();
		jgen.writeFieldName("type");
		jgen.writeString(getType().toString());
		jgen.writeFieldName("workspaceId");
		jgen.writeString(getWorkspaceId());
		jgen.writeFieldName("dataSourceName");
		jgen.writeString(getDataSourceName());
		jgen.writeEndObject();
		// Closing the generator flushes its output into the writer before the writer's text is
		// returned.
		jgen.close();
		return sw.toString();
	}
}
