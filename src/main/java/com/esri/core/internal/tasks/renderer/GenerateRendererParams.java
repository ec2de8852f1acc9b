/*
 * Holds a classification definition and an optional where clause and turns them into
 * renderer-generation request parameters, always asking for JSON output. validate reports false
 * when no classification definition is set, while generateRequestParams simply omits it in that
 * case.
 */
package com.esri.core.internal.tasks.renderer;

import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.value.ClassificationDef;

import java.util.LinkedHashMap;
import java.util.Map;

public class GenerateRendererParams extends TaskInput {

	private static final long serialVersionUID = 1L;

	private ClassificationDef classificationDef;

	private String where;

	public GenerateRendererParams(ClassificationDef cd) {
		this.classificationDef = cd;
	}

	public void setClassificationDef(ClassificationDef classificationDef) {
		this.classificationDef = classificationDef;
	}

	public ClassificationDef getClassificationDef() {
		return classificationDef;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getWhere() {
		return where;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");

		if (classificationDef != null) {
			// The definition is sent as its own JSON text.
			params.put("classificationDef", classificationDef.toJson());
		}

		// An empty where string is treated like null and not sent.
		if (where != null && where.length() > 0) {
			params.put("where", where);
		}

		return params;
	}

	@Override
	public boolean validate() {
		if (classificationDef == null) {
			return false;
		}

		return true;
	}
}
