/*
 * Works out where a map popup should sit on screen and pages its content. The anchor is either a
 * fixed screen point or the envelope center of a graphic, converted through the map to screen
 * coordinates. A drag offset is kept in map units, so the anchor follows the graphic as the map
 * pans or zooms. setGraphic and setDragOffset both call popup.updateLocation, so the popup
 * repositions as soon as the anchor changes. For several pages, content becomes a CardLayout
 * panel; PageAction buttons flip cards and keep pageIndex and the "x of y" label in step.
 */
package com.esri.map.popup;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Proximity2DResult;
import com.esri.core.geometry.Transformation2D;
import com.esri.core.map.Graphic;
import com.esri.map.JMap;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class AnchorLayout {
   private static final int OFFSET = 60;
   private JMap map;
   private Graphic graphic;
   private int spacing = 10;
   private JComponent content;
   private int pageIndex;
   private int pageCount;
   private JLabel pageLabel;
   private MapPopup popup;
   private double offsetX;
   private double offsetY;
   private Point anchorPoint;

   public AnchorLayout(MapPopup mapPopup) {
      this.popup = mapPopup;
   }
   
   public AnchorLayout(JMap map, Graphic graphic, MapPopup mapPopup) {
      this(mapPopup);
      this.map = map;
      this.graphic = graphic;
   }
   
   public int getSpacing() {
      return spacing;
   }
   
   public int getDoubleSpacing() {
      return spacing * 2;
   }
   
   public JComponent getContentComponent() {
      return content;
   }
   
   /**
    * Result is in screen coordinates. The copy keeps callers from changing the stored anchor.
    */
   public Point getAnchorPoint() {    
      // An anchor set by setAnchorPoint wins; otherwise null until both map and graphic are set.
      Point screenPoint = (anchorPoint != null) ? new Point(anchorPoint) : null;

      if ((screenPoint == null) && (graphic != null) && (map != null)) {
         // get the graphic's reference point
         com.esri.core.geometry.Point graphicPoint = getGraphicCenter();

         // apply a drag offset if necessary
         Transformation2D toScreen = new Transformation2D();
         // The shift subtracts the offset stored by setDragOffset, so the center moves back onto
         // the vertex nearest the drag point.
         toScreen.shift(-offsetX, -offsetY);      
         graphicPoint.applyTransformation(toScreen);
         
         // transform the map point to screen coordinates
         com.esri.core.geometry.Point mapPoint = map.toScreenPoint(graphicPoint);

         // return a point in AWT format
         screenPoint = new Point((int)mapPoint.getX(),(int)mapPoint.getY());
         // map.toScreenPoint gives coordinates relative to the map component; this converts them
         // to the whole screen.
         SwingUtilities.convertPointToScreen(screenPoint, map);
      }
      
      return screenPoint;      
   }
   
   public void setDragOffset(Point locationOnScreen) {
      // Changes the caller's Point in place to map-component coordinates. Needs map and graphic to
      // be non-null.
      SwingUtilities.convertPointFromScreen(locationOnScreen, map);
      com.esri.core.geometry.Point graphicCenter = getGraphicCenter();
      com.esri.core.geometry.Point mapLoc = findNearestPoint(locationOnScreen);
      // Stores center minus nearest coordinate, in map units. getAnchorPoint subtracts it again
      // to recover that coordinate.
      offsetX = (graphicCenter.getX()) - (mapLoc.getX());  
      offsetY = (graphicCenter.getY()) - (mapLoc.getY());  
      popup.updateLocation();
   }
   
   public void setMap(JMap map) {
      this.map = map;
   }
   
   /**
    * Anchors the popup at a fixed screen point instead of the graphic; null goes back to the graphic.
    */
   public void setAnchorPoint(Point anchorPoint) {
      // Stores a copy, so later changes to the caller's Point do not move the anchor.
      this.anchorPoint = (anchorPoint != null) ? new Point(anchorPoint) : null;
   }

   /**
    * Tells whether the anchor follows a graphic on a map.
    */
   public boolean isActive() {
      // Checks map only; a map with no graphic still counts as active.
      return map != null;
   }
   
   public void setGraphic(Graphic graphic) {
      // A new graphic drops the old drag offset, so its anchor starts at its own center.
      offsetX = 0;
      offsetY = 0;
      this.graphic = graphic;
      popup.updateLocation();
   }

   /**
    * Puts the popup 60 pixels below or right of the anchor when there is too little room above or
    * to the left, and otherwise above or left. Example: anchor (100,500) and a 200x300 frame give
    * y = 500-300-60 = 140 and x = 100+60 = 160. A null anchor gives (0,0).
    */
   public Point getDefaultLocation(Rectangle popupFrameBounds) {      
      Point p = getAnchorPoint();
      int x = 0;
      int y = 0;
      
      if (p != null) {
         if (p.getY() < (popupFrameBounds.getHeight() + OFFSET))
            y = (int)(p.getY() + OFFSET);
         else
            y = (int)(p.getY() - popupFrameBounds.getHeight() - OFFSET);
   
         if (p.getX() < popupFrameBounds.getWidth() + OFFSET)
            x = (int)(p.getX() + OFFSET);
         else
            x = (int)(p.getX() - popupFrameBounds.getWidth() - OFFSET);
      }
      
      p = new Point(x,y);
      
      return p;
   }

   public boolean hasMultiplePages() {
      return pageCount > 1;
   }
   
   /**
    * pages must hold at least one component. labelIndex and arrowsIndex are insertion positions in
    * pageControl.
    */
   public void setPages(JComponent[] pages, JComponent pageControl, int labelIndex, int arrowsIndex) {  
      pageCount = pages.length;

      if (pageCount == 1) {
         content = pages[0];
         
         if (content instanceof PopupView)
            ((PopupView)content).setZoomHelper(this);
         
      } else {
         // add all pages to a CardLayout
         CardLayout layout = new CardLayout();
         content = new JPanel(layout);
         content.setSize(pages[0].getSize());
         int index = 0;

         for(JComponent page : pages) {
            if (page instanceof PopupView)
               ((PopupView)page).setZoomHelper(this);   
            
            // Cards are named "0", "1", … in array order.
            content.add(page, new Integer(index++).toString());
         }

         // start on the first page
         layout.first(content);
         // pageIndex is one-based for the label; going from 0 to 1 matches the first card shown.
         pageIndex++;

         // customize the base pane of the popup window
         if (pageControl != null) {
            try {
               // add prev/next buttons
               PageAction nextAction = new PageAction("",  new ImageIcon(ImageIO.read(getClass().getResource("/com/esri/map/resources/GenericBlackRightArrowNoTail16.png"))), true);
               addPagerButton(pageControl, arrowsIndex, nextAction, new ImageIcon(ImageIO.read(getClass().getResource("/com/esri/map/resources/GenericBlackRightArrowNoTail16Pressed.png"))));
               PageAction prevAction = new PageAction("",  new ImageIcon(ImageIO.read(getClass().getResource("/com/esri/map/resources/GenericBlackLeftArrowNoTail16.png"))), false);
               // Both buttons go in at the same arrowsIndex, so prev, added second, ends up left
               // of next.
               addPagerButton(pageControl, arrowsIndex, prevAction, new ImageIcon(ImageIO.read(getClass().getResource("/com/esri/map/resources/GenericBlackLeftArrowNoTail16Pressed.png"))));
            } catch (IOException e) {
               // If an icon fails to load, the buttons after it are skipped, but the page label is
               // still added.
               e.printStackTrace();
            }

            // add a label showing "x of y"
            pageLabel = new JLabel(String.format(" (%d of %d)", pageIndex, pageCount));
            pageControl.add(pageLabel, labelIndex);
         }
      }
   }
   
   private void addPagerButton(JComponent pageControl, int arrowsIndex, PageAction action, ImageIcon pressedIcon) {
      JButton button = new JButton(action);
      button.setBorderPainted(false);
      button.setContentAreaFilled(false);
      button.setPressedIcon(pressedIcon);
      // Expects the action's icon to be an ImageIcon; its size sets the button size, so the
      // borderless button is only as large as the arrow.
      ImageIcon icon = (ImageIcon)action.getValue(Action.SMALL_ICON);
      button.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
      pageControl.add(button, arrowsIndex);     
   }
   
   private com.esri.core.geometry.Point getGraphicCenter() {
      Envelope env = new Envelope();
      // Uses the center of the bounding envelope, which may lie outside the geometry, for example
      // with an L-shaped polygon.
      graphic.getGeometry().queryEnvelope(env);
      return env.getCenter();
   }
   
   private com.esri.core.geometry.Point findNearestPoint(Point locationOnScreen) {
      com.esri.core.geometry.Point p = map.toMapPoint(locationOnScreen.x, locationOnScreen.y);
      // Snaps the map point to a coordinate of the graphic's geometry; setDragOffset measures the
      // offset from that coordinate.
      Proximity2DResult nearestVertex = GeometryEngine.getNearestCoordinate(graphic.getGeometry(), p, true);
      return nearestVertex.getCoordinate();
   }

   class PageAction extends AbstractAction {
      private static final long serialVersionUID = 1L;
      private boolean forward;
      
      public PageAction(String text, Icon icon, boolean fwd) {
         super(text, icon);
         forward = fwd;
      }
   
      @Override
      public void actionPerformed(ActionEvent e) {
         // Only reached when content is the CardLayout panel built by setPages.
         CardLayout layout = (CardLayout)content.getLayout();
         
         if (forward) {
            layout.next(content);
            pageIndex++;
            
            // Wraps like CardLayout.next: with 3 pages, stepping forward from page 3 gives 4,
            // which resets to 1.
            if (pageIndex > pageCount)
               pageIndex = 1;

         } else {
            layout.previous(content);
            pageIndex--;
   
            // Going back from page 1 gives 0, which wraps to pageCount, matching
            // CardLayout.previous moving to the last card.
            if (pageIndex < 1)
               pageIndex = pageCount;
         }
         
         if (pageLabel != null)
            pageLabel.setText(String.format(" (%d of %d)", pageIndex, pageCount));           
      }
   }
}
