/*
 * A layer source whose content is a data source. Its JSON holds the type tag, followed by the data
 * source's own JSON nested raw.
 */
package com.esri.core.internal.value;

import java.io.IOException;
import java.io.StringWriter;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonGenerator;

public class LayerDataSource extends LayerSource {

	DataSource dataSource;
	
	public LayerDataSource() {
		super();
		// Sets the type tag that toJson writes first.
		setType(LayerType.DATALAYER);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public String toJson() throws IOException {
		StringWriter sw = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(sw);
	
		jgen.writeStartObject();
		jgen.writeFieldName("type");
		jgen.writeString(getType().toString());
		jgen.writeFieldName("dataSource");
		// The data source is dereferenced here, so it must be set before serializing.
		jgen.writeRawValue(getDataSource().toJson());
		jgen.writeEndObject();
		jgen.close();
		return sw.toString();
	}
}
