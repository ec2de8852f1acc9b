/*
 * Builds one instance of each of the four operator types when the class loads and keeps them in an
 * EnumMap, so every caller looking up a type gets the same shared operator object.
 */
package com.esri.core.geometry;

import java.util.EnumMap;

/**
 * Hands out the one instance of each operator.
 */
final class OperatorFactory {
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final OperatorFactory instance = new OperatorFactory();

	private final EnumMap<Operator.Type, Operator> operators = new EnumMap<Operator.Type, Operator>(Operator.Type.class);

	private OperatorFactory() {
		operators.put(Operator.Type.IMPORT_MAP_GEOMETRY_FROM_JSON, new OperatorImportFromJson());
		operators.put(Operator.Type.EXPORT_TO_JSON, new OperatorExportToJson());
		operators.put(Operator.Type.IMPORT_FROM_ESRI_SHAPE, new OperatorImportFromESRIShape());
		operators.put(Operator.Type.EXPORT_TO_ESRI_SHAPE, new OperatorExportToESRIShape());
	}

	static OperatorFactory getInstance() {
		return instance;
	}

	Operator getOperator(Operator.Type type) {
		return operators.get(type);
	}
}
