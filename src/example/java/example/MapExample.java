package example;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.map.ArcGISDynamicMapServiceLayer;
import com.esri.map.GraphicsLayer;
import com.esri.map.JMap;

/**
 * The library's start: a window holding a map in WGS 84 with a graphics layer that shows a
 * point, a multipoint, a line and a polygon. Drag to pan, turn the wheel to zoom.
 */
public class MapExample {

	/**
	 * Opens the example window.
	 *
	 * @param args
	 *            - not used.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				JMap map = new JMap(SpatialReference.create(4326), new Envelope(7, 47.5, 15, 53.5));

				// under the graphics, which lie around it: the town of the stand-in server (stubs/server) whose URL is given
				if (args.length > 0) map.getLayers().add(new ArcGISDynamicMapServiceLayer(args[0] + "/arcgis/rest/services/Town/MapServer"));

				GraphicsLayer graphics = new GraphicsLayer();
				map.getLayers().add(graphics);

				Polygon polygon = new Polygon();
				polygon.startPath(8, 48);
				polygon.lineTo(9.5, 48);
				polygon.lineTo(9.5, 49.5);
				polygon.lineTo(8, 49.5);
				polygon.closeAllPaths();
				graphics.addGraphic(new Graphic(polygon, new SimpleFillSymbol(new Color(0, 160, 0, 160),
						new SimpleLineSymbol(Color.BLACK, 1))));

				Polyline line = new Polyline();
				line.startPath(8, 52.5);
				line.lineTo(11, 51.5);
				line.lineTo(14, 52.5);
				graphics.addGraphic(new Graphic(line, new SimpleLineSymbol(Color.BLUE, 3)));

				for (int i = 0; i < 3; i++) {
					graphics.addGraphic(new Graphic(new Point(12.5 + i * 0.8, 49.3 - (i % 2) * 0.6),
							new SimpleMarkerSymbol(Color.ORANGE, 12, SimpleMarkerSymbol.Style.SQUARE)));
				}

				graphics.addGraphic(new Graphic(new Point(11, 50.5), new SimpleMarkerSymbol(Color.RED, 16,
						SimpleMarkerSymbol.Style.CIRCLE)));

				JFrame frame = new JFrame("Map example");
				frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				frame.getContentPane().add(map, BorderLayout.CENTER);
				frame.setSize(800, 600);
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}
}
