package com.esri.map.popup;

import com.esri.core.map.Graphic;
import com.esri.map.JMap;

import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.beans.PropertyVetoException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class PopupPanel extends JInternalFrame implements MapPopup {

	private static final long serialVersionUID = 1L;
	private Color tailColor = new Color(0,0,0,100);
	private boolean movingWithMap;
	private AnchorLayout layoutHelper;
	
	/**
	 * Creates an internal popup window showing the given components for a graphic.
	 * @param map
	 * @param components
	 * @param graphic
	 */
	public PopupPanel(JMap map, JComponent[] components, final Graphic graphic)
	{
		super("Info Popup", true, true);
		
		layoutHelper = new AnchorLayout(map, graphic, this);

		setOpaque(false);

		// Don't show a frame icon
		setFrameIcon(null);
		
		// The border width comes from the layout helper, so the panel frame matches the spacing
		// that helper uses to place the content.
		setBorder(new LineBorder(tailColor, layoutHelper.getSpacing(), false));
		
		JPanel buttonPanel = createButtonPanel();

		// configure layout of the components
		layoutHelper.setPages(components, buttonPanel, 0, 1);

		// configure size of the panel
		JComponent contentComponent = layoutHelper.getContentComponent();
		// The frame is the content size plus the helper's padding, so it has to be set after
		// setPages has sized the content.
		setSize(contentComponent.getWidth() + layoutHelper.getDoubleSpacing(), contentComponent.getHeight() + layoutHelper.getDoubleSpacing());

		// configure location of the panel
		Point pt = layoutHelper.getDefaultLocation(getBounds());
		// getDefaultLocation gives screen coordinates; they are turned into map coordinates because
		// the internal frame is placed inside the map.
		SwingUtilities.convertPointFromScreen(pt, map);
		setLocation(pt);
		
		// build panel layout
		Container contentPane = getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.add(buttonPanel);
		contentPane.add(contentComponent);
	}
	
	/**
	 * Gets the anchor point of the internal popup window.
	 * @return anchor point of the window.
	 */
	public Point getAnchorPoint()
	{
		return layoutHelper.getAnchorPoint();
	}
	
	/**
	 * Gets the center point of the window.
	 * @return center point of the window.
	 */
	public Point getCentrePoint()
	{
		return new Point(getX() + getWidth() / 2, getY() + getHeight() / 2);
	}
	
	/**
	 * Gets the tail color of the popup window
	 * @return tail color.
	 */
	public Color getTailColor()
	{
		return tailColor;
	}

	@Override
	public boolean isMovingWithMap()
	{
		return movingWithMap;
	}

	@Override
	public void setMovingWithMap(boolean moveWithMap)
	{
		this.movingWithMap = moveWithMap;
	}
	
	@Override
	public void setNewGraphic(Graphic newGraphic)
	{
		layoutHelper.setGraphic(newGraphic);
	}

	@Override
	public void close()
	{
		try
		{
			// A vetoed close leaves the popup open; the exception is only printed.
			this.setClosed(true);
		}
		catch (PropertyVetoException e1)
		{
			e1.printStackTrace();
		}
		
	}

	@Override
	public void updateLocation()
	{
		// Only marks the layout invalid; the position is recomputed when the container next lays
		// out.
		invalidate();
	}

	/**
	 * Creates a new JPanel and returns it.
	 * @return JPanel button panel.
	 */
	private JPanel createButtonPanel()
	{
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.add(Box.createHorizontalGlue());

		return buttonPane;
	}

	@Override
	public void setAnchorPoint(Point anchorPoint)
	{
		layoutHelper.setAnchorPoint(anchorPoint);
	}

}
