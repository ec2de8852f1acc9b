package com.esri.map.popup;

import com.esri.map.ArcGISPopupInfo;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Adapter over PopupCellDelegate. The delegate receives this editor so its components can commit
 * the edit as soon as a value is chosen.
 */
class FieldValueEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	private PopupCellDelegate delegate = new PopupCellDelegate();

	public FieldValueEditor(ArcGISPopupInfo popupInfo) {
		delegate.configure(popupInfo, true);
		delegate.setEditor(this);
	}

	@Override
	public Object getCellEditorValue() {
		// Returns whatever the delegate last synced from its editing component.
		return delegate.getValue();
	}

	/**
	 * Handle notification that a cell editing has begun.
	 * 
	 * @return edit component
	 */
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// Always passes hasFocus as true for the editing component.
		return delegate.getTableCellComponent(table, value, isSelected, true, row);
	}

	/**
	 * Tell if the cell is to be edited for the given event.
	 */
	@Override
	public boolean isCellEditable(EventObject event) {
		return delegate.shouldStartEditing(event);
	}
}
