package com.esri.map;

import com.esri.core.geometry.Point;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * This class allows clients to implement map overlays by grabbing the mouse events from the map.
 * Other actions on the map will still be handled by the underlying map.
 * Subclasses should implement the desired functionality by overriding methods.
 */
public abstract class MapOverlay extends JComponent {
    
    private static final long serialVersionUID = 1L;

    /**
     * Forwards the mouse wheel events when the MapOverlay is not active,
     * i.e. does not override the MapOverlay methods.</br>
     *
     */
    class MouseWheelForwarder implements MouseWheelListener {
        public void mouseWheelMoved(MouseWheelEvent e) {
            // active is read on each event. When active, the overridable hook runs and by default
            // passes the event on. When inactive, the hook is bypassed and the event goes straight
            // to the parent.
            if(active) {
                onMouseWheelMoved(e);
            }
            else {
                dispatchMouseWheelEvent(e);
            }
        }
    }
    
    /**
     * Forwards the mouse motional events when the MapOverlay is not active,
     * i.e. does not override the MapOverlay methods.</br>
     *
     */  
    class MouseMotionForwarder implements MouseMotionListener {
        public void mouseDragged(MouseEvent e) {
            // Same rule as the wheel forwarder: subclass hooks run only while active.
            if(active) {
                onMouseDragged(e);
            }
            else {
                dispatchMouseEvent(e);
            }        
        }
        public void mouseMoved(MouseEvent e) {
            if(active) {
                onMouseMoved(e);
            }
            else {
                dispatchMouseEvent(e);
            }  
        }       
    }
    
    /**
     * Forwards the mouse events when the MapOverlay is not active,
     * i.e. does not override the MapOverlay methods.</br>
     *
     */
    class MouseEventForwarder implements MouseListener {
        public void mouseClicked(MouseEvent e) {
            // Every button and crossing event follows the same active check, choosing between the
            // hook and direct dispatch.
            if(active) {
                onMouseClicked(e);
            }
            else {
                dispatchMouseEvent(e);
            }
        }
        public void mouseEntered(MouseEvent e) {
            if(active) {
                onMouseEntered(e);
            }
            else {
                dispatchMouseEvent(e);
            }
        }
        public void mouseExited(MouseEvent e) {
            if(active) {
                onMouseExited(e);
            }
            else {
                dispatchMouseEvent(e);
            }
        }
        public void mousePressed(MouseEvent e) {
            if(active) {
                onMousePressed(e);
            }
            else {
                dispatchMouseEvent(e);
            }
        }
        public void mouseReleased(MouseEvent e) {
            if(active) {
                onMouseReleased(e);
            }
            else {
                dispatchMouseEvent(e);
            }
        }
    }
    
    /**
     * the map associated with this overlay
     */
    private JMap map;
    /**
     * active flag, by default it is active
     */
    private boolean active = true;
        
    /**
     * Creates a <code>MapOverlay</code>
     */
    public MapOverlay() {
        // Non-opaque, so the map painted beneath stays visible wherever onPaint draws nothing.
        setOpaque(false);
        // Listeners are registered once here, so the overlay receives mouse events over its whole
        // area even while inactive.
        addOverlayListeners();
        setVisible(true);
    }
    
    /**
     * Sets the active status. By default the <code>MapOverlay</code>s are active.
     * This value should be set to false temporarily to disable the <code>MapOverlay</code> event handling.
     * @param active the active status of the <code>MapOverlay</code>.
     */
    public void setActive(boolean active) {
        this.active = active;
        // Repainting the map makes onPaint output appear or disappear at once, since
        // paintComponent draws only while active.
        if(map != null) {
            map.repaint();
        }
    }
    
    /**
     * Gets the active status. By default the <code>MapOverlay</code>s are active.
     * @return active the active status of the <code>MapOverlay</code>.
     */
    public boolean isActive() {
        return active;
    }
    
    /**
     * This method is called when a <code>MouseWheelEvent</code> is triggered
     * related to this MapOverlay. By default, a <code>MouseWheelEvent</code> is propagated
     * further.
     * 
     * @param e the <code>MouseWheelEvent</code>
     */
    public void onMouseWheelMoved(MouseWheelEvent e) {
    	// The default passes the event through. A subclass consumes it by overriding without
    	// calling super.
    	dispatchMouseWheelEvent(e);
    }
    
    /**
     * This method is called when a mouse drag <code>MouseEvent</code> is triggered
     * related to this MapOverlay. By default, the <code>MouseEvent</code> is propagated
     * further.
     * 
     * @param e the <code>MouseEvent</code>
     */
    public void onMouseDragged(MouseEvent e) {
        dispatchMouseEvent(e);
    }
        
    /**
     * This method is called when a mouse move <code>MouseEvent</code> is triggered
     * related to this MapOverlay. By default, the <code>MouseEvent</code> is propagated
     * further.
     * 
     * @param e the <code>MouseEvent</code>
     */
    public void onMouseMoved(MouseEvent e) {
    	dispatchMouseEvent(e);
    }
        
    /**
     * This method is called when a mouse click <code>MouseEvent</code> is triggered
     * related to this MapOverlay. By default, the <code>MouseEvent</code> is propagated
     * further.
     * 
     * @param e the <code>MouseEvent</code>
     */
    public void onMouseClicked(MouseEvent e) {
    	dispatchMouseEvent(e);
    }
        
    /**
     * This method is called when a mouse enter <code>MouseEvent</code> is triggered
     * related to this MapOverlay. By default, the <code>MouseEvent</code> is propagated
     * further.
     * 
     * @param e the <code>MouseEvent</code>
     */
    public void onMouseEntered(MouseEvent e) {
    	dispatchMouseEvent(e);
    }
    
    /**
     * This method is called when a mouse exit <code>MouseEvent</code> is triggered
     * related to this MapOverlay. By default, the <code>MouseEvent</code> is propagated
     * further.
     * 
     * @param e the <code>MouseEvent</code>
     */
    public void onMouseExited(MouseEvent e) {
    	dispatchMouseEvent(e);
    }
    
    /**
     * This method is called when a mouse press <code>MouseEvent</code> is triggered
     * related to this MapOverlay. By default, the <code>MouseEvent</code> is propagated
     * further.
     * 
     * @param e the <code>MouseEvent</code>
     */
    public void onMousePressed(MouseEvent e) {
    	dispatchMouseEvent(e);
    }
        
    /**
     * This method is called when a mouse release <code>MouseEvent</code> is triggered
     * related to this MapOverlay. By default, the <code>MouseEvent</code> is propagated
     * further.
     * 
     * @param e the <code>MouseEvent</code>
     */
    public void onMouseReleased(MouseEvent e) {
    	dispatchMouseEvent(e);
    }
    
    /**
     * This method is called when the <code>MapOverlay</code> is removed from the map.
     */
    public void onRemoved() {        
    }
    
    /**
     * This method is called whenever a paint event needs to take place.
     */
    protected void paintComponent(Graphics graphics) {
    	// An inactive overlay draws nothing but still receives mouse events, which the forwarders
    	// pass to the parent.
    	if(active) {
    		onPaint(graphics);
    	}
    }
    
    /**
     * This method is called whenever a paint event needs to take place.
     */
    public void onPaint(Graphics graphics) {
        
    }
    
    /**
     * Gets the map associated with this <code>MapOverlay</code>
     * @return the map associated with this <code>MapOverlay</code>
     */
    public JMap getMap() {
        return map;
    }
    
    /**
     * Gets the mouse position as a <code>Point</code> object in map coordinates
     * @param mousePoint the mouse position in pixel coordinates
     * @return a Point that represents the provided mouse position in map coordinates
     */
    protected Point getMouseMapPoint(Point2D mousePoint) {
        // Needs a map set through setMap. Pixel coordinates are truncated toward zero, e.g. (10.7,
        // 3.2) becomes (10, 3).
        return map.toMapPoint((int)mousePoint.getX(), (int)mousePoint.getY());
    }

    /**
     * Sets the map associated with this <code>MapOverlay</code>
     * @param map the map associated with this <code>MapOverlay</code>
     */
    protected void setMap(JMap map) {
        this.map = map;
        if(this.map != null) {
            // The overlay takes the map's size at this moment. A later map resize is not followed
            // here.
            setSize(map.getSize());
            // Repaints only when active, since an inactive overlay paints nothing.
            if(active) {
                this.map.repaint();
            }
        }
    }

    /**
     * Dispatch a <code>MouseWheelEvent</code> to the parent of this <code>MapOverlay</code>.
     * @param e the initial <code>MouseWheelEvent</code>
     */
    private void dispatchMouseWheelEvent(MouseWheelEvent e) {
        // The parent must be a JComponent or the cast throws. Without a parent the event is
        // dropped.
        JComponent receiver = (JComponent) getParent();
        if (receiver != null) {
            java.awt.Point p = e.getPoint();
            // A new event with the parent as source is dispatched. x and y are copied unchanged,
            // so they match the parent's coordinates only while the overlay sits at the parent's
            // origin.
            receiver.dispatchEvent(new MouseWheelEvent(receiver,e.getID(),e.getWhen(),e.getModifiers(),p.x,p.y,
                    e.getClickCount(),e.isPopupTrigger(),e.getScrollType(),e.getScrollAmount(),e.getWheelRotation()));
        }
    }
        
    /**
     * Dispatch a <code>MouseEvent</code> to the parent of this <code>MapOverlay</code>.
     * @param e the initial <code>MouseEvent</code>
     */
    private void dispatchMouseEvent(MouseEvent e) {
        JComponent receiver = (JComponent) getParent();
        if (receiver != null) {
            java.awt.Point p = e.getPoint();
            // As in the wheel case, the parent becomes the source and the coordinates are not
            // translated.
            receiver.dispatchEvent(new MouseEvent(receiver, e.getID(),e.getWhen(),e.getModifiers(),p.x,p.y
                    ,e.getClickCount(),e.isPopupTrigger()));
        }
    }
    
    /**
     * Adds this <code>MapOverlay</code>'s own listeners
     */
    private void addOverlayListeners() {
        // One forwarder per listener type. Each reads the current active flag on every event, not
        // a copy.
        this.addMouseListener(new MouseEventForwarder());
        this.addMouseMotionListener(new MouseMotionForwarder());
        this.addMouseWheelListener(new MouseWheelForwarder());
    }
}
