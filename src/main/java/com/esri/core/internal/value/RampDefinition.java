/*
 * Defines a color ramp from one color to another, along with the algorithm that fills in between.
 * writeFields writes these as fields into a JSON object that the caller has already opened.
 */
package com.esri.core.internal.value;

import org.codehaus.jackson.JsonGenerator;

import com.esri.core.internal.util.JsonUtils;

public class RampDefinition {
	public RampDefinition(int fromColor, int toColor, Algorithm algorithm) {
		super();
		this.fromColor = fromColor;
		this.toColor = toColor;
		this.algorithm = algorithm;
	}

	/**
	 * Each algorithm carries its service string, which toString also returns.
	 */
	public static enum Algorithm {
		HSV("esriHSVAlgorithm"), CIELab("esriCIELabAlgorithm"), LabLCh(
				"esriLabLChAlgorithm");

		String serviceValue;

		private Algorithm(String serviceValue) {
			this.serviceValue = serviceValue;
		}

		public String getServiceValue() {
			return serviceValue;
		}

		@Override
		public String toString() {
			return serviceValue;
		}

		/**
		 * Matches the service string exactly and returns null when nothing matches.
		 * NormalizationType.fromString differs here, because it falls back to a default.
		 */
		public static Algorithm fromString(String v) {
			Algorithm a = null;

			if (HSV.getServiceValue().equals(v)) {
				a = HSV;
			} else if (CIELab.getServiceValue().equals(v)) {
				a = CIELab;
			} else if (LabLCh.getServiceValue().equals(v)) {
				a = LabLCh;
			}

			return a;
		}
	}

	private int fromColor;
	private int toColor;
	private Algorithm algorithm;

	public int getFromColor() {
		return fromColor;
	}

	public void setFromColor(int fromColor) {
		this.fromColor = fromColor;
	}

	public int getToColor() {
		return toColor;
	}

	public void setToColor(int toColor) {
		this.toColor = toColor;
	}

	public Algorithm getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(Algorithm algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Writes fields only, with no object start or end, so the caller must open and close the
	 * object. The algorithm must be set, because it is dereferenced.
	 */
	protected void writeFields(JsonGenerator jgen) throws Exception {
		JsonUtils.writeColor(jgen, "fromColor", fromColor);
		JsonUtils.writeColor(jgen, "toColor", toColor);
		jgen.writeStringField("algorithm", algorithm.getServiceValue());
	}
}
