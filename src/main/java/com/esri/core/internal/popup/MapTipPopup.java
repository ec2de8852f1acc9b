package com.esri.core.internal.popup;

import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.map.ArcGISFeatureLayer;
import com.esri.map.GraphicsLayer;
import com.esri.map.MapTip;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * A custom implementation of the {@link HoverDelayListener}. This class shows
 * the maptip for the first layer in the list from which graphics were returned.
 * The order of layers being checked determines which layer has the higher
 * priority.
 * 
 */
public class MapTipPopup extends HoverDelayListener {

	/**
	 * Checked in insertion order; the first layer with a hit under the cursor wins, so add
	 * higher-priority layers first.
	 */
	private LinkedList<GraphicsLayer> layers = new LinkedList<GraphicsLayer>();
	private Component owner;
	private Popup popup;
	private SimpleDateFormat dateFormat = new SimpleDateFormat();
	private boolean disabled = false;

	public MapTipPopup(Component owner) {
		// call super with default delay. this can be updated later by calling
		// setDelay
		super(250);
		this.owner = owner;
	}

	public void addLayer(GraphicsLayer layer) {
		layers.add(layer);
	}

	@Override
	public void onMouseIdle(Point p) {
		// Only the flag read is guarded; a disable() that lands after this check can still let one
		// tip be built and shown.
		synchronized (this) {
			if (disabled) {
				return;
			}
		}
		super.onMouseIdle(p);

		// before showing a new tip, hide the old one
		hidePopup();

		// The pointer is sampled again rather than taking p, so the tip follows where the mouse is
		// now.
		Point mouseOnScreen = MouseInfo.getPointerInfo().getLocation();
		Point ownerOnScreen = owner.getLocationOnScreen();

		// Screen position converted to owner-relative pixels, which is what getGraphicIDs expects;
		// mouse at (500,300) with owner at (100,50) gives (400,250).
		int x = (int) (mouseOnScreen.getX() - ownerOnScreen.getX());
		int y = (int) (mouseOnScreen.getY() - ownerOnScreen.getY());

		Component tip = buildTip(x, y);
		if (tip != null) {
			// The popup is placed in screen coordinates, 20 pixels under the pointer so it does
			// not cover the hovered spot.
			popup = PopupFactory.getSharedInstance().getPopup(owner, tip,
					(int) mouseOnScreen.getX(), (int) mouseOnScreen.getY() + 20);
			popup.show();
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		super.mouseClicked(e);
		// Any click or move hides the tip at once; the base class restarts the timer so a new tip
		// can show after the delay.
		hidePopup();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		super.mouseMoved(e);
		hidePopup();
	}

	/**
	 * Call {@link #disable()} to turn off MapTipPopup functionality.
	 */
	public void disable() {
		synchronized (this) {
			hidePopup();
			disabled = true;
		}
	}

	/**
	 * Hiding clears the reference, so a popup is hidden only once.
	 */
	private void hidePopup() {
		if (popup != null) {
			popup.hide();
			popup = null;
		}
	}

	private Component buildTip(int x, int y) {

		// Find first layer that returned graphics. The order of layers in the
		// list determines the priority.
		GraphicsLayer firstLayerToReturnGraphics = null;
		int[] graphicIds = null;
		for (GraphicsLayer layer : layers) {
			// Tolerance 0 counts only graphics directly under the pixel.
			graphicIds = layer.getGraphicIDs(x, y, 0);
			if (graphicIds != null && graphicIds.length > 0) {
				firstLayerToReturnGraphics = layer;
				break;
			}
		}

		if (firstLayerToReturnGraphics == null) {
			return null;
		}

		MapTip mapTip = firstLayerToReturnGraphics.getMapTip();
		if (mapTip == null || !mapTip.isEnabled()) {
			return null;
		}

		// use the layer's display field if none were specified in MapTip
		LinkedHashMap<String, String> displayFields = mapTip.getDisplayFields();
		// A MapTip with no display fields on a feature layer falls back to the layer's display
		// field, labelled "name: ".
		if (displayFields.isEmpty()
				&& firstLayerToReturnGraphics instanceof ArcGISFeatureLayer) {
			String displayFieldName = ((ArcGISFeatureLayer) firstLayerToReturnGraphics)
					.getDisplayField();
			displayFields = new LinkedHashMap<String, String>();
			displayFields.put(displayFieldName, displayFieldName + ": ");
		}

		// Store Field information in a map with field name as a key. This will
		// help lookup Attributes values, which are stored in a key-value pair
		// with the field names as keys.
		Map<String, Field> fieldMap = new HashMap<String, Field>();
		if (firstLayerToReturnGraphics instanceof ArcGISFeatureLayer) {
			for (Field field : ((ArcGISFeatureLayer) firstLayerToReturnGraphics)
					.getFields()) {
				fieldMap.put(field.getName(), field);
			}
		}

		// Only the first hit graphic is described, even when several overlap.
		Graphic graphic = firstLayerToReturnGraphics
				.getGraphic(graphicIds[0]);
		StringBuilder sb = new StringBuilder();
		if (graphic != null) {

			// With no display fields at all, only the first attribute name is shown, as plain text
			// rather than HTML.
			if (displayFields.isEmpty()) {
				String[] names = graphic.getAttributeNames();
				if (names.length > 0) {
					String key = names[0];
					sb.append(key).append(": ").append(graphic.getAttributeValue(key));
				}
			} else {

				sb.append("<html>");

				// enumerate over keySet, which should give us our display
				// fields
				Set<String> keys = displayFields.keySet();
				for (String key : keys) {

					// get alias name from MapTip
					String alias = displayFields.get(key);
					// An empty or null alias shows the value without a bold label.
					if (alias != null && !alias.isEmpty()) {
						sb.append("<b>" + displayFields.get(key) + "</b>");
					}

					Object value = graphic.getAttributeValue(key);
					// A null attribute still adds a line break, so each display field keeps its
					// own line.
					if (value != null) {
						Field field = fieldMap.get(key);
						// field type 50 holds a date as milliseconds
						if (field != null && field.getFieldType() == Field.esriFieldTypeDate) {
							// need to handle date format
							sb.append(dateFormat.format(Long.valueOf(Long.parseLong(value
									.toString()))));
						} else {
							sb.append(value);
						}
					}
					sb.append("<br>");
				}

				sb.append("</html>");
			}
		}

		String tip = sb.toString();
		// An empty tip, such as a null graphic, returns null so no popup opens.
		if (tip.isEmpty()) {
			return null;
		}

		// create a label to display the content of the map tip
		JLabel label = new JLabel();
		label.setOpaque(true);
		label.setBackground(mapTip.getBackground());
		label.setForeground(mapTip.getForeground());
		label.setBorder(mapTip.getBorder());
		if (mapTip.getFont() != null) {
			label.setFont(mapTip.getFont());
		}
		label.setText(tip);
		return label;
	}
}
