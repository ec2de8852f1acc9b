/*
 * Renders the field-name column of a popup table. Each cell's value is looked up as a field name
 * in the popup info: a visible field shows its label, a hidden one shows an empty cell, and an
 * unknown name or null value is shown unchanged.
 */
package com.esri.map.popup;

import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import javax.swing.table.DefaultTableCellRenderer;

class FieldLabelRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private PopupInfo popupInfo;

	public FieldLabelRenderer(PopupInfo popupInfo) {
		this.popupInfo = popupInfo;
	}

	@Override
	protected void setValue(Object value) {
		Object originalValue = value;

		if (popupInfo != null && value != null) {
			PopupFieldInfo fieldInfo = popupInfo.getFieldInfo(value.toString());
			if (fieldInfo != null) {
				if (fieldInfo.isVisible()) {
					String label = fieldInfo.getLabel();
					// A null, empty or all-blank label falls back to the raw field name.
					originalValue = (label == null || label.trim().length() <= 0) ? value : label;
					super.setValue(originalValue);
				} else {
					super.setValue("");
				}
			} else {
				super.setValue(originalValue);
			}
		} else {
			super.setValue(originalValue);
		}
	}
}
