package com.esri.map.popup;

import com.esri.runtime.ArcGISRuntime;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;

/**
 * Provide a customized border around a popup dialog, used to indicate its association with a particular map location.
 */
class PopupBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	private Insets insets = new Insets(10, 10, 100, 100);

	private int minInset;

	private PopupDialog dialog;

	private Rectangle arrowBounds;

	private boolean highlighted = false;

	/**
	 * Create a new instance.
	 * 
	 * @param dialog
	 *            the popup dialog that will be painted with this border.
	 * @param minInset
	 *            minimum border size.
	 */
	public PopupBorder(PopupDialog dialog, int minInset) {
		this.minInset = minInset;
		this.dialog = dialog;

		// Only on runtimes reporting a version below 1.7 is the dialog window made non-opaque,
		// once, at construction.
		if (ArcGISRuntime.getJavaVersion() < 1.7) {
			PopupConfig.setWindowOpaque(dialog, false);
		}
	}

	/**
	 * Get the bounds of the arrow portion of the border, as computed during the last paint.
	 * 
	 * @return the arrow bounds
	 */
	public Rectangle getArrowBounds() {
		return arrowBounds;
	}

	/**
	 * Add the given amount to the left inset, keeping it no smaller than the minimum inset.
	 * 
	 * @param amount
	 *            number of screen pixels.
	 */
	public void growLeft(int amount) {
		// A positive amount widens the left inset. The result never drops below minInset.
		int value = insets.left + amount;
		insets.left = Math.max(minInset, value);
	}

	/**
	 * Subtract the given amount from the right inset, keeping it no smaller than the minimum inset.
	 * 
	 * @param amount
	 *            number of screen pixels.
	 */
	public void growRight(int amount) {
		// Subtracting means a positive amount narrows the right inset. Example: right 100,
		// minInset 10, growRight(95) gives max(10, 5) = 10.
		int value = insets.right - amount;
		insets.right = Math.max(minInset, value);
	}

	/**
	 * Add the given amount to the top inset, keeping it no smaller than the minimum inset.
	 * 
	 * @param amount
	 *            number of screen pixels.
	 */
	public void growTop(int amount) {
		int value = insets.top + amount;
		insets.top = Math.max(minInset, value);
	}

	/**
	 * Subtract the given amount from the bottom inset, keeping it no smaller than the minimum inset.
	 * 
	 * @param amount
	 *            number of screen pixels.
	 */
	public void growBottom(int amount) {
		// As in growRight, a positive amount narrows the bottom inset, with minInset as the floor.
		int value = insets.bottom - amount;
		insets.bottom = Math.max(minInset, value);
	}

	/**
	 * Paint the border.
	 */
	@Override
	public void paintBorder(Component component, Graphics paintGraphics, int x, int y, int w, int h) {
		// Work on a copy so the hints and paint set below do not carry over to the caller's
		// Graphics.
		Graphics2D graphics = (Graphics2D) paintGraphics.create();
		// Clear first because the unhighlighted paint is translucent. Otherwise each repaint would
		// blend over the last one.
		graphics.clearRect(x, y, w, h);

		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Alpha 255 when highlighted, otherwise 100 out of 255 (about 39% opaque).
		graphics.setPaint(new Color(0, 0, 0, highlighted ? 255 : 100));

		// This uses the component's own bounds rather than x, y, w and h. AbstractBorder removes
		// the current insets to give the content rectangle.
		Rectangle interiorRectangle = getInteriorRectangle(component, component.getX(), component.getY(),
				component.getWidth(), component.getHeight());

		Area rectArea = new Area(interiorRectangle);
		Area triArea = createArrowArea(dialog, component, interiorRectangle);

		// The rounded rectangle extends minInset past the interior on every side. Its arc diameter
		// is 2 * minInset, so the corner radius equals minInset. Example: minInset 10 and a
		// 200x100 interior give a 220x120 shape with 20-pixel arcs.
		Shape borderRectangle = new RoundRectangle2D.Double(interiorRectangle.x - minInset, interiorRectangle.y
				- minInset, interiorRectangle.width + minInset * 2, interiorRectangle.height + minInset * 2,
				minInset * 2, minInset * 2);

		Area borderArea = new Area(borderRectangle);
		borderArea.add(triArea);

		// The window shape is taken before the interior is subtracted, so the window keeps its
		// content area. Only the ring and the arrow are painted.
		PopupConfig.setWindowShape(dialog, borderArea);

		// Remove the interior rectangle
		borderArea.subtract(rectArea);

		// On Linux a highlighted border is stroked 2 pixels wide instead of filled.
		if (ArcGISRuntime.isLinux() && highlighted) {
			graphics.setStroke(new BasicStroke(2));
			graphics.draw(borderArea);
		} else {
			graphics.fill(borderArea);
		}
		graphics.dispose();
	}

	/**
	 * Get the inset for the border.
	 */
	@Override
	public Insets getBorderInsets(Component c) {
		return insets;
	}

	/**
	 * Reuse a given instance of {@link Insets} with the current border values.
	 */
	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.left = this.insets.left;
		insets.right = this.insets.right;
		insets.top = this.insets.top;
		insets.bottom = this.insets.bottom;
		return insets;
	}

	/**
	 * Set the left border inset.
	 * 
	 * @param left
	 *            inset in screen pixels.
	 */
	public void setLeftInset(int left) {
		insets.left = left;
	}

	/**
	 * Set the right border inset.
	 * 
	 * @param right
	 *            inset in screen pixels.
	 */
	public void setRightInset(int right) {
		insets.right = right;
	}

	/**
	 * Set the top border inset.
	 * 
	 * @param top
	 *            inset in screen pixels.
	 */
	public void setTopInset(int top) {
		insets.top = top;
	}

	/**
	 * Set the bottom border inset.
	 * 
	 * @param bottom
	 *            inset in screen pixels.
	 */
	public void setBottomInset(int bottom) {
		insets.bottom = bottom;
	}

	/**
	 * Determine if the border is painted highlighted.
	 * 
	 * @return if highlighting is enabled
	 */
	boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Set whether the border is painted highlighted.
	 * 
	 * @param highlighted
	 *            whether the border is painted highlighted.
	 */
	void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	/**
	 * Builds a triangle from the interior's center to the anchor. Its base is a 60-pixel segment
	 * through the center, perpendicular to the anchor direction, and its apex is the anchor.
	 */
	private Area createArrowArea(PopupDialog dialog, Component component, Rectangle rectangle) {
		Point target = new Point((int) rectangle.getCenterX(), (int) rectangle.getCenterY());
		// With no anchor point, the apex is the component's top-left corner (0, 0).
		Point anchor = new Point(0, 0);

		Point anchorPoint = dialog.getAnchorPoint();
		if (anchorPoint != null) {
			anchor = new Point(anchorPoint);
			// The dialog's anchor is in screen coordinates. The arrow is drawn in component
			// coordinates.
			SwingUtilities.convertPointFromScreen(anchor, component);
		}

		double baseX = target.getX();
		double vectorX = baseX - anchor.getX();
		double baseY = target.getY();
		double vectorY = baseY - anchor.getY();

		double length = Math.hypot(vectorX, vectorY);

		double side = 30;
		// Example: center (100, 50) and anchor (100, -150) give vector (0, 200), length 200 and
		// multiplier 0.15. The segment runs from (100, 20) to (100, 80). Rotated a quarter turn
		// about the center it becomes (130, 50) to (70, 50).
		double multiplier = side / length;

		double lineWidthX = multiplier * vectorX;
		double lineWidthY = multiplier * vectorY;

		Line2D.Double line = new Line2D.Double(new Point2D.Double(baseX - lineWidthX, baseY - lineWidthY),
				new Point2D.Double(baseX + lineWidthX, baseY + lineWidthY));

		AffineTransform transform = AffineTransform.getRotateInstance(Math.PI / 2, baseX, baseY);

		Shape rotated = transform.createTransformedShape(line);
		// AffineTransform.createTransformedShape returns a Path2D, so the apex can be appended to
		// the rotated segment.
		Path2D path = (Path2D) rotated;
		path.lineTo(anchor.getX(), anchor.getY());
		path.closePath();

		// Updated as a side effect of every paint. It stays null until the first paint.
		arrowBounds = path.getBounds();

		return new Area(path);
	}
}
