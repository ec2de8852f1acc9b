package com.esri.core.internal.ui;

import com.esri.map.LocationOnMap;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HtmlPaneFactory {

  /**
   * Creates a text pane with an HTML content.
   * 
   * @param webContent
   *          a String object that defines HTML content.
   * @param parent
   *          The component with which to associate the resulting text pane.
   * @param location
   *          A LocationOnMap object with which to associate the resulting text pane. 
   *          
   * @return A JTextPane object that is placed in the given parent at the given location.
   * 
   */
  public static JTextPane createHtmlPane(String webContent, JComponent parent,
      LocationOnMap location) {
    // The default height is 30 pixels and the width follows the parent's current width, so a
    // parent that is not laid out yet gives a zero width.
    return createHtmlPane(webContent, parent, location, new Dimension(parent.getWidth(), 30));
  }
  
  /**
   * Creates a text pane with an HTML content.
   * 
   * @param webContent
   *          a String object that defines HTML content.
   * @param parent
   *          The component with which to associate the resulting text pane.
   * @param location
   *          A LocationOnMap object with which to associate the resulting text pane.
   * @param dimension
   *          The initial size of the JTextPane.
   * 
   * @return A JTextPane object that is placed in the given parent at the given location.
   * 
   */
  public static JTextPane createHtmlPane(String webContent, JComponent parent,
      LocationOnMap location, Dimension dimension) {
    final JTextPane txtMessage = new JTextPane();
    // A null content yields a bare pane with default settings, no HTML type, no link listener, no
    // size and no position.
    if (null == webContent) {
      return txtMessage;
    }
    /* setup the HTML text field to display the hyperlink */
    txtMessage.setContentType("text/html");
    txtMessage.setEditable(false);
    txtMessage.setOpaque(false);
    txtMessage.setText(webContent);
    txtMessage.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e == null)
          return;
        // Activating a link opens it through UrlLauncher, hovering shows its URL as a tooltip, and
        // leaving clears that tooltip.
        if (HyperlinkEvent.EventType.ACTIVATED == e.getEventType())
          UrlLauncher.open(e.getURL().toString());
        else if (HyperlinkEvent.EventType.ENTERED == e.getEventType())
          txtMessage.setToolTipText(e.getURL().toString());
        else if (HyperlinkEvent.EventType.EXITED == e.getEventType())
          txtMessage.setToolTipText(null);
      }
    });
    /* set the editor dimension */
    txtMessage.setSize(dimension);
    /* align the component based on the given LocationOnMap */
    alignComponent(txtMessage, parent, location);
    return txtMessage;
  }

  public static void alignComponent(JComponent component, JComponent parent,
      LocationOnMap location) {
    int x = 0, y = 0;
    // Id 1 uses the location's own x and y, 2 pins to the bottom-left, 8 to the top-right and 16
    // to the bottom-right. Any other id leaves the component at 0,0.
    switch (location.getId()) {
    case LocationOnMap.ABSOLUTE_POSITION_ID:
      x = location.x;
      y = location.y;
      break;
    case LocationOnMap.BOTTOM_LEFT_ID:
      y = parent.getHeight() - component.getHeight();
      break;
    case LocationOnMap.TOP_RIGHT_ID:
      x = parent.getWidth() - component.getWidth();
      break;
    case LocationOnMap.BOTTOM_RIGHT_ID:
      x = parent.getWidth() - component.getWidth();
      y = parent.getHeight() - component.getHeight();
      break;
    }
    component.setLocation(x, y);
  }

}
