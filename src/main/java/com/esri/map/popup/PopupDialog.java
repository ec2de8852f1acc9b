/*
 * Shows map popup content in an undecorated, transparent dialog whose window stretches from a
 * content rectangle (baseBounds, in screen coordinates) out to an anchor point, with PopupBorder
 * insets set to the gap between them. Every size or location change edits baseBounds and then goes
 * through repositionBounds, which derives the real window bounds and border insets from
 * baseBounds, MARGIN and the AnchorLayout's anchor. Map extent changes and map drags call
 * refreshAnchor, and owner window moves call onOwnerMoved; both shift baseBounds by the anchor or
 * owner delta only when movingWithMap is set. Presses in the margin ring start an edge resize that
 * later drags apply step by step, and closeDialog detaches the map listeners before firing a
 * closing event.
 */
package com.esri.map.popup;

import com.esri.core.map.Graphic;
import com.esri.map.JMap;
import com.esri.map.MapEvent;
import com.esri.map.MapEventListenerAdapter;
import com.esri.runtime.ArcGISRuntime;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * The setLocation, setSize and setBounds overrides act on baseBounds, not the window, so
 * getLocation and getSize report the stretched window, which can differ from the values passed in.
 */
public class PopupDialog extends JDialog implements MapPopup
{
	private static final long serialVersionUID = 1L;
	
	/* Size of the visible popup border */
	private static final int MARGIN = 10; 
	
	/**
	 * This class manages popup border drawing
	 */
	private PopupBorder popupBorder;
	
	/**
	 * The bounds of popup without including the border margins
	 */
	private Rectangle baseBounds;
	
	/**
	 * This class manages anchor point and contains logic for the default location of the popup
	 */
	private AnchorLayout anchorLayout;
	
	/**
	 * Refreshes the popup position when the map extent changes
	 */
	private class MapExtentListener extends MapEventListenerAdapter
	{
		public void mapExtentChanged(MapEvent event)
		{
			PopupDialog.this.refreshAnchor();
		}
	};
	
	/**
	 * Refreshes the popup position while the mouse is dragged on the map
	 */
	private class MouseDragListener extends MouseMotionAdapter
	{
		public void mouseDragged(MouseEvent e)
		{
			PopupDialog.this.refreshAnchor();
		}
	};
	
	/**
	 * Keep popup location relative to owner in the case where the main application window is moved
	 */
	private class ComponentMoveListener extends ComponentAdapter
	{
		public void componentMoved(ComponentEvent e)
		{
			PopupDialog.this.onOwnerMoved();
		}
	};
	
	private JPanel titleBar;
	private JLabel titleLabel;
	private MapExtentListener mapListener;
	private ComponentMoveListener ownerMoveListener;
	private MouseDragListener dragListener;
	private JMap map;
	/**
	 * Screen anchor at the last refresh that left the popup shown; refreshAnchor measures anchor
	 * movement from it, and setAnchorPoint, setNewGraphic and onOwnerMoved reset it so their own
	 * changes are not counted again.
	 */
	private Point lastAnchor;
	/**
	 * Owner window location at the last owner move, used by onOwnerMoved to compute how far the
	 * owner travelled.
	 */
	private Point ownerLocation;
	/**
	 * When false, map and owner movement leave baseBounds in place and only the window and border
	 * stretch to follow the anchor.
	 */
	private boolean movingWithMap;
	/**
	 * Set to true only by the map constructor; when true, init and setAnchorPoint place the
	 * content at the anchor layout's default location.
	 */
	private boolean anchored;
	
	/**
	 * This state is used by PopupDialog to move and resize the popup
	 */
	protected Point _currentLocation;
	/**
	 * Outcode bits of the press point relative to baseBounds, naming the edges a drag resizes;
	 * zero when the press was inside baseBounds.
	 */
	private int resizeEdges;
	/**
	 * True while a press-drag moves the whole popup; handleMousePress copies it from movable.
	 */
	private boolean moving;
	/**
	 * baseBounds grown by MARGIN on every side, rebuilt after each size or location change and on
	 * mouse release; updateResizeCursor shows resize cursors only inside it.
	 */
	protected Rectangle _resizingBounds;
	
	/**
	 * Whether dragging inside the popup moves it; always false here
	 */
	private boolean movable = false;
	
	/**
	 * Standalone demo without a map or anchoring; the content's top-left is placed at the anchor,
	 * so the anchor lies inside the margin ring and the border keeps plain MARGIN insets.
	 */
	public static void main(String[] args)
	{
		JTextField label = new JTextField("Test Text");
		PopupDialog d = new PopupDialog(new JComponent[] { label });
		d.setAnchorPoint(new Point(926,600));
		d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		d.setSize(400, 300);
		d.setLocation(d.getAnchorPoint());
		d.setVisible(true);
	}

	/**
	 * Unanchored popup without a map: no map listeners are attached, and the content keeps the
	 * size init gives it at the default baseBounds origin.
	 */
	public PopupDialog(JComponent[] content)
	{
		anchorLayout = new AnchorLayout(this);
		anchored = false;
		init(content);
	}
	
	public PopupDialog(JMap map, JComponent[] content, Graphic graphic)
	{
		super((Frame) (map != null ? map.getTopLevelAncestor() : null), "", false, PopupConfig.getGraphicsConfiguration());
		anchored = true;
		AnchorLayout layout = getAnchorLayout();
		layout.setMap(map);
		layout.setGraphic(graphic);
		// lastAnchor and ownerLocation are captured before init so the first refresh or owner move
		// measures its delta from the starting position.
		lastAnchor = layout.getAnchorPoint();
		ownerLocation = getOwner().getLocation();
		init(content);
		attachMap(map);
	}

	public Point getAnchorPoint()
	{
		return getAnchorLayout().getAnchorPoint();
	}

	/**
	 * Relocates the content to the default location only for anchored popups; otherwise baseBounds
	 * stay put and repositionBounds just stretches window and border toward the new anchor.
	 * lastAnchor is reset afterwards so the next map refresh does not shift the popup by this
	 * jump.
	 */
	public void setAnchorPoint(Point anchorPoint)
	{
		AnchorLayout layout = getAnchorLayout();
		layout.setAnchorPoint(anchorPoint);
		if (anchored)
			this.setLocation(layout.getDefaultLocation(layout.getContentComponent().getBounds()));
		this.repositionBounds(0, 0);
		lastAnchor = layout.getAnchorPoint();
	}

	public boolean isMovingWithMap()
	{
		return movingWithMap;
	}

	public void setMovingWithMap(boolean moveWithMap)
	{
		this.movingWithMap = moveWithMap;
	}

	public void setTitle(String title)
	{
		// titleLabel is null until createTitleBar runs; a title set before then reaches only the
		// dialog, and createTitleBar copies it through getTitle.
		if(titleLabel != null) titleLabel.setText(title);
		super.setTitle(title);
	}
	
	/**
	 * Moves the content rectangle, not the window: the window's top-left lands MARGIN above and
	 * left of (x, y), or at the anchor if it lies further out.
	 */
	public void setLocation(int x, int y)
	{
		this.getBaseBounds().setLocation(x, y);
		repositionBounds(0, 0);
		updateResizingBounds();
	}
	
	public void setLocation(Point p)
	{
		this.setLocation(p.x, p.y);
	}
	
	public void setSize(Dimension d)
	{
		this.getBaseBounds().setSize(d);
		repositionBounds(0, 0);
		updateResizingBounds();
	}
	
	public void setSize(int width, int height)
	{
		this.getBaseBounds().setSize(width, height);
		repositionBounds(0, 0);
		updateResizingBounds();
	}
	
	/**
	 * Replaces baseBounds outright, unlike setLocation and setSize, which edit the existing
	 * rectangle.
	 */
	public void setBounds(int x, int y, int width, int height)
	{
		baseBounds = new Rectangle(x, y, width, height);
		repositionBounds(0, 0);
		updateResizingBounds();
	}

	public void setBounds(Rectangle r)
	{
		this.setBounds(r.x, r.y, r.width, r.height);
	}
	
	/**
	 * Re-anchors to the new graphic without moving the content; only the window and border stretch
	 * to the new anchor, and lastAnchor is reset so the next refresh starts from it.
	 */
	public void setNewGraphic(Graphic newGraphic)
	{
		getAnchorLayout().setGraphic(newGraphic);
		lastAnchor = getAnchorLayout().getAnchorPoint();
		this.repositionBounds(0, 0);
	}

	public void close()
	{
		closeDialog();
	}

	/**
	 * Skips hidden popups; refreshAnchor repositions a popup before it makes it visible.
	 */
	public void updateLocation()
	{
		if (this.isVisible())
			this.repositionBounds(0, 0);
	}
	
	protected void init(JComponent[] content)
	{
		this.setLayout(null);
		// Undecorated with a fully transparent background, so in the stretched window only what
		// the content pane and its border paint is visible.
		this.setUndecorated(true);
		this.setBackground(new Color(0, 0, 0, 0));
		
		JComponent contentPane = (JComponent) getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.setBorder(this.getPopupBorder());
		contentPane.add(createTitleBar());
		
		AnchorLayout layout = this.getAnchorLayout();
		layout.setPages(content, titleBar, 2, 3);
		
		JComponent contentComponent = layout.getContentComponent();
		contentPane.add(contentComponent);
		
		// The initial base size is the content component's size plus the layout's double spacing;
		// this setSize also creates baseBounds and _resizingBounds, which the mouse handlers below
		// rely on.
		setSize(contentComponent.getWidth() + layout.getDoubleSpacing(), contentComponent.getHeight() + layout.getDoubleSpacing());
		if (anchored)
			setLocation(layout.getDefaultLocation(contentComponent.getBounds()));
			
		// Drags either resize or move, depending on the state handleMousePress set; plain mouse
		// moves only update the cursor.
		contentPane.addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseDragged(MouseEvent e)
			{
				PopupDialog.this.handleDrag(e);
			}

			public void mouseMoved(MouseEvent e)
			{
				PopupDialog.this.updateResizeCursor(e);
			}
		});

		contentPane.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				PopupDialog.this.handleMousePress(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				// Ends any move or resize: the highlight is cleared, the content shown again and
				// the resize ring rebuilt from the final baseBounds.
				moving = false;
				PopupDialog.this.getPopupBorder().setHighlighted(false);
				PopupDialog.this.setContentVisible(true);
				PopupDialog.this.updateResizingBounds();
				PopupDialog.this.repaint();
			}

			public void mouseExited(MouseEvent e)
			{
				updateResizeCursor(e);
			}
		});
		
		// Title bar colors follow window focus, switching between active and inactive caption
		// colors.
		this.addWindowFocusListener(new WindowFocusListener()
		{
			public void windowLostFocus(WindowEvent e)
			{
				titleBar.setBackground(SystemColor.inactiveCaption);
				titleLabel.setForeground(SystemColor.inactiveCaptionText);
			}
			
			public void windowGainedFocus(WindowEvent e)
			{
				/*
				 * On Linux the look-and-feel caption colors are used
				 * instead of the system caption colors.
				 */

				if(ArcGISRuntime.isLinux())
				{
					titleBar.setBackground(UIManager.getColor("activeCaption"));
					titleLabel.setForeground(UIManager.getColor("activeCaptionText"));
				}
				else
				{
					titleBar.setBackground(SystemColor.activeCaption);
					titleLabel.setForeground(SystemColor.activeCaptionText);
				}
			}
		});
	}

	/**
	 * Deltas are measured from the previous drag event, not from the press, because
	 * _currentLocation is updated at the end; handleMousePress must have run first to set it.
	 * Example: a press at (500,400), then drags to (505,398) and (510,398), apply (5,-2) then
	 * (5,0).
	 */
	protected void handleDrag(MouseEvent e)
	{
		Point newPoint = e.getLocationOnScreen();
		int dx = newPoint.x - _currentLocation.x;
		int dy = newPoint.y - _currentLocation.y;
		// When not moving, the dragged edges are resized and the window rebuilt from the new
		// baseBounds; after a press inside the content resizeEdges is zero, so nothing changes.
		if (!moving)
		{
			resizeBy(dx, dy);
			repositionBounds(0, 0);
		}
		else
			repositionBounds(dx, dy);
		_currentLocation = newPoint;
	}

	/**
	 * A press inside baseBounds selects moving, which movable keeps false; a press in the margin
	 * ring or in the stretch toward the anchor records outcode edges for resizing. For example, a
	 * press above and left of the content gives OUT_LEFT|OUT_TOP, so drags move the top-left
	 * corner.
	 */
	protected void handleMousePress(MouseEvent e)
	{
		_currentLocation = e.getLocationOnScreen();
		if (baseBounds.contains(_currentLocation))
		{
			moving = movable;
			resizeEdges = 0;
		}
		else
		{
			moving = false;
			resizeEdges = baseBounds.outcode(_currentLocation);
		}
		// While moving, the content and title bar are hidden and the border highlighted;
		// mouseReleased reverses this.
		setContentVisible(!moving);
		getPopupBorder().setHighlighted(moving);
	}
	
	private void setContentVisible(boolean visible)
	{
		getAnchorLayout().getContentComponent().setVisible(visible);
		titleBar.setVisible(visible);
	}
	
	/**
	 * The map constructor relies on this lazy creation, since only the content-only constructor
	 * assigns anchorLayout directly.
	 */
	private AnchorLayout getAnchorLayout()
	{
		if (anchorLayout == null)
			anchorLayout = new AnchorLayout(this);
		return anchorLayout;
	}
	
	private PopupBorder getPopupBorder()
	{
		if (popupBorder == null)
			popupBorder = new PopupBorder(this, MARGIN);
		return popupBorder;
	}
	
	private Rectangle getBaseBounds()
	{
		// The default rectangle starts at (MARGIN, MARGIN) with zero size, so the first setSize or
		// setLocation has a rectangle to edit.
		if(baseBounds == null) baseBounds = new Rectangle(MARGIN, MARGIN, 0, 0);
		return baseBounds;
	}

	private void updateResizingBounds()
	{
		_resizingBounds = new Rectangle(baseBounds);
		_resizingBounds.grow(MARGIN, MARGIN);
	}
	
	/**
	 * Moves only the edges flagged in resizeEdges: a left or top drag shifts the origin and
	 * changes the size by the opposite amount, so the opposite edge stays fixed. Example: OUT_LEFT
	 * with dx = -5 turns x 100, width 200 into x 95, width 205.
	 */
	private void resizeBy(int dx, int dy)
	{
		if ((resizeEdges & Rectangle.OUT_LEFT) == Rectangle.OUT_LEFT)
		{
			baseBounds.x += dx;
			baseBounds.width -= dx;
		}
		if ((resizeEdges & Rectangle.OUT_RIGHT) == Rectangle.OUT_RIGHT)
			baseBounds.width += dx;
		if ((resizeEdges & Rectangle.OUT_TOP) == Rectangle.OUT_TOP)
		{
			baseBounds.y += dy;
			baseBounds.height -= dy;
		}
		if ((resizeEdges & Rectangle.OUT_BOTTOM) == Rectangle.OUT_BOTTOM)
			baseBounds.height += dy;
	}
	
	/**
	 * Translates baseBounds by (dx, dy), grows a copy by MARGIN and checks which sides of that
	 * ring the anchor lies beyond. On those sides the border inset becomes the gap from content to
	 * anchor and the window edge is the anchor; elsewhere the inset is MARGIN and the window edge
	 * is the ring. Example: baseBounds (100,100,200,150) and anchor (50,300) give
	 * OUT_LEFT|OUT_BOTTOM, left and bottom insets of 50, and window bounds (50,90,260,210).
	 */
	private void repositionBounds(int dx, int dy)
	{
		// Does nothing until baseBounds exists, which the first setter call creates.
		if (baseBounds != null)
		{
			baseBounds.translate(dx, dy);
			Rectangle r = new Rectangle(baseBounds);
			r.grow(MARGIN, MARGIN);
			AnchorLayout layout = this.getAnchorLayout();
			PopupBorder border = getPopupBorder();
			Point anchorPoint = layout.getAnchorPoint();
			
			// With no anchor no edges are set, so the window is just the margin ring.
			int edges = anchorPoint != null ? r.outcode(anchorPoint) : 0;
			
			int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
			
			if ((edges & Rectangle.OUT_LEFT) == Rectangle.OUT_LEFT)
				border.setLeftInset(baseBounds.x - anchorPoint.x);
			else
				border.setLeftInset(MARGIN);
			
			if ((edges & Rectangle.OUT_RIGHT) == Rectangle.OUT_RIGHT)
				border.setRightInset(anchorPoint.x - (baseBounds.x + baseBounds.width));
			else
				border.setRightInset(MARGIN);
			
			if ((edges & Rectangle.OUT_TOP) == Rectangle.OUT_TOP)
				border.setTopInset(baseBounds.y - anchorPoint.y);
			else
				border.setTopInset(MARGIN);
			
			if ((edges & Rectangle.OUT_BOTTOM) == Rectangle.OUT_BOTTOM)
				border.setBottomInset(anchorPoint.y - (baseBounds.y + baseBounds.height));
			else
				border.setBottomInset(MARGIN);
			
			if ((edges & Rectangle.OUT_LEFT) == Rectangle.OUT_LEFT)
				x1 = anchorPoint.x;
			else
				x1 = r.x;
			
			if ((edges & Rectangle.OUT_RIGHT) == Rectangle.OUT_RIGHT)
				x2 = anchorPoint.x;
			else
				x2 = baseBounds.x + baseBounds.width + MARGIN;
				
			if ((edges & Rectangle.OUT_TOP) == Rectangle.OUT_TOP)
				y1 = anchorPoint.y;
			else
				y1 = baseBounds.y - MARGIN;
				
			if ((edges & Rectangle.OUT_BOTTOM) == Rectangle.OUT_BOTTOM)
				y2 = anchorPoint.y;
			else
				y2 = baseBounds.y + baseBounds.height + MARGIN;
			
			// super.setBounds bypasses the override, which would otherwise treat these window
			// bounds as new baseBounds.
			super.setBounds(x1, y1, x2 - x1, y2 - y1);
			
			// Revalidate popup content after the bounds change
			JComponent c = layout.getContentComponent();
			if (c != null)
				c.revalidate();
		}
	}

	private JPanel createTitleBar()
	{
		titleBar = new JPanel();
		titleBar.setBackground(SystemColor.activeCaption);
		titleBar.setForeground(SystemColor.activeCaptionText);
		titleBar.setBorder(BorderFactory.createLineBorder(SystemColor.activeCaptionBorder));
		titleBar.setLayout(new BoxLayout(titleBar, BoxLayout.X_AXIS));
		titleLabel = new JLabel(this.getTitle());
		// The label between two glues is centered in the title bar, with the close button added at
		// the right end.
		titleBar.add(Box.createHorizontalGlue());
		titleBar.add(titleLabel);
		titleBar.add(Box.createHorizontalGlue());
		
		ImageIcon down = null, roll = null;
		// If an icon read throws IOException, the trace is printed and the button falls back to
		// the text X; a missing rollover icon only leaves rollover off.
		try { 
			down = new ImageIcon(ImageIO.read(getClass().getResource("/com/esri/map/resources/close.png")));
			roll = new ImageIcon(ImageIO.read(getClass().getResource("/com/esri/map/resources/close_select.png")));
		} catch (IOException e) {
			e.printStackTrace();
		}
		JButton close = null;
		if (down == null)
			close = new JButton("X");
		else
		{
			close = new JButton(down);
			close.setBorder(null);
		}
		close.setBackground(SystemColor.activeCaption);
		if (roll != null)
		{
			close.setRolloverIcon(roll);
			close.setRolloverEnabled(true);
		}
		close.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				PopupDialog.this.closeDialog();
			}
		});
		titleBar.add(close);
		return titleBar;
	}
	
	/**
	 * Hides first, then removes the map, drag and owner listeners so refreshAnchor cannot make the
	 * popup visible again; the WINDOW_CLOSING event lets window listeners and the default close
	 * operation act.
	 */
	protected void closeDialog()
	{
		this.setVisible(false);
		if (map != null)
		{
			map.removeMapEventListener(mapListener);
			map.removeMouseMotionListener(dragListener);
			map.getTopLevelAncestor().removeComponentListener(ownerMoveListener);
		}
		this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * A null map registers nothing and leaves the map field null, which closeDialog checks before
	 * detaching.
	 */
	private void attachMap(JMap map)
	{
		if (map != null)
		{
			this.map = map;
			mapListener = new MapExtentListener();
			map.addMapEventListener(mapListener);
			dragListener = new MouseDragListener();
			map.addMouseMotionListener(dragListener);
			ownerMoveListener = new ComponentMoveListener();
			map.getTopLevelAncestor().addComponentListener(ownerMoveListener);
		}
	}
	
	/**
	 * Converts the screen anchor into map coordinates; if it falls outside the map's area the
	 * popup is hidden and lastAnchor kept, so when it returns, all movement made while hidden is
	 * applied at once. Example with movingWithMap: lastAnchor (400,300) and a new anchor (420,290)
	 * shift baseBounds by (20,-10).
	 */
	private void refreshAnchor()
	{
		boolean shouldShow = true;
		int dx = 0, dy = 0;
		if (map != null)
		{
			Point anchorPoint = getAnchorPoint();
			Point mapPoint = (Point) anchorPoint.clone();
			SwingUtilities.convertPointFromScreen(mapPoint, map);
			if (!new Rectangle(map.getSize()).contains(mapPoint))
				shouldShow = false;
			else if (movingWithMap)
			{
				dx = anchorPoint.x - lastAnchor.x;
				dy = anchorPoint.y - lastAnchor.y;
			}
			if (shouldShow)
				lastAnchor = anchorPoint;
		}
		repositionBounds(dx, dy);
		this.setVisible(shouldShow);
	}
	
	/**
	 * Shifts the content by the owner's movement only when movingWithMap; ownerLocation and
	 * lastAnchor are updated either way, so a following refreshAnchor does not count the owner
	 * move a second time.
	 */
	private void onOwnerMoved()
	{
		int dx = 0, dy = 0;
		Point pt = getOwner().getLocation();
		if (movingWithMap)
		{
			dx = pt.x - ownerLocation.x;
			dy = pt.y - ownerLocation.y;
		}
		ownerLocation = pt;
		lastAnchor = getAnchorPoint();
		repositionBounds(dx, dy);
	}

	/**
	 * Shows a resize cursor only inside _resizingBounds, outside baseBounds, and when the dialog
	 * is resizable; corners get diagonal cursors and sides straight ones, and anything else gets
	 * the default cursor.
	 */
	private void updateResizeCursor(MouseEvent e)
	{
		Cursor cursor = Cursor.getDefaultCursor();
		if (_resizingBounds.contains(e.getLocationOnScreen()))
		{
			int outcode = baseBounds.outcode(e.getLocationOnScreen());
			if (isResizable())
			{
				if ((outcode & Rectangle.OUT_LEFT) == Rectangle.OUT_LEFT)
				{
					if ((outcode & Rectangle.OUT_TOP) == Rectangle.OUT_TOP)
						cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
					else if ((outcode & Rectangle.OUT_BOTTOM) == Rectangle.OUT_BOTTOM)
						cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
					else
						cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
				}
				else if ((outcode & Rectangle.OUT_RIGHT) == Rectangle.OUT_RIGHT)
				{
					if ((outcode & Rectangle.OUT_TOP) == Rectangle.OUT_TOP)
						cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
					else if ((outcode & Rectangle.OUT_BOTTOM) == Rectangle.OUT_BOTTOM)
						cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
					else
						cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
				}
				else if ((outcode & Rectangle.OUT_TOP) == Rectangle.OUT_TOP)
				{
					if ((outcode & Rectangle.OUT_LEFT) == Rectangle.OUT_LEFT)
						cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
					else if ((outcode & Rectangle.OUT_RIGHT) == Rectangle.OUT_RIGHT)
						cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
					else
						cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
				}
				else if ((outcode & Rectangle.OUT_BOTTOM) == Rectangle.OUT_BOTTOM)
				{
					if ((outcode & Rectangle.OUT_LEFT) == Rectangle.OUT_LEFT)
						cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
					else if ((outcode & Rectangle.OUT_RIGHT) == Rectangle.OUT_RIGHT)
						cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
					else
						cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
				}
			}
		}
		setCursor(cursor);
	}
}
