/*
 * Describes a join of two table sources on a pair of key fields and writes it as the service's
 * JSON object. Each table source serializes itself and its text is spliced in raw, so the output
 * nests their objects. The join type is sent as its service string.
 */
package com.esri.core.internal.value;

import java.io.IOException;
import java.io.StringWriter;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonGenerator;

public class JoinTableDataSource extends DataSource {

	private LayerSource leftTableSource;
	private LayerSource rightTableSource;
	private String leftTableKey;
	private String rightTableKey;
	private JoinType joinType;
	
	/**
	 * Each constant carries the string the service expects for that kind of join.
	 */
	public static enum JoinType {
		LeftOuter("esriLeftOuterJoin"),
		LeftInner("esriLeftInnerJoin");
		
		private String serviceValue;
		
		private JoinType(String serviceValue) {
			this.serviceValue = serviceValue;			
		}
		
		public String getServiceValue() {
			return serviceValue;
		}
	}

	public JoinTableDataSource() {
		super();
		// Sets the type tag that toJson writes as the first field.
		setType(DataSourceType.joinTable);
	}

	public LayerSource getLeftTableSource() {
		return leftTableSource;
	}

	public void setLeftTableSource(LayerSource leftTableSource) {
		this.leftTableSource = leftTableSource;
	}

	public LayerSource getRightTableSource() {
		return rightTableSource;
	}

	public void setRightTableSource(LayerSource rightTableSource) {
		this.rightTableSource = rightTableSource;
	}

	public String getLeftTableKey() {
		return leftTableKey;
	}

	public void setLeftTableKey(String leftTableKey) {
		this.leftTableKey = leftTableKey;
	}

	public String getRightTableKey() {
		return rightTableKey;
	}

	public void setRightTableKey(String rightTableKey) {
		this.rightTableKey = rightTableKey;
	}

	public JoinType getJoinType() {
		return joinType;
	}

	public void setJoinType(JoinType joinType) {
		this.joinType = joinType;
	}

	@Override
	public String toJson() throws IOException {
		StringWriter sw = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(sw);
		jgen.writeStartObject();
		jgen.writeFieldName("type");
		jgen.writeString(getType().toString());
		jgen.writeFieldName("leftTableSource");
		// writeRawValue inserts the source's JSON text without quoting it, so the text appears as
		// a nested object.
		jgen.writeRawValue(leftTableSource.toJson());
		jgen.writeFieldName("rightTableSource");
		jgen.writeRawValue(rightTableSource.toJson());
		jgen.writeStringField("leftTableKey", leftTableKey);
		jgen.writeStringField("rightTableKey", rightTableKey);
		jgen.writeStringField("joinType", joinType.getServiceValue());
		jgen.writeEndObject();
		// Closing the generator flushes its buffered output into the StringWriter, so the writer's
		// text is read only after this.
		jgen.close();
		return sw.toString();
	}

}
