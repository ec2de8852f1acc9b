/*
 * Builds the component for one value cell of a popup attribute table, and is shared by a renderer
 * and an editor. For each cell it reads the field name from column 0 of the row and looks up both
 * the field's popup info and its schema field. It then returns either a read-only label with
 * formatted or coded-value text, or an editing widget chosen by field type and domain. Editing
 * widgets write user input into the shared value, which the editor reports through getValue. The
 * date picker, combo box, spinner and Ctrl+Enter in the text area commit it through the editor
 * given to setEditor. configure must run before any cell is built, because it creates the label
 * and sets the popup info.
 */
package com.esri.map.popup;

import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.InheritedDomain;
import com.esri.core.map.RangeDomain;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupFormatValue;
import com.esri.map.ArcGISPopupInfo;

import java.awt.Component;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Calendar;
import java.util.EventObject;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;

class PopupCellDelegate {

	/**
	 * Editing widgets are built only when this is true and the field's popup info also marks the
	 * field editable; otherwise the label is used.
	 */
	private boolean editingEnabled;
	private ArcGISPopupInfo popupInfo;
	/**
	 * One label is reused for every read-only cell, so its border and text are reset on each call.
	 */
	private JLabel label;
	private JTextField textField;
	private JTextArea textArea;

	/**
	 * Value of the cell being edited; it starts as the incoming cell value and is overwritten by
	 * the widgets' listeners.
	 */
	private Object value;

	/**
	 * Stays null for the renderer, so stopEditing and cancelEditing do nothing there.
	 */
	private TableCellEditor editor;
	
	/**
	 * Minimum number of mouse clicks that starts editing; with 1, a single click is enough.
	 */
	private int clickCount = 1;
	
	Object getValue() {
		return value;
	}

	void configure(ArcGISPopupInfo popupInfo, boolean editingEnabled) {
		this.popupInfo = popupInfo;
		this.editingEnabled = editingEnabled;
		label = new JLabel();
	}

	/**
	 * Returns null when the field has popup info that marks it hidden; a field with no popup info
	 * is still shown. For an editing widget the row is resized to the widget's preferred height,
	 * so a three-row text area makes its row taller. The height is set only when it differs, which
	 * stops every render from forcing another resize and repaint.
	 */
	Component getTableCellComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row) {
		Component component = null;

		String fieldName = table.getValueAt(row, 0).toString();
		PopupFieldInfo fieldInfo = popupInfo.getFieldInfo(fieldName);

		if (fieldInfo == null || fieldInfo.isVisible()) {
			
			Field field = popupInfo.getField(fieldName);

			if (editingEnabled && fieldInfo != null && fieldInfo.isEditable()) {
				this.value = value;
				component = createEditorComponent(table, value, field, fieldInfo, isSelected, hasFocus);
				int height = component.getPreferredSize().height;
				if (table.getRowHeight(row) != height) {
					table.setRowHeight(row, height);
				}
			} else {
				component = label;
				if (isSelected) {
					label.setBorder(BorderFactory.createLineBorder(SystemColor.activeCaptionBorder));
				} else {
					label.setBorder(null);
				}
				// The label path casts the model, so the table must use a PopupTableModel;
				// getDomain reads the type id attribute from it.
				PopupTableModel model = (PopupTableModel) table.getModel();
				Domain domain = (field != null) ? getDomain(field, value, model) : null;
				label.setText(getDisplayText(fieldInfo, value, domain, model));
			}
		}
		return component;
	}

	private Component createEditorComponent(JTable table, Object value, Field field, PopupFieldInfo fieldInfo,
			boolean isSelected, boolean hasFocus) {
		Component component = null;

		PopupTableModel model = (PopupTableModel) table.getModel();

		// With no schema field there is no type to go by, so a plain text field holds the value's
		// text; it has no document listener, so value keeps the incoming cell value.
		if (field == null) {
			component = (value != null) ? new JTextField(value.toString()) : new JTextField();
		} else {
			// Numeric types go through the domain check, dates get a calendar picker, strings and
			// XML get a wrapping text area, and identifier types get a single-line text field. Any
			// other type gets an empty text field.
			switch (field.getFieldType()) {
			case Field.esriFieldTypeInteger:
			case Field.esriFieldTypeSmallInteger:
			case Field.esriFieldTypeDouble:
			case Field.esriFieldTypeSingle:
				component = createDomainEditor(fieldInfo, field, value, model);
				break;
			case Field.esriFieldTypeDate:
				component = createDateEditor(fieldInfo, field, value);
				break;
			case Field.esriFieldTypeString:
			case Field.esriFieldTypeXML:
				component = createTextAreaEditor(value, fieldInfo);
				break;
			case Field.esriFieldTypeOID:
			case Field.esriFieldTypeGlobalID:
			case Field.esriFieldTypeGUID:
				component = createTextFieldEditor(value);
				break;
			default:
				component = new JTextField();
				break;
			}
		}

		return component;
	}

	/**
	 * The picker formats dates through getDisplayText with no domain, so it shows the field's
	 * popup format, or else the millisecond number as text. Picking a date stores it in value as a
	 * Long and commits it.
	 */
	private Component createDateEditor(final PopupFieldInfo fieldInfo, Field field, Object value) {
		PopupCalendar picker = new PopupCalendar(new PopupCalendar.DateFormatCallback() {

			@Override
			public String formatDate(long time) {
				return getDisplayText(fieldInfo, time, null, null);
			}
		}, new PopupCalendar.DateSetCallback() {

			@Override
			public void dateSet(long timeInMillis) {
				PopupCellDelegate.this.value = timeInMillis;
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis((Long) PopupCellDelegate.this.value);
				
				System.out.println(calendar.getTime().toString());
				
				stopEditing();
			}
		});
		// A null date leaves the picker's label empty.
		if (value != null)
			picker.setTime((Long) value);

		return picker;
	}

	private Component createTextAreaEditor(Object value, PopupFieldInfo fieldInfo) {
		textArea = new JTextArea((value == null) ? "" : value.toString());
		textArea.setRows(3);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		// A JTextArea inserts a line break on plain Enter, so Ctrl+Enter, while the area has
		// focus, is the key that commits the edit.
		textArea.registerKeyboardAction(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				stopEditing();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK), JComponent.WHEN_FOCUSED);
		// Every document change copies the whole text into value as a String.
		textArea.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent arg0) {
				syncValue();
			}

			@Override
			public void removeUpdate(DocumentEvent arg0) {
				syncValue();
			}

			@Override
			public void changedUpdate(DocumentEvent arg0) {
				syncValue();
			}

			private void syncValue() {
				PopupCellDelegate.this.value = textArea.getText();
			}
		});

		// The scroll pane's preferred height, three text rows, sets the row height in
		// getTableCellComponent.
		return new JScrollPane(textArea);
	}

	/**
	 * Replaces the shared textField each time. Once the user types, value holds a String even for
	 * a numeric field.
	 */
	private Component createTextFieldEditor(Object value) {
		// A null value starts an empty text field.
		textField = new JTextField((value == null) ? "" : value.toString());
		textField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent arg0) {
				syncValue();
			}

			@Override
			public void removeUpdate(DocumentEvent arg0) {
				syncValue();
			}

			@Override
			public void changedUpdate(DocumentEvent arg0) {
				syncValue();
			}

			private void syncValue() {
				PopupCellDelegate.this.value = textField.getText();
			}
		});
		return textField;
	}

	/**
	 * Returns true when there is no editor; otherwise returns what the editor's stopCellEditing
	 * reports. For an AbstractCellEditor that call fires editingStopped, and the table then reads
	 * getValue and stores it in the model.
	 */
	protected boolean stopEditing() {
		boolean stopped = true;
		
		if (editor != null) {
			System.out.println("Cell editing stopped " + value);
			
			stopped = editor.stopCellEditing();
		}
		
		return stopped;
	}

	/**
	 * Discards the edit through the editor; the renderer has no editor, so nothing happens there.
	 */
	protected void cancelEditing() {
		if (editor != null) {
			System.out.println("Cell editing cancelled");
			
			editor.cancelCellEditing();
		}
	}

	/**
	 * A coded-value domain gives a combo box and a range domain gives a spinner. With no domain,
	 * the value's display text goes into a text field, so any popup format applies to the starting
	 * text.
	 */
	private Component createDomainEditor(PopupFieldInfo fieldInfo, Field field, Object value, PopupTableModel model) {
		Component component = null;

		Domain domain = (field != null) ? getDomain(field, value, model) : null;

		if (domain != null) {
			if (domain instanceof CodedValueDomain) {
				CodedValueDomain codedValueDomain = (CodedValueDomain) domain;
				component = createCodedValueEditor(codedValueDomain.getCodedValues(), value);
			} else if (domain instanceof RangeDomain) {
				RangeDomain rangeDomain = (RangeDomain) domain;
				// A null value starts the spinner at the domain's minimum.
				component = createRangeEditor(rangeDomain, value == null ? rangeDomain.getMinValue() : ((Number) value).doubleValue(),
						field.getFieldType() == Field.esriFieldTypeInteger || field.getFieldType() == Field.esriFieldTypeSmallInteger);
			}
		} else {
			component = createTextFieldEditor(getDisplayText(fieldInfo, value, domain, model));
		}
		return component;
	}

	/**
	 * The combo box lists the domain's names. Choosing one searches the map for the first entry
	 * with that name, stores its code as value and commits.
	 */
	private JComboBox createCodedValueEditor(final Map<String, String> codedValues, Object value) {
		JComboBox comboBox = new JComboBox(codedValues.values().toArray(new String[] {}));
		comboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String selectedValue = (String) ((JComboBox) e.getSource()).getSelectedItem();
				for (Map.Entry<String, String> entry : codedValues.entrySet()) {
					if (entry.getValue().equals(selectedValue)) {
						PopupCellDelegate.this.value = entry.getKey();
						stopEditing();
						break;
					}
				}
			}
		});
		// The stored code is turned into its name to preselect it; a null value or an unknown code
		// selects nothing.
		comboBox.setSelectedItem((value == null) ? null : codedValues.get(value.toString()));
		return comboBox;
	}

	/**
	 * Every spinner change commits at once. For example, with a domain of 0 to 10 and a value of
	 * 3, one step up stores Integer 4 for an integer field and Double 4.0 otherwise.
	 */
	private JSpinner createRangeEditor(RangeDomain rangeDomain, double value, final boolean whole) {
		// Bounds come from the domain with a step of 1.0; a whole number field gets its value back
		// as an Integer.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, rangeDomain.getMinValue(),
				rangeDomain.getMaxValue(), 1.0));
		spinner.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent changeEvent) {
				SpinnerNumberModel model = (SpinnerNumberModel) ((JSpinner) changeEvent.getSource()).getModel();
				PopupCellDelegate.this.value = whole ? (Object) model.getNumber().intValue() : model.getValue();
				
				stopEditing();
			}
		});
		return spinner;
	}

	@SuppressWarnings("unused")
	private String getDisplayText(PopupFieldInfo fieldInfo, Object value, Domain domain, PopupTableModel model) {
		String text = null;
		if (domain != null && domain instanceof CodedValueDomain) {
			CodedValueDomain codedValueDomain = (CodedValueDomain) domain;
			text = (value == null) ? "" : codedValueDomain.getCodedValues().get(value.toString());
		} else {
			text = formatValue(fieldInfo, value);
		}
		return text;
	}

	/**
	 * A domain defined for the feature's type, found through the value in the type id field, comes
	 * first. A missing entry or an InheritedDomain falls back to the field's own domain, which may
	 * itself be null.
	 */
	private Domain getDomain(Field field, Object value, PopupTableModel model) {
		Domain domain = null;

		// If the feature layer is schema-based (i.e. has a valid typeIdField),
		// the domain may be inherited from the type
		String typeIdField = popupInfo.getTypeIdField();
		if (typeIdField != null && typeIdField.length() > 0) {
			Object attribute = model.getAttribute(typeIdField);
			FeatureType type = popupInfo.getType(attribute.toString());
			if (type != null) {
				domain = type.getDomains().get(field.getName());
				if (domain instanceof InheritedDomain) {
					domain = null;
				}
			}
		}

		if (domain == null) {
			domain = field.getDomain();
		}

		return domain;
	}

	/**
	 * Starts from toString, or an empty string for null, and applies the field's popup format if
	 * it has one. If parsing fails, the unformatted text is kept.
	 */
	private String formatValue(PopupFieldInfo fieldInfo, Object value) {
		String text = (value == null) ? "" : value.toString();

		if (fieldInfo != null) {
			PopupFormatValue format = fieldInfo.getFormat();
			if (format != null) {
				try {
					text = format.formattedValue(value);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		// Text that parses as a URL becomes an HTML anchor, which a JLabel renders as a link; text
		// that is not a URL is left unchanged.
		try {
			URL url = new URL(text);
			text = "<html><a href=\"" + url.toExternalForm() + "\">" + text + "</a></html>";
		} catch (MalformedURLException e) {
		}

		return text;
	}

	public void setEditor(TableCellEditor editor) {
		this.editor = editor;
	}

	/**
	 * Only mouse events start editing, and only with at least clickCount clicks on a row whose
	 * schema field is editable. Key events and editCellAt calls with no event return false. Here
	 * the schema field's flag decides, while getTableCellComponent checks the popup field info's
	 * flag.
	 */
	public boolean shouldStartEditing(EventObject event) {
		boolean start = false;
		boolean editable = false;
		
		if (event instanceof MouseEvent) {
			MouseEvent mouseEvent = (MouseEvent) event;
			start = mouseEvent.getClickCount() >= clickCount;

			JTable table = (JTable) event.getSource();
			int row = table.rowAtPoint(mouseEvent.getPoint());
			
			if (row >= 0) {
				Field field = popupInfo.getField(table.getValueAt(row, 0).toString());
				editable = field != null && field.isEditable();
			}
		}
		
		return start && editable;
	}
}
