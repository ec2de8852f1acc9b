/*
 * Drives the popup classes through Swing on one map window that the tests share. openMap builds a
 * web mercator JMap with a GraphicsLayer in a 600 by 400 frame once, and tests add graphics to
 * that layer and open PopupDialog, PopupPanel or PopupView on them. Work on components runs inside
 * invokeAndWait, and settle() drains the event queue before assertions read positions or contents.
 * find() walks the component tree to reach tables, buttons, labels and calendars inside the views.
 * Answers turns asynchronous feature-layer callbacks into queue entries that the test waits on
 * with a timeout.
 */
package com.esri.map.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.codehaus.jackson.JsonParser;
import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.map.ArcGISFeatureLayer;
import com.esri.map.ArcGISPopupInfo;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.map.GraphicsLayer;
import com.esri.map.JMap;
import com.esri.map.QueryMode;

import stubserver.RestServer;

/**
 * Popups on a map in a window. Needs an X display (Xvfb) and the JOGL natives (x86-64 Linux only).
 */
public class PopupTest {

	/**
	 * These are static so that the window opened once in openMap serves the whole class. Graphics
	 * added to layer by one test are never removed, so they stay for the tests after it.
	 */
	private static JFrame frame;
	private static JMap map;
	private static GraphicsLayer layer;

	@BeforeClass
	public static void openMap() throws Exception {
		// Skips every test of the class unless os.arch is amd64.
		Assume.assumeTrue("JOGL 2.0-rc11 has no natives for " + System.getProperty("os.arch"),
				"amd64".equals(System.getProperty("os.arch")));
		SwingUtilities.invokeAndWait(() -> {
			// Web mercator (102100) with a 2000-unit square extent centred on 0,0. The graphics
			// placed at up to 300 units from the centre therefore land inside the visible map.
			map = new JMap(SpatialReference.create(102100), new Envelope(-1000, -1000, 1000, 1000));
			// Without animation, a pan moves the map in one step, so the anchor check after settle
			// sees the final position.
			map.setAnimationMode(JMap.AnimationMode.NONE);
			layer = new GraphicsLayer();
			map.getLayers().add(layer);
			frame = new JFrame();
			frame.add(map);
			frame.setBounds(0, 0, 600, 400);
			frame.setVisible(true);
		});
		// Polls up to 100 times at 50 ms, about 5 seconds, for the map, the layer and the window.
		// It does not fail when the time is up, so a test may start before all three are ready.
		for (int i = 0; i < 100 && !(map.isReady() && layer.getStatus() == com.esri.map.Layer.LayerStatus.INITIALIZED && map.isShowing()); i++) {
			Thread.sleep(50);
		}
		settle();
	}

	@AfterClass
	public static void closeMap() throws Exception {
		if (frame != null) {
			SwingUtilities.invokeAndWait(() -> {
				map.dispose();
				frame.dispose();
			});
		}
	}

	/**
	 * Queues three empty tasks on the event thread and waits for each one. Events posted by
	 * earlier work, and the events that work posts in turn, are therefore handled before the
	 * caller goes on.
	 */
	private static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			SwingUtilities.invokeAndWait(() -> {
			});
		}
	}

	/** The components of a type under a container, in tree order. */
	static <T> List<T> find(Container container, Class<T> type) {
		// Depth-first: a match is added before its own children are searched, so get(0) is the
		// first in tree order. Every Container is searched whether it matches or not, so tables
		// nested inside panels are found.
		List<T> found = new ArrayList<T>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	@Test
	public void popupOpensAnchoredToItsGraphicAndFollowsTheMap() throws Exception {
		// Insertion order is kept and the table rows follow it: name in row 0 and height in row 1.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put("name", "Old mill");
		attributes.put("height", 12);
		Graphic graphic = new Graphic(new Point(300, 200), new SimpleMarkerSymbol(Color.RED, 10, SimpleMarkerSymbol.Style.CIRCLE),
				attributes, null);
		layer.addGraphic(graphic);
		PopupDialog[] popup = new PopupDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			// The title template {name} is filled from the attribute, giving the Old mill label
			// checked below.
			PopupView view = PopupView.createAttributesView("{name}", graphic);
			view.setGraphic(layer, graphic);
			popup[0] = (PopupDialog) map.createPopup(new JComponent[] { view }, graphic, false);
			popup[0].setVisible(true);
		});
		settle();
		PopupDialog dialog = popup[0];
		assertTrue(dialog.isShowing());
		// getAnchorPoint is in screen coordinates, so screenPoint turns the graphic's map point
		// into map pixels and then into screen pixels.
		assertEquals(screenPoint(new Point(300, 200)), dialog.getAnchorPoint());
		assertTrue(dialog.getBounds().contains(dialog.getAnchorPoint()));
		assertTrue(labels(dialog).contains("Old mill"));
		JTable table = find(dialog.getContentPane(), JTable.class).get(0);
		assertEquals("name", table.getValueAt(0, 0));
		assertEquals("Old mill", table.getValueAt(0, 1));
		assertEquals(12, table.getValueAt(1, 1));

		// the anchor stays on the graphic when the map moves
		map.panTo(new Point(100, 100));
		// The pan changes the graphic's screen point. Recomputing it after settle and comparing it
		// with the anchor shows the dialog moved its anchor with the map.
		settle();
		assertEquals(screenPoint(new Point(300, 200)), dialog.getAnchorPoint());
		assertTrue(dialog.getBounds().contains(dialog.getAnchorPoint()));
		// close runs on the event thread, and the dialog is no longer showing once invokeAndWait
		// returns.
		SwingUtilities.invokeAndWait(() -> dialog.close());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void popupPanelIsLaidOverTheMapAnchoredToItsGraphic() throws Exception {
		Graphic graphic = new Graphic(new Point(-300, -200), new SimpleMarkerSymbol(Color.RED, 10, SimpleMarkerSymbol.Style.CIRCLE));
		layer.addGraphic(graphic);
		PopupPanel[] popup = new PopupPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			// The panel is added as a child of the map itself, so its bounds are compared with the
			// map's bounds below rather than with the screen.
			popup[0] = new PopupPanel(map, new JComponent[] { new JLabel("Well") }, graphic);
			map.add(popup[0]);
			popup[0].setVisible(true);
		});
		settle();
		PopupPanel panel = popup[0];
		assertTrue(panel.isShowing());
		assertEquals(screenPoint(new Point(-300, -200)), panel.getAnchorPoint());
		assertTrue(labels(panel.getContentPane()).contains("Well"));
		java.awt.Point anchor = panel.getAnchorPoint();
		// The screen anchor is converted into the map's coordinates for the comparison with the
		// panel's centre.
		SwingUtilities.convertPointFromScreen(anchor, map);
		// the panel stands inside the map, beside its graphic
		assertTrue(map.getBounds().contains(panel.getBounds()));
		// The centre must lie within half the map's width of the anchor, just under 300 pixels in
		// a 600-wide frame.
		assertTrue(Math.abs(panel.getCentrePoint().getX() - anchor.getX()) < map.getWidth() / 2);
		SwingUtilities.invokeAndWait(() -> panel.close());
		assertTrue(panel.isClosed());
	}

	@Test
	public void dateChosenInThePopupCalendarIsSavedIntoTheGraphic() throws Exception {
		// A layer built only from a JSON definition, with no service. name is read-only and
		// surveyed is an editable date field.
		ArcGISFeatureLayer schema = ArcGISFeatureLayer.createFromLayerDefinition("{\"name\":\"surveys\",\"geometryType\":"
				+ "\"esriGeometryPoint\",\"fields\":[{\"name\":\"name\",\"type\":\"esriFieldTypeString\",\"editable\":false},"
				+ "{\"name\":\"surveyed\",\"type\":\"esriFieldTypeDate\",\"editable\":true}]}");
		Map<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
		for (String name : new String[] { "name", "surveyed" }) {
			PopupFieldInfo info = new PopupFieldInfo();
			info.setFieldName(name);
			info.setLabel(name);
			info.setVisible(true);
			// Only surveyed is editable in the popup as well, so only its cell opens an editor.
			info.setEditable(name.equals("surveyed"));
			fieldInfos.put(name, info);
		}
		// Calendar months are zero-based constants. The hour and minute are set so the final check
		// shows that choosing a day changes only the day of the month.
		Calendar surveyed = new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 30);
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put("name", "Old mill");
		// The date is stored as epoch milliseconds, the form in which the committed graphic is
		// compared at the end.
		attributes.put("surveyed", surveyed.getTimeInMillis());
		Graphic graphic = new Graphic(new Point(-300, 0), new SimpleMarkerSymbol(Color.RED, 10, SimpleMarkerSymbol.Style.CIRCLE),
				attributes, null);
		layer.addGraphic(graphic);
		List<Graphic> committed = new ArrayList<Graphic>();
		PopupView[] view = new PopupView[1];
		SwingUtilities.invokeAndWait(() -> {
			view[0] = PopupView.createEditView("Survey", schema, fieldInfos);
			view[0].setGraphic(layer, graphic);
			view[0].addPopupViewListener(new PopupViewListener() {
				@Override
				public void onCommitEdit(PopupViewEvent event, Graphic saved) {
					committed.add(saved);
				}

				@Override
				public void onCancelEdit(PopupViewEvent event, Graphic unchanged) {
				}
			});
			map.createPopup(new JComponent[] { view[0] }, graphic, false).setVisible(true);
		});
		settle();
		// Row 1 is surveyed because fieldInfos keeps insertion order.
		JTable table = find(view[0], JTable.class).get(0);
		assertEquals("surveyed", table.getValueAt(1, 0));
		// a click on the date starts editing it with the popup calendar
		SwingUtilities.invokeAndWait(() -> {
			// Press, release and click at a point 5 pixels inside the value cell are dispatched to
			// the table as a user's click would be. This exercises the table's own rule for
			// starting an edit instead of calling editCellAt.
			Rectangle cell = table.getCellRect(1, 1, true);
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
				table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 1, false,
						MouseEvent.BUTTON1));
			}
		});
		assertTrue(table.isEditing());
		// The date cell's editor is a PopupCalendar. Its toggle button opens the calendar dialog
		// here and, on the second click, takes the chosen day.
		PopupCalendar picker = (PopupCalendar) table.getEditorComponent();
		JToggleButton calendarButton = find(picker, JToggleButton.class).get(0);
		SwingUtilities.invokeAndWait(() -> calendarButton.doClick());
		JCalendar calendar = null;
		// The calendar is in its own JDialog, found among all windows by the JCalendar inside it.
		// If several showing dialogs hold one, the last found wins.
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window instanceof JDialog && !find(window, JCalendar.class).isEmpty()) {
				calendar = find(window, JCalendar.class).get(0);
			}
		}
		JTable days = find(calendar, JTable.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			// Scans the month grid for day 20. Cells padded in from a neighbouring month can carry
			// the same number, and isInOtherMonth skips them.
			for (int row = 0; row < days.getRowCount(); row++) {
				for (int col = 0; col < days.getColumnCount(); col++) {
					CalendarTableModel.Day day = (CalendarTableModel.Day) days.getValueAt(row, col);
					if (day.getDate() == 20 && !day.isInOtherMonth()) {
						days.changeSelection(row, col, false, false);
					}
				}
			}
		});
		// the second click takes the chosen day, and Save hands on the graphic with it
		SwingUtilities.invokeAndWait(() -> calendarButton.doClick());
		// Taking the day ends cell editing, so the table holds the new date before Save is
		// pressed.
		assertFalse(table.isEditing());
		SwingUtilities.invokeAndWait(() -> {
			// Buttons are found by their text. Save commits the edit, and onCommitEdit receives
			// the graphic into committed.
			for (JButton button : find(view[0], JButton.class)) {
				if ("Save".equals(button.getText())) {
					button.doClick();
				}
			}
		});
		// Expected value: the original time with only the day of the month moved to 20, hour and
		// minute unchanged.
		surveyed.set(Calendar.DAY_OF_MONTH, 20);
		assertEquals(1, committed.size());
		assertEquals(surveyed.getTimeInMillis(), committed.get(0).getAttributeValue("surveyed"));
		assertEquals("Old mill", committed.get(0).getAttributeValue("name"));
	}

	@Test
	public void emptyDateAndRangeFieldsStartTheirEditors() throws Exception {
		// height has a range domain from 1 to 50.
		ArcGISFeatureLayer schema = ArcGISFeatureLayer.createFromLayerDefinition("{\"name\":\"surveys\",\"geometryType\":"
				+ "\"esriGeometryPoint\",\"fields\":[{\"name\":\"surveyed\",\"type\":\"esriFieldTypeDate\",\"editable\":true},"
				+ "{\"name\":\"height\",\"type\":\"esriFieldTypeInteger\",\"editable\":true,\"domain\":{\"type\":\"range\","
				+ "\"name\":\"heights\",\"range\":[1,50]}}]}");
		Map<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		for (String name : new String[] { "surveyed", "height" }) {
			PopupFieldInfo info = new PopupFieldInfo();
			info.setFieldName(name);
			info.setLabel(name);
			info.setVisible(true);
			info.setEditable(true);
			fieldInfos.put(name, info);
			// Both attributes are null, so each editor starts with no value.
			attributes.put(name, null);
		}
		List<Component> editors = new ArrayList<Component>();
		SwingUtilities.invokeAndWait(() -> {
			PopupView view = PopupView.createEditView("Survey", schema, fieldInfos);
			view.setGraphic(layer, new Graphic(new Point(0, 0), null, attributes, null));
			JTable table = find(view, JTable.class).get(0);
			for (int row = 0; row < 2; row++) {
				Rectangle cell = table.getCellRect(row, 1, true);
				// editCellAt with a press event starts each edit directly. Each editor is recorded
				// and then cancelled so the next row can start editing.
				table.editCellAt(row, 1, new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 1,
						false, MouseEvent.BUTTON1));
				editors.add(table.getEditorComponent());
				table.getCellEditor().cancelCellEditing();
			}
		});
		assertTrue(editors.get(0) instanceof PopupCalendar);
		// With no value, the range editor's spinner starts at the domain's minimum, 1, held as a
		// Double.
		assertEquals(1.0, ((JSpinner) editors.get(1)).getValue());
	}

	@Test
	public void calendarDayIsTakenFromTheMonthAndYearItBelongsTo() throws Exception {
		// One-element arrays let the lambdas on the event thread hand values back to the test
		// thread.
		Calendar[] chosen = new Calendar[2];
		int[] paddingDate = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			// January 2025 begins on a Wednesday, so its first row opens with days of December 2024
			JCalendar calendar = new JCalendar(new GregorianCalendar(2025, Calendar.JANUARY, 10));
			JTable days = find(calendar, JTable.class).get(0);
			// Cell 0,0 is a padding day. The chosen date must carry the previous month and year,
			// not the month on display.
			days.changeSelection(0, 0, false, false);
			paddingDate[0] = ((CalendarTableModel.Day) days.getValueAt(0, 0)).getDate();
			chosen[0] = calendar.getCalendar();
			// a day in the sixth row of March 2025, then a step to April, which has five rows
			calendar.setCalendar(new GregorianCalendar(2025, Calendar.MARCH, 10));
			// Row 5 is the sixth row, which March has here and April does not. After
			// stepMonth(true) the chosen date is expected on day 10 of April, the day the calendar
			// was set to, so the selection in a row April lacks is not carried over.
			days.changeSelection(5, 1, false, false);
			calendar.stepMonth(true);
			chosen[1] = calendar.getCalendar();
		});
		assertEquals(new GregorianCalendar(2024, Calendar.DECEMBER, paddingDate[0]).getTime(), chosen[0].getTime());
		assertEquals(new GregorianCalendar(2025, Calendar.APRIL, 10).getTime(), chosen[1].getTime());

		// a week that starts on Saturday has Saturday's name over its first column
		String[] header = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			Calendar saturdayFirst = new GregorianCalendar(2025, Calendar.JANUARY, 10);
			// The first header column follows the calendar's first day of the week.
			saturdayFirst.setFirstDayOfWeek(Calendar.SATURDAY);
			header[0] = find(new JCalendar(saturdayFirst), JTable.class).get(0).getColumnName(0);
		});
		// A day that is a Saturday gives the short name in the default component locale, which the
		// header is expected to use.
		Calendar saturday = new GregorianCalendar(2025, Calendar.JANUARY, 11);
		assertEquals(saturday.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, JComponent.getDefaultLocale()), header[0]);
	}

	@Test
	public void popupViewGivenAnotherGraphicListsOnlyItsFields() throws Exception {
		Map<String, Object> mill = new LinkedHashMap<String, Object>();
		mill.put("name", "Old mill");
		mill.put("height", 12);
		Map<String, Object> well = new LinkedHashMap<String, Object>();
		well.put("name", "Well");
		PopupView[] view = new PopupView[1];
		SwingUtilities.invokeAndWait(() -> {
			Graphic first = new Graphic(new Point(0, 0), null, mill, null);
			view[0] = PopupView.createAttributesView("{name}", first);
			view[0].setGraphic(layer, first);
			// The second graphic replaces the first, and the table must be rebuilt from the new
			// attributes: one row, with no height left over from the mill.
			view[0].setGraphic(layer, new Graphic(new Point(10, 10), null, well, null));
		});
		JTable table = find(view[0], JTable.class).get(0);
		assertEquals(1, table.getRowCount());
		assertEquals("Well", table.getValueAt(0, 1));
	}

	@Test
	public void fieldShowsTheCodedValueNameFromTheDomainOfItsFeatureType() throws Exception {
		// typeIdField kind selects feature type 1, whose own domains give state a coded-value
		// domain. The field itself declares no domain.
		ArcGISFeatureLayer schema = ArcGISFeatureLayer.createFromLayerDefinition("{\"name\":\"mills\",\"geometryType\":"
				+ "\"esriGeometryPoint\",\"typeIdField\":\"kind\",\"fields\":[{\"name\":\"kind\",\"type\":\"esriFieldTypeInteger\","
				+ "\"editable\":false},{\"name\":\"state\",\"type\":\"esriFieldTypeInteger\",\"editable\":false}],\"types\":[{\"id\":1,"
				+ "\"name\":\"Water mill\",\"domains\":{\"state\":{\"type\":\"codedValue\",\"name\":\"states\",\"codedValues\":"
				+ "[{\"name\":\"Working\",\"code\":1},{\"name\":\"Ruined\",\"code\":2}]}}}]}");
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put("kind", 1);
		attributes.put("state", 2);
		String[] shown = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			PopupView view = PopupView.createEditView("Mill", schema);
			view.setGraphic(layer, new Graphic(new Point(0, 0), null, attributes, null));
			JTable table = find(view, JTable.class).get(0);
			// prepareRenderer runs the cell renderer as painting would. Row 1 is state, and code 2
			// is expected to show as Ruined.
			shown[0] = ((JLabel) table.prepareRenderer(table.getCellRenderer(1, 1), 1, 1)).getText();
		});
		assertEquals("Ruined", shown[0]);
	}

	@Test
	public void mediaShowTheImageAndTheChartAndHandTheLinkToTheLauncher() throws Exception {
		Assume.assumeTrue("links are opened through the desktop, which this display does not offer", Desktop.isDesktopSupported());
		// A 40 by 20 image in one solid colour, written to a temporary PNG that the popup JSON
		// refers to by its file URI.
		BufferedImage photo = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = photo.createGraphics();
		g.setColor(new Color(0, 128, 255));
		g.fillRect(0, 0, 40, 20);
		g.dispose();
		File photoFile = File.createTempFile("photo", ".png");
		photoFile.deleteOnExit();
		ImageIO.write(photo, "png", photoFile);
		// Defines an image medium whose title and link contain {name}, and a column chart over the
		// spring and autumn fields.
		String json = "{\"title\":\"{name}\",\"fieldInfos\":[{\"fieldName\":\"name\",\"label\":\"Name\",\"visible\":true},"
				+ "{\"fieldName\":\"spring\",\"label\":\"Spring\",\"visible\":true},{\"fieldName\":\"autumn\",\"label\":\"Autumn\","
				+ "\"visible\":true}],\"mediaInfos\":[{\"title\":\"Photo of {name}\",\"type\":\"image\",\"value\":{\"sourceURL\":\""
				+ photoFile.toURI() + "\",\"linkURL\":\"http://127.0.0.1/photos/{name}\"}},{\"title\":\"Visitors\",\"type\":"
				+ "\"columnchart\",\"value\":{\"fields\":[\"spring\",\"autumn\"]}}]}";
		JsonParser parser = JsonUtils.createParser(json);
		// The parser is moved onto the object's first token before it is handed to
		// PopupInfo.fromJson.
		parser.nextToken();
		ArcGISPopupInfo info = new ArcGISPopupInfo(PopupInfo.fromJson(parser));
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put("name", "Old mill");
		attributes.put("spring", 120);
		// One integer value and one double value, both expected as numbers in the chart.
		attributes.put("autumn", 80.5);
		Graphic graphic = new Graphic(new Point(0, -300), null, attributes, null);
		PopupView view = new PopupView(false);
		SwingUtilities.invokeAndWait(() -> {
			view.setPopupInfo(info);
			view.setGraphic(layer, graphic);
		});
		PopupMediaView media = find(view, PopupMediaView.class).get(0);
		assertTrue(labels(media).contains("Photo of Old mill"));
		JLabel image = null;
		// The last label that holds an ImageIcon is taken as the photo.
		for (JLabel label : find(media, JLabel.class)) {
			if (label.getIcon() instanceof ImageIcon) {
				image = label;
			}
		}
		// the photo is scaled to 200 pixels wide, keeping its shape
		BufferedImage shown = (BufferedImage) ((ImageIcon) image.getIcon()).getImage();
		// 40 by 20 scaled to a width of 200 gives a height of 100, and pixel 100,50 is the middle
		// of the scaled photo.
		assertEquals(200, shown.getWidth());
		assertEquals(100, shown.getHeight());
		assertEquals(new Color(0, 128, 255).getRGB(), shown.getRGB(100, 50));

		// a click on the photo hands its link, with the attribute filled in, to the launcher; a
		// name with a space is no URI, so the launcher reports the link instead of opening it
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// System.err is swapped for a buffer while the click runs and restored in finally, so the
		// launcher's report can be read and later output still reaches the real stream.
		PrintStream err = System.err;
		System.setErr(new PrintStream(errors, true));
		try {
			MouseEvent click = new MouseEvent(image, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false,
					MouseEvent.BUTTON1);
			// The listeners are called directly rather than through event dispatch, so the link
			// handling finishes on this thread before the stream is restored.
			for (MouseListener listener : image.getMouseListeners()) {
				listener.mouseClicked(click);
			}
		} finally {
			System.setErr(err);
		}
		assertTrue(errors.toString(), errors.toString().contains("http://127.0.0.1/photos/Old mill"));

		// the chart button shows the chart of the two fields
		JButton chartButton = null;
		for (JButton button : find(media, JButton.class)) {
			// The chart button is picked by its text 1 and a tooltip that mentions charts.
			if ("1".equals(button.getText()) && button.getToolTipText().contains("charts")) {
				chartButton = button;
			}
		}
		// Copied into an effectively final variable so the lambda can use it.
		JButton charts = chartButton;
		SwingUtilities.invokeAndWait(() -> charts.doClick());
		ChartPanel chart = find(media, ChartPanel.class).get(0);
		// The dataset holds one series, seriesOne, with a category for each field label.
		CategoryDataset data = chart.getChart().getCategoryPlot().getDataset();
		assertEquals("Visitors", chart.getChart().getTitle().getText());
		assertEquals(120.0, data.getValue("seriesOne", "Spring").doubleValue(), 0);
		assertEquals(80.5, data.getValue("seriesOne", "Autumn").doubleValue(), 0);
	}

	@Test
	public void anImageNoReaderReadsIsLeftOutAndTheNextIsLaidOutWhenSteppedTo() throws Exception {
		// The first medium points to a text file that ImageIO cannot read, and the second to a
		// real PNG.
		File photo = File.createTempFile("photo", ".png"), notes = File.createTempFile("notes", ".txt");
		photo.deleteOnExit();
		notes.deleteOnExit();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", photo);
		java.nio.file.Files.write(notes.toPath(), "no picture".getBytes());
		JsonParser parser = JsonUtils.createParser("{\"title\":\"Mill\",\"mediaInfos\":[{\"type\":\"image\",\"value\":{\"sourceURL\":\""
				+ notes.toURI() + "\"}},{\"type\":\"image\",\"value\":{\"sourceURL\":\"" + photo.toURI() + "\"}}]}");
		parser.nextToken();
		ArcGISPopupInfo info = new ArcGISPopupInfo(PopupInfo.fromJson(parser));
		PopupView view = new PopupView(false);
		// A separate window lays the view out, so its components get real sizes such as the width
		// checked below.
		JFrame window = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			view.setPopupInfo(info);
			view.setGraphic(layer, new Graphic(new Point(0, 0), null, new LinkedHashMap<String, Object>(), null));
			window.add(view);
			window.setBounds(0, 0, 400, 400);
			window.setVisible(true);
		});
		try {
			settle();
			PopupMediaView media = find(view, PopupMediaView.class).get(0);
			// The unreadable first image leaves no icon label in the media view.
			assertTrue(find(media, JLabel.class).stream().noneMatch(label -> label.getIcon() instanceof ImageIcon));
			for (JButton button : find(media, JButton.class)) {
				// Buttons without a tooltip are passed over. The one whose tooltip mentions images
				// steps to the next medium.
				if (button.getToolTipText() != null && button.getToolTipText().contains("images")) {
					SwingUtilities.invokeAndWait(() -> button.doClick());
				}
			}
			settle();
			JLabel image = find(media, JLabel.class).stream().filter(label -> label.getIcon() instanceof ImageIcon).findFirst().get();
			// A width of 200 shows the stepped-to image was laid out, not only created.
			assertEquals(200, image.getWidth());
		} finally {
			SwingUtilities.invokeAndWait(() -> window.dispose());
		}
	}

	@Test
	public void aDateInTheTitleIsShownInTheFieldsDateFormat() throws Exception {
		String json = "{\"title\":\"Surveyed {surveyed}\",\"fieldInfos\":[{\"fieldName\":\"surveyed\",\"label\":\"Surveyed\","
				+ "\"visible\":true,\"format\":{\"dateFormat\":\"dayShortMonthYear\"}}]}";
		JsonParser parser = JsonUtils.createParser(json);
		parser.nextToken();
		ArcGISPopupInfo info = new ArcGISPopupInfo(PopupInfo.fromJson(parser));
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		// Midnight of the day, in epoch milliseconds, for the title's {surveyed} placeholder.
		attributes.put("surveyed", new GregorianCalendar(2024, Calendar.MARCH, 5).getTimeInMillis());
		PopupView view = new PopupView(false);
		SwingUtilities.invokeAndWait(() -> {
			view.setPopupInfo(info);
			view.setGraphic(layer, new Graphic(new Point(0, 300), null, attributes, null));
		});
		// the month is shown by its short name
		String month = new DateFormatSymbols().getShortMonths()[Calendar.MARCH];
		// Expected text: two-digit day, the default locale's short month name, then the year.
		assertTrue(labels(view).toString(), labels(view).contains("Surveyed 05 " + month + " 2024"));
	}

	@Test
	public void mainProgramsOpenTheirWindows() throws Exception {
		// Both main methods open windows and return, and the windows are then found among all
		// showing windows.
		PopupDialog.main(new String[0]);
		JCalendar.main(new String[0]);
		settle();
		PopupDialog popup = null;
		JCalendar calendar = null;
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window instanceof PopupDialog) {
				popup = (PopupDialog) window;
			} else if (window.isShowing() && !find(window, JCalendar.class).isEmpty()) {
				calendar = find(window, JCalendar.class).get(0);
			}
		}
		assertEquals(new java.awt.Point(926, 600), popup.getAnchorPoint());
		assertEquals("Test Text", find(popup.getContentPane(), JTextField.class).get(0).getText());
		// the date picker starts on today
		Calendar today = Calendar.getInstance();
		Calendar shown = calendar.getCalendar();
		assertEquals(today.get(Calendar.YEAR), shown.get(Calendar.YEAR));
		assertEquals(today.get(Calendar.DAY_OF_YEAR), shown.get(Calendar.DAY_OF_YEAR));
		// Copied into final locals for the disposal lambda.
		PopupDialog popupWindow = popup;
		Window calendarWindow = SwingUtilities.getWindowAncestor(calendar);
		SwingUtilities.invokeAndWait(() -> {
			popupWindow.dispose();
			calendarWindow.dispose();
		});
	}

	@Test
	public void aFeaturePopupListsItsAttachmentsAndSavesThroughApplyEdits() throws Exception {
		// A server of its own for this test, stopped in finally.
		RestServer server = new RestServer(0, new File("stubs/data"));
		try {
			ArcGISFeatureLayer schools = new ArcGISFeatureLayer(server.getRestUrl() + "/services/Town/FeatureServer/0");
			// In snapshot mode the layer's graphics are searched below by OBJECTID without the
			// test moving the map.
			schools.setOperationMode(QueryMode.SNAPSHOT);
			CountDownLatch ready = new CountDownLatch(1);
			schools.addLayerInitializeCompleteListener(e -> ready.countDown());
			SwingUtilities.invokeAndWait(() -> map.getLayers().add(schools));
			// Fails the test if initialization does not complete within 10 seconds.
			assertTrue(ready.await(10, TimeUnit.SECONDS));
			File file = File.createTempFile("report", ".txt");
			file.deleteOnExit();
			BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
			// Attaches a temporary file to feature 1 first, so the attributes view has one
			// attachment to list.
			schools.addAttachment(1, file, "text/plain", new Answers<FeatureEditResult>(answers));
			// poll returns null on timeout, and an error arrives as a Throwable. Either one makes
			// the cast or isSuccess fail the test.
			assertTrue(((FeatureEditResult) answers.poll(10, TimeUnit.SECONDS)).isSuccess());
			Graphic school = null;
			// Polls up to 200 times at 50 ms for the feature with OBJECTID 1. getGraphicIDs can be
			// null before the first load, so it is read as an empty array.
			for (int i = 0; i < 200 && school == null; i++) {
				for (int id : schools.getGraphicIDs() == null ? new int[0] : schools.getGraphicIDs()) {
					if (Integer.valueOf(1).equals(schools.getGraphic(id).getAttributeValue("OBJECTID"))) {
						school = schools.getGraphic(id);
					}
				}
				Thread.sleep(50);
			}
			// An effectively final copy of school for the lambdas.
			Graphic hill = school;

			// the attributes view lists the feature's attachments from the service
			JsonParser parser = JsonUtils.createParser("{\"title\":\"{NAME}\",\"showAttachments\":true,\"fieldInfos\":"
					+ "[{\"fieldName\":\"NAME\",\"label\":\"Name\",\"visible\":true}]}");
			parser.nextToken();
			ArcGISPopupInfo info = new ArcGISPopupInfo(PopupInfo.fromJson(parser));
			PopupView attributes = new PopupView(false);
			SwingUtilities.invokeAndWait(() -> {
				attributes.setPopupInfo(info);
				attributes.setGraphic(schools, hill);
			});
			JList<?> list = find(attributes, JList.class).get(0);
			// The attachment list fills after the view asks the service for it, so this loop polls
			// until an entry appears.
			for (int i = 0; i < 200 && list.getModel().getSize() == 0; i++) {
				Thread.sleep(50);
			}
			assertEquals(1, list.getModel().getSize());
			assertEquals(file.getName(), ((AttachmentInfo) list.getModel().getElementAt(0)).getName());

			// the edit view saves a changed name, and pupils chosen in their range editor, into the service
			PopupView edit = PopupView.createEditView("School", schools);
			// The edit callback writes to the same queue. The attachment answer has already been
			// taken, so the next poll reads the save.
			edit.setEditCallbackListener(new Answers<FeatureEditResult[][]>(answers));
			SwingUtilities.invokeAndWait(() -> edit.setGraphic(schools, hill));
			JTable table = find(edit, JTable.class).get(0);
			SwingUtilities.invokeAndWait(() -> {
				for (int row = 0; row < table.getRowCount(); row++) {
					// The row is found by its field name in model column 0 and opened with a
					// dispatched click, as in the date test.
					if ("PUPILS".equals(table.getModel().getValueAt(row, 0))) {
						Rectangle cell = table.getCellRect(row, 1, true);
						for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
							table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 1,
									false, MouseEvent.BUTTON1));
						}
					}
				}
			});
			JSpinner pupils = (JSpinner) table.getEditorComponent();
			// The stored value 210 shows in the spinner as a Double.
			assertEquals(210.0, pupils.getValue());
			// Setting the next value makes the spinner commit and stop editing, which the next
			// line checks.
			SwingUtilities.invokeAndWait(() -> pupils.setValue(pupils.getNextValue()));
			assertFalse(table.isEditing());
			SwingUtilities.invokeAndWait(() -> {
				for (int row = 0; row < table.getRowCount(); row++) {
					// Column 0 is matched against the field name or its label.
					if ("NAME".equals(table.getModel().getValueAt(row, 0)) || "Name".equals(table.getModel().getValueAt(row, 0))) {
						table.getModel().setValueAt("Hill School", row, 1);
					}
				}
				for (JButton button : find(edit, JButton.class)) {
					if ("Save".equals(button.getText())) {
						button.doClick();
					}
				}
			});
			Object saved = answers.poll(10, TimeUnit.SECONDS);
			// The save's result is read at [2][0], the first entry of the third array.
			assertTrue(String.valueOf(saved), ((FeatureEditResult[][]) saved)[2][0].isSuccess());
			Query query = new Query();
			query.setWhere("NAME = 'Hill School'");
			query.setOutFields(new String[] { "*" });
			schools.queryFeatures(query, new Answers<FeatureSet>(answers));
			FeatureSet found = (FeatureSet) answers.poll(10, TimeUnit.SECONDS);
			assertEquals(1, found.getGraphics().length);
			assertEquals(1, found.getGraphics()[0].getAttributeValue("OBJECTID"));
			// 211 shows that one step up from 210 was saved along with the new name.
			assertEquals(211, found.getGraphics()[0].getAttributeValue("PUPILS"));
			// The feature layer is removed so that the shared map again holds only the graphics
			// layer.
			SwingUtilities.invokeAndWait(() -> map.getLayers().remove(schools));
		} finally {
			server.stop();
		}
	}

	/** Puts a callback's value, or its error, in a queue. */
	private static class Answers<T> implements CallbackListener<T> {
		/**
		 * Values and errors share one queue, so a poll returns whichever came first and the caller
		 * casts it to the type it expects.
		 */
		private final BlockingQueue<Object> queue;

		Answers(BlockingQueue<Object> queue) {
			this.queue = queue;
		}

		public void onCallback(T value) {
			queue.add(value);
		}

		public void onError(Throwable e) {
			queue.add(e);
		}
	}

	private static java.awt.Point screenPoint(Point mapPoint) {
		Point screen = map.toScreenPoint(mapPoint);
		// The point in map-component pixels is truncated to int and then converted to screen
		// coordinates, the same space as getAnchorPoint.
		java.awt.Point point = new java.awt.Point((int) screen.getX(), (int) screen.getY());
		SwingUtilities.convertPointToScreen(point, map);
		return point;
	}

	private static List<String> labels(Container container) {
		List<String> texts = new ArrayList<String>();
		// The texts of all labels under the container, in tree order.
		for (JLabel label : find(container, JLabel.class)) {
			texts.add(label.getText());
		}
		return texts;
	}
}
