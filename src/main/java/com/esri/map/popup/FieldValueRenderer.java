/*
 * Renders the value column of a popup table by passing each cell to a PopupCellDelegate. The
 * delegate picks a label or an editing widget from the popup info and the editing flag given here.
 */
package com.esri.map.popup;

import com.esri.map.ArcGISPopupInfo;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class FieldValueRenderer extends JPanel implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	PopupCellDelegate delegate = new PopupCellDelegate();

	public FieldValueRenderer(ArcGISPopupInfo popupInfo, boolean editingEnabled) {
		delegate.configure(popupInfo, editingEnabled);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		// The column index is not passed on; the delegate finds the field through column 0 of the
		// same row.
		return delegate.getTableCellComponent(table, value, isSelected, hasFocus, row);
	}
}
