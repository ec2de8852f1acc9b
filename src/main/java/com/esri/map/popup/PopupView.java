/*
 * Builds a Swing popup panel that shows one graphic's attributes, either as a formatted HTML
 * description or as a two-column field table, with an attachments list, a media view and a toolbar
 * of link-styled buttons. Callers set a popup info with setPopupInfo first, which chooses the card
 * and installs the formatter and renderers. They then call setGraphic, which reads that formatter
 * and popup info to fill the title, description or table, rebuilds the toolbar and queries
 * attachments. Save and Cancel act on the shared table model and notify registered
 * PopupViewListeners, while Zoom to goes through a callback, an anchor helper or the graphic's
 * envelope.
 */
package com.esri.map.popup;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.ui.UrlLauncher;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupDateFormatValue;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.map.ArcGISFeatureLayer;
import com.esri.map.ArcGISPopupInfo;
import com.esri.map.GraphicsLayer;
import com.esri.map.JMap;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PopupView extends JPanel {
	/**
	 * Keys under which the description and field-table panels are registered in cardPanel's
	 * CardLayout; setPopupInfo shows exactly one of them.
	 */
	private static final String FEATURE_FIELDS_CARD = "FeatureFields";
	private static final String FEATURE_DESCRIPTION_CARD = "FeatureDescription";
	private static final long serialVersionUID = 1L;
	private JLabel titleLabel;
	private PopupMediaView fieldMediaView;
	private JTable fieldTable;
	private PopupMediaView attachmentMediaView;
	private JPanel attachmentsPanel;
	private JPanel cardPanel;
	private JTextPane descriptionPane;

	private PopupInfo popupInfo;
	/**
	 * True when the popup info has a description other than null or the literal text "null";
	 * together with a read-only view it selects the description card.
	 */
	private boolean hasDescription;
	private FieldTextFormatter fieldFormatter;
	/**
	 * Copied from the popup info only for read-only views and stays false for editable ones, so
	 * setGraphic never queries attachments while editing.
	 */
	private boolean showAttachments;

	/**
	 * The graphic currently shown; Save replaces it with the edited graphic from the table model,
	 * and listeners and zoom receive it.
	 */
	private Graphic graphic;
	/**
	 * Set by setGraphic only when the layer is a feature layer, otherwise null with graphicsLayer
	 * holding the layer; saving to the layer and attachment lookups need it.
	 */
	private ArcGISFeatureLayer featureLayer;
	/**
	 * Filled asynchronously by AttachmentInfoCallback and then pushed into the list on the event
	 * thread.
	 */
	private AttachmentInfo[] attachments;
	private JList attachmentsList;
	
	class ZoomToAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public ZoomToAction() {
			super("Zoom to");
		}
		
		public void actionPerformed(ActionEvent e) {
			handleZoomToGraphicEvent();
		}
	}
	
	/**
	 * Reverts the table through the model's refresh, then notifies listeners; with a null model
	 * neither step happens.
	 */
	class CancelEditAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private PopupTableModel editor;
		
		public CancelEditAction(PopupTableModel editor) {
			super("Cancel");
			this.editor = editor;
		}
		
		public void actionPerformed(ActionEvent e) {
			if (editor != null) {
				editor.refresh();
				
				fireOnCancelEditEvent();
			}
		}
	}

	/**
	 * Takes the edited graphic from the model and sends it to the feature layer as an update,
	 * since only the third applyEdits array is filled and adds and deletes are null; results go to
	 * getEditCallback.
	 */
	class SaveEditAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private PopupTableModel editor;
		
		public SaveEditAction(PopupTableModel editor) {
			super("Save");
			this.editor = editor;
		}
		
		public void actionPerformed(ActionEvent e) {
			if (editor != null) {
				graphic = editor.getGraphic();
				
				if (featureLayer != null)
					featureLayer.applyEdits(null, null, new Graphic[]{ graphic }, getEditCallback());
				
				// Listeners are notified right after applyEdits is called, and also when no
				// feature layer is bound.
				fireOnCommitEditEvent();
			}
		}
	}
	
	/**
	 * Draws each attachment as its name in blue on white with a blue bottom rule; the selection
	 * and focus flags are ignored, so selected rows look the same as others.
	 */
	public class AttachmentsListCellRenderer extends JLabel implements ListCellRenderer {
	    private static final long serialVersionUID = 1L;
			  
		public AttachmentsListCellRenderer() {
			setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.blue));
			setBackground(Color.white);
			setForeground(Color.blue);
		}
		
	    @Override
	    public Component getListCellRendererComponent(JList list, Object value,
		            int index, boolean isSelected, boolean cellHasFocus) {

	                // The list only ever receives AttachmentInfo arrays from
	                // setupAttachmentsListData, which makes this cast hold.
	                setText(((AttachmentInfo) value).getName());
        	
	        return this;
	    }
	}

	/**
	 * Lets a host replace the built-in zoom; when set, handleZoomToGraphicEvent hands it the
	 * current graphic and does nothing else.
	 */
	public interface	ZoomToGraphicCallback {
		public void zoomToGraphic(Graphic graphic);
	}
	
	/**
	 * Receives results from queryAttachmentInfos and posts the list update with invokeLater so
	 * Swing is touched on the event thread. After onError has run on an instance, later results on
	 * that instance are dropped; loadAttachments creates a fresh instance per query.
	 */
	public class AttachmentInfoCallback implements CallbackListener<AttachmentInfo[]> {
		private boolean failed;
		public void onCallback(AttachmentInfo[] objects) {
	   		if (!failed) {
				attachments = objects;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setupAttachmentsListData();
					}
				});
			}
		}

		public void onError(Throwable error) {
			failed = true;
		}
	};
    
	/**
	 * Fixed by the constructor; it decides whether the title, attachments and media panels exist
	 * and whether the table accepts edits, so the attachment fields stay null in editable views.
	 */
	private boolean editable = true;
	private JToolBar toolBar;
	/**
	 * Optional receiver for applyEdits results; getEditCallback substitutes a listener that
	 * ignores them when this is unset.
	 */
	private CallbackListener<FeatureEditResult[][]> editCallback;
	private EventListenerList listenerList = new EventListenerList();
	private ZoomToGraphicCallback zoomCallback;
	/**
	 * Optional, set from within the package; when present, zoom centres on its anchor point
	 * instead of fitting the graphic's envelope.
	 */
	private AnchorLayout zoomHelper;
	private JPanel descriptionPanel;
	private GraphicsLayer graphicsLayer;
	
	/**
	 * Builds a read-only view whose field infos come from the given fields with editing turned
	 * off.
	 */
	public static PopupView createAttributesView(String title, Field[] fields) {
		PopupView view = new PopupView(false);
		
		ArcGISPopupInfo info = createPopupInfo(fields, true);
		info.setTitle(title);
		view.setPopupInfo(info);
		
		return view;
	}
	
	/**
	 * Turns each attribute key into a string field named and aliased by the key, so every
	 * attribute is listed as text whatever its real type; a key whose Field cannot be built is
	 * printed and skipped.
	 */
	public static PopupView createAttributesView(String title, Graphic graphic) {
		ArrayList<Field> fields = new ArrayList<Field>();

		for (Map.Entry<String, Object> entry : graphic.getAttributes().entrySet()) {			
			try {
				fields.add(new Field(entry.getKey(), entry.getKey(),
						"esriFieldTypeString"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return createAttributesView(title, fields.toArray(new Field[0]));
	}
	
	/**
	 * Uses the layer's popup info for sublayer 0 when it exists; otherwise builds one from the
	 * layer's fields, editable only if the layer is, and stores it on the layer. The title is set
	 * after setPopupInfo, which takes effect because titleLabel is filled in setGraphic.
	 */
	public static PopupView createEditView(String title, ArcGISFeatureLayer featureLayer) {
		PopupView view = new PopupView(featureLayer.isEditable());
		
		ArcGISPopupInfo featurePopup = featureLayer.getPopupInfo(0);
		if (featurePopup == null) {
			 featurePopup = createPopupInfo(featureLayer.getFields(), !featureLayer.isEditable());
			 
			 bindPopupInfo(featureLayer, view, featurePopup);
		} else {
			view.setPopupInfo(featurePopup);
		}
		
		featurePopup.setTitle(title);
		
		return view;
	}
	
	/**
	 * Always editable; the popup info holds only the given field infos and replaces the layer's
	 * popup infos as sublayer 0, and no title is set.
	 */
	public static PopupView createEditView(String title, ArcGISFeatureLayer featureLayer, Map<String, PopupFieldInfo> fieldInfo) {
		PopupView view = new PopupView(true);

		PopupInfo popupInfo = new PopupInfo();
		popupInfo.setFieldInfos(fieldInfo);
		
		bindPopupInfo(featureLayer, view, new ArcGISPopupInfo(popupInfo));

		return view;
	}
	
	/**
	 * Nests a horizontal box, a BorderLayout main panel with the scrolling item list in the centre
	 * and the toolbar at the bottom, and an item panel with the title (hidden when editable) above
	 * the card panel; read-only views also get attachments and media panels below.
	 */
	public PopupView(boolean editable) {
		this.editable = editable;
		
		setBackground(Color.WHITE);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		JPanel mainPanel = new JPanel();
		add(mainPanel);
		mainPanel.setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBorder(null);
		mainPanel.add(scrollPane);
		
		JPanel itemsPanel = new JPanel();
		itemsPanel.setBackground(Color.WHITE);
		scrollPane.setViewportView(itemsPanel);
		itemsPanel.setLayout(new BoxLayout(itemsPanel, BoxLayout.Y_AXIS));
		
		JPanel itemPanel = new JPanel();
		itemPanel.setBackground(Color.WHITE);
		itemsPanel.add(itemPanel);
		itemPanel.setLayout(new BorderLayout(0, 0));
		
		JPanel titlePanel = new JPanel();
		titlePanel.setBorder(new CompoundBorder(new EmptyBorder(0, 10, 0, 10), new MatteBorder(0, 0, 1, 0, new Color(192, 192, 192))));
		titlePanel.setBackground(Color.WHITE);
		itemPanel.add(titlePanel, BorderLayout.NORTH);
		titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 5));
		
		titleLabel = new JLabel("Item Title");
		titlePanel.add(titleLabel);
		titleLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
		titlePanel.setVisible(!editable);

		// Reporting the preferred height with an unbounded width as the maximum lets the vertical
		// BoxLayout stretch the panel sideways without growing it vertically; the attachments
		// panel below does the same.
		cardPanel = new JPanel() {
			public Dimension getMaximumSize() {
				Dimension d = getPreferredSize();
				d.width = Short.MAX_VALUE;
				return d;
			}
		};
		cardPanel.setMinimumSize(new Dimension(60, 60));
		cardPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
		cardPanel.setBackground(Color.WHITE);
		itemPanel.add(cardPanel);
		cardPanel.setLayout(new CardLayout(0, 0));
		
		descriptionPanel = new JPanel();
		descriptionPanel.setMinimumSize(new Dimension(60, 60));
		descriptionPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
		descriptionPanel.setBackground(Color.WHITE);
		cardPanel.add(descriptionPanel, FEATURE_DESCRIPTION_CARD);
		SpringLayout sl_itemDescriptionPanel = new SpringLayout();
		descriptionPanel.setLayout(sl_itemDescriptionPanel);

		JScrollPane scrollPane_2 = new JScrollPane();
		scrollPane_2.setBorder(null);
		scrollPane_2.setViewportBorder(null);
		// Pins all four edges of the scroll pane to the description panel so it fills the card.
		sl_itemDescriptionPanel.putConstraint(SpringLayout.NORTH, scrollPane_2, 0, SpringLayout.NORTH, descriptionPanel);
		sl_itemDescriptionPanel.putConstraint(SpringLayout.WEST, scrollPane_2, 0, SpringLayout.WEST, descriptionPanel);
		sl_itemDescriptionPanel.putConstraint(SpringLayout.SOUTH, scrollPane_2, 0, SpringLayout.SOUTH, descriptionPanel);
		sl_itemDescriptionPanel.putConstraint(SpringLayout.EAST, scrollPane_2, 0, SpringLayout.EAST, descriptionPanel);
		descriptionPanel.add(scrollPane_2);
		
		// The placeholder text is replaced by setGraphic; the HTML content type makes formatted
		// descriptions render as HTML.
		descriptionPane = new JTextPane();
		descriptionPane.setText("some text");
		scrollPane_2.setViewportView(descriptionPane);
		descriptionPane.setMargin(new Insets(0, 0, 0, 0));
		descriptionPane.setContentType("text/html");
		descriptionPane.setEditable(false);
		
		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setBackground(Color.WHITE);
		cardPanel.add(fieldsPanel, FEATURE_FIELDS_CARD);
		fieldsPanel.setLayout(new BoxLayout(fieldsPanel, BoxLayout.X_AXIS));
		
		fieldTable = new JTable();
		fieldTable.setIntercellSpacing(new Dimension(3, 3));
		fieldTable.setRowSelectionAllowed(false);
		fieldTable.setShowVerticalLines(false);
		fieldTable.setShowHorizontalLines(false);
		fieldTable.setShowGrid(false);

		// One model is created here and shared by the renderers, the Save and Cancel actions and
		// updateColumnWidth, which all cast getModel back to PopupTableModel.
		fieldTable.setModel(new PopupTableModel(editable, fieldTable));
		if (!editable) {
			// opens a clicked cell's value when it is a valid URL
			fieldTable.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					Point p = e.getPoint();
					int r = fieldTable.rowAtPoint(p);
					int c = fieldTable.columnAtPoint(p);
	
					// A click outside any row gives -1 indices, and an empty cell has no value;
					// both are ignored.
					if (r < 0 || c < 0)
						return;
					Object cell = fieldTable.getValueAt(r, c);
					if (cell == null)
						return;
					// Any clicked cell is tried, label or value; text that is not a URL throws
					// MalformedURLException and is ignored.
					String value = cell.toString();
					
					try {
						if (new URL(value) != null)
							UrlLauncher.open(value);
					} catch (MalformedURLException ignore) {
					}
				}
			});
		}
		
		fieldsPanel.add(fieldTable);

		if (!this.editable) {
			attachmentsPanel = new JPanel() {
				public Dimension getMaximumSize() {
					Dimension d = getPreferredSize();
					d.width = Short.MAX_VALUE;
					return d;
				}
			};
			attachmentsPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
			attachmentsPanel.setBackground(Color.WHITE);
			itemsPanel.add(attachmentsPanel);
			attachmentsPanel.setLayout(new BorderLayout(0, 0));
			
			JLabel lblAttachments = new JLabel("Attachments:");
			lblAttachments.setHorizontalAlignment(SwingConstants.LEFT);
			attachmentsPanel.add(lblAttachments, BorderLayout.NORTH);
			
			attachmentsList = new JList();
			attachmentsList.setCellRenderer(new AttachmentsListCellRenderer());
			attachmentsList.addListSelectionListener(new ListSelectionListener() { 
				public void valueChanged(ListSelectionEvent e) {
					// Acts only while the selection is adjusting and a feature layer is bound,
					// building the URL from the current graphic and the selected attachment's id.
					if (e.getValueIsAdjusting() && featureLayer != null) {
						AttachmentInfo info = (AttachmentInfo) attachmentsList.getSelectedValue();
						UrlLauncher.open(featureLayer.getAttachmentURL(graphic, info.getId()));
					}
				}
			});
			attachmentsPanel.add(attachmentsList);
			
			JPanel mediaPanel = new JPanel();
			mediaPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
			mediaPanel.setBackground(Color.WHITE);
			itemsPanel.add(mediaPanel);
			mediaPanel.setLayout(new BoxLayout(mediaPanel, BoxLayout.X_AXIS));
			
			attachmentMediaView = new PopupMediaView();
			mediaPanel.add(attachmentMediaView);
		}

		toolBar = new JToolBar();
		toolBar.setBorder(new EmptyBorder(0, 0, 0, 0));
		toolBar.setBackground(Color.WHITE);
		toolBar.setFloatable(false);
		mainPanel.add(toolBar, BorderLayout.SOUTH);
	}

	/**
	 * For read-only views this also feeds the media view and shows or hides the attachments panel.
	 * Renderers are installed on column 0 for labels and column 1 for values only when the field
	 * card is chosen, and editable views also get a value editor.
	 */
	public void setPopupInfo(ArcGISPopupInfo info) {
		popupInfo = info;

		if (!editable) {
			attachmentMediaView.setPopupInfo(info);
			
			showAttachments = popupInfo.isShowAttachments();
			attachmentsPanel.setVisible(showAttachments);
		}
			
		fieldFormatter = new FieldTextFormatter(info.getFieldInfos());
		
		CardLayout cl = (CardLayout) cardPanel.getLayout();
		// A description equal to the text "null" counts as none, so such a popup falls back to the
		// field table.
		hasDescription = (popupInfo.getDescription() != null) && !popupInfo.getDescription().equals("null");
		if (hasDescription && !editable) {
			cl.show(cardPanel, FEATURE_DESCRIPTION_CARD);
		} else {		
			cl.show(cardPanel, FEATURE_FIELDS_CARD);
			
			TableColumnModel columnModel = fieldTable.getColumnModel();
			columnModel.getColumn(0).setCellRenderer(new FieldLabelRenderer(info));
			TableColumn column = columnModel.getColumn(1);
			column.setCellRenderer(new FieldValueRenderer(info, editable));
			if (editable)
				column.setCellEditor(new FieldValueEditor(info));
		}
		
		invalidate();
	}

	/**
	 * The toolbar is cleared and rebuilt on each call, starting with horizontal glue that pushes
	 * the buttons to the right.
	 */
	public void setGraphic(GraphicsLayer layer, Graphic g) {
		if (!this.editable) {
			attachmentMediaView.setGraphic(g);			
		}

		toolBar.removeAll();
		toolBar.add(Box.createHorizontalGlue());

		graphic = g;
	
		featureLayer = null;
		graphicsLayer = null;
		
		if (layer instanceof ArcGISFeatureLayer) {
			featureLayer = (ArcGISFeatureLayer) layer;
		} else
			graphicsLayer = layer;
		
		// The title template is filled from the graphic's attributes by the formatter built in
		// setPopupInfo.
		titleLabel.setText(fieldFormatter.format(g, popupInfo.getTitle()));
		
		if (hasDescription && !editable) { 
			String description = fieldFormatter.format(g, popupInfo.getDescription());

			// An empty or null formatted description hides the whole description panel instead of
			// showing a blank pane.
			if (description != null && description.length() > 0) {
				descriptionPanel.setVisible(true);
				descriptionPane.setText(description);
			} else {
				descriptionPanel.setVisible(false);
			}
		} else {	
			// Loads the graphic into the table model and resizes the label column before the
			// buttons are added.
			updateColumnWidth();

			if (editable) {
				PopupTableModel editor = (PopupTableModel) fieldTable.getModel();
				toolBar.add(createToolButton(new CancelEditAction(editor)));
				toolBar.add(createToolButton(new SaveEditAction(editor)));
			}
		}
		// Zoom to is added in every mode, after Cancel and Save when editing.
		toolBar.add(createToolButton(new ZoomToAction()));
		
		// Attachments are queried only for read-only views whose popup info asks for them and
		// whose layer is a feature layer.
		if (showAttachments && (featureLayer != null)) {
			loadAttachments(featureLayer, g);
		}
		
	}
	
	public void addPopupViewListener(PopupViewListener listener) {
		listenerList.add(PopupViewListener.class, listener);
	}
	
	public void removePopupViewListener(PopupViewListener listener) {
		listenerList.remove(PopupViewListener.class, listener);
	}
	
	public void setEditCallbackListener(CallbackListener<FeatureEditResult[][]> listener) {
		editCallback = listener;
	}

	public void setZoomToGraphicCallback(ZoomToGraphicCallback callback) {
		zoomCallback = callback;
	}
	
	/**
	 * Returns the registered listener or one that ignores results and errors, so applyEdits always
	 * gets a non-null callback.
	 */
	protected CallbackListener<FeatureEditResult[][]> getEditCallback() {
		CallbackListener<FeatureEditResult[][]> listener = editCallback;
		
		if (listener == null)
			listener = new CallbackListener<FeatureEditResult[][]>() {
                public void onError(Throwable e) {
                }
                public void onCallback(FeatureEditResult[][] result) {
                }
			};
		
		return listener;
	}
	
	/**
	 * Runs on the event thread; when no attachments arrived, the list keeps its previous contents.
	 */
	protected void setupAttachmentsListData() {
		if (attachments != null) {
			attachmentsList.setListData(attachments);
		}
	}

	/**
	 * A zoom callback takes precedence; otherwise the feature layer or plain layer supplies the
	 * map. With a zoom helper, an active helper first receives the graphic, then its screen anchor
	 * point is converted to map component coordinates and then to a map point to centre on;
	 * without one, the map zooms to the geometry's envelope.
	 */
	protected void handleZoomToGraphicEvent() {
		if (zoomCallback != null)
			zoomCallback.zoomToGraphic(graphic);
		else {
			GraphicsLayer layer = (featureLayer != null) ? featureLayer : graphicsLayer;
			
			if ((layer != null) && (graphic != null)) { 
				JMap map = layer.getMap();
				
				if (map != null) {
					if (zoomHelper != null) {
						if (zoomHelper.isActive())
							zoomHelper.setGraphic(graphic);

						Point offset = zoomHelper.getAnchorPoint();
						SwingUtilities.convertPointFromScreen(offset, map);
						
						map.zoomTo(map.toMapPoint(offset.x, offset.y));
					} else {
						Envelope envelope = new Envelope();
						graphic.getGeometry().queryEnvelope(envelope);
						map.zoomTo(envelope);
					}
				}
			}
		}
	}
	
	/**
	 * EventListenerList stores class and listener pairs, so stepping back by two from the end
	 * visits the most recently added listener first; each listener gets a new event and the
	 * current graphic.
	 */
	protected void fireOnCancelEditEvent() {
		Object[] listeners = listenerList.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == PopupViewListener.class) {

				((PopupViewListener) listeners[i + 1]).onCancelEdit(new PopupViewEvent(this, 
						PopupViewEvent.POPUPVIEWEVENT_CANCEL_EDIT), graphic);
			}
		}
	}
	
	/**
	 * Same walk as the cancel event, carrying the commit id.
	 */
	protected void fireOnCommitEditEvent() {
		Object[] listeners = listenerList.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == PopupViewListener.class) {

				((PopupViewListener) listeners[i + 1]).onCommitEdit(new PopupViewEvent(this, 
						PopupViewEvent.POPUPVIEWEVENT_COMMIT_EDIT), graphic);
			}
		}
	}
	
	/**
	 * Replaces all of the layer's popup infos with one entry for sublayer 0, then reads it back so
	 * the view uses what the layer now holds.
	 */
	private static void bindPopupInfo(ArcGISFeatureLayer featureLayer, PopupView view, ArcGISPopupInfo popupInfo) {
		HashMap<Integer, ArcGISPopupInfo> popupInfos = new HashMap<Integer, ArcGISPopupInfo>();
		popupInfos.put(0, popupInfo);
		featureLayer.setPopupInfos(popupInfos);

		view.setPopupInfo(featureLayer.getPopupInfo(0));
	}
	
	/**
	 * The object id is read from the attribute named by the layer's object id field and cast to
	 * Integer before querying.
	 */
	private void loadAttachments(ArcGISFeatureLayer layer, Graphic graphic) {
		if ((layer != null) && (graphic != null)) {
			Integer id = (Integer) graphic.getAttributeValue(layer.getObjectIdField());

			layer.queryAttachmentInfos(id, new AttachmentInfoCallback());
		}
	}
	
	/**
	 * Loads the graphic into the model, then renders column 0 for row indices up to the attribute
	 * count and keeps the widest preferred width. The result never drops below the column's
	 * current preferred width and gets 10 px of padding, then becomes both preferred and maximum
	 * width; for example, a widest label of 84 px with a current width of 75 gives 94 px.
	 */
	private void updateColumnWidth() {
		PopupTableModel editor = (PopupTableModel) fieldTable.getModel();
		editor.setGraphic(graphic, popupInfo);

		int padding = 10;
		int maxWidth = 0;

		for (int row = 0; row < graphic.getAttributes().size(); row++) {
			TableCellRenderer renderer = fieldTable.getCellRenderer(row, 0);
			Component component = fieldTable.prepareRenderer(renderer, row, 0);

			maxWidth = Math.max(maxWidth, component.getPreferredSize().width);
		}

		TableColumn column = fieldTable.getColumnModel().getColumn(0);
		maxWidth = Math.max(maxWidth, column.getPreferredWidth());
		maxWidth += padding;

		column.setPreferredWidth(maxWidth);
		column.setMaxWidth(maxWidth);
	}

	/**
	 * Makes one field info per field keyed by name, labelled by alias and always visible, editable
	 * only when the field is editable and readOnly is false; a repeated name keeps the last field.
	 * Date fields get a short date with 24-hour short time format.
	 */
	private static ArcGISPopupInfo createPopupInfo(Field[] fields, boolean readOnly) {
		PopupInfo info = new PopupInfo();

		Map<String, PopupFieldInfo> fieldInfo = new HashMap<String, PopupFieldInfo>();
		
		for (Field f : fields) {
			PopupFieldInfo pinfo = new PopupFieldInfo();
			pinfo.setFieldName(f.getName());
			pinfo.setLabel(f.getAlias());
			pinfo.setEditable(f.isEditable() && !readOnly);
			pinfo.setVisible(true);

			// 50 is the date field type
			if (f.getFieldType() == Field.esriFieldTypeDate) {
				PopupDateFormatValue format = new PopupDateFormatValue(PopupDateFormatValue.DATE_FORMAT.SHORTDATESHORTTIME24);
				pinfo.setFormat(format);
			}
			
			fieldInfo.put(f.getName(), pinfo);
		}
		info.setFieldInfos(fieldInfo );

		return new ArcGISPopupInfo(info);
	}
	

	/**
	 * Styles the action's button like a hyperlink: blue text, no fill or border, and an underlined
	 * font.
	 */
	private JButton createToolButton(Action action) {
		JButton button = new JButton(action);

		button.setForeground(new Color(30, 144, 255, 255));
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);

		Map<TextAttribute, Integer> map = new HashMap<TextAttribute, Integer>();
        map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        button.setFont(button.getFont().deriveFont(map));

		return button;
	}

	void setZoomHelper(AnchorLayout zoomHelper) {
		this.zoomHelper = zoomHelper;
	}
	
}
