/*
 * Table model for a popup's attribute table, with one row per shown attribute of a graphic: column
 * 0 holds the field name and column 1 its value. setGraphic fixes the rows, refresh reloads values
 * without changing them, and edits write straight into the attribute map.
 */
package com.esri.map.popup;

import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

class PopupTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private ArrayList<String> fieldNames = new ArrayList<String>();

	private Graphic graphic;

	private Map<String, Object> attributes;

	private boolean editable;

	private JTable table;

	public PopupTableModel(boolean editable, JTable table) {
		this.editable = editable;
		this.table = table;
	}

	/**
	 * Keeps attributes that are visible or have no popup field info; hidden fields get no row. Row
	 * order follows the graphic's key set. A null graphic empties the rows but keeps the old
	 * attribute map.
	 */
	public void setGraphic(Graphic graphic, PopupInfo popupInfo) {
		this.graphic = graphic;
		fieldNames.clear();

		if (this.graphic != null) {
			Set<String> attributeNames = this.graphic.getAttributes().keySet();
			for (String name : attributeNames) {
				PopupFieldInfo fieldInfo = popupInfo.getFieldInfo(name);
				if (fieldInfo != null) {
					if (fieldInfo.isVisible()) {
						fieldNames.add(name);
					}
				} else {
					fieldNames.add(name);
				}
			}
			attributes = this.graphic.getAttributes();
		}

		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		int count = 0;
		if (fieldNames != null) {
			count = fieldNames.size();
		}

		return count;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public Object getValueAt(int row, int column) {
		Object value = null;

		if (row >= 0 && row < fieldNames.size()) {
			String name = fieldNames.get(row);
			if (column == 0) {
				value = name;
			} else if (column == 1) {
				value = attributes.get(name);
			}
		}
		return value;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		if (row >= 0 && row < fieldNames.size() && column == 1) {
			String name = fieldNames.get(row);
			attributes.put(name, value);
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// The model allows editing only in the value column and only when built as editable; the
		// cell editor still decides which clicks start it.
		return columnIndex == 1 && editable;
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * Commits any edit in progress first so its value reaches the attribute map. Then builds a new
	 * graphic from the old geometry, symbol and info template with the edited attributes.
	 */
	public Graphic getGraphic() {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}

		return new Graphic(graphic.getGeometry(), graphic.getSymbol(), attributes, graphic.getInfoTemplate());
	}

	public void refresh() {
		if (graphic != null) {
			attributes = graphic.getAttributes();
			fireTableDataChanged();
		}
	}
}
