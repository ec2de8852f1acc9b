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
 * The library's start: a window holding a map in web mercator with a graphics layer that shows a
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
				JMap map = new JMap(SpatialReference.create(102100), new Envelope(-2000000, -1500000, 2000000, 1500000));

				// under the graphics, north-east of them: the town of the stand-in server (stubs/server) whose URL is given
				if (args.length > 0) map.getLayers().add(new ArcGISDynamicMapServiceLayer(args[0] + "/arcgis/rest/services/Town/MapServer"));

				GraphicsLayer graphics = new GraphicsLayer();
				map.getLayers().add(graphics);

				Polygon polygon = new Polygon();
				polygon.startPath(-1500000, -1000000);
				polygon.lineTo(-500000, -1000000);
				polygon.lineTo(-500000, 0);
				polygon.lineTo(-1500000, 0);
				polygon.closeAllPaths();
				graphics.addGraphic(new Graphic(polygon, new SimpleFillSymbol(new Color(0, 160, 0, 160),
						new SimpleLineSymbol(Color.BLACK, 1))));

				Polyline line = new Polyline();
				line.startPath(-1500000, 800000);
				line.lineTo(0, 300000);
				line.lineTo(1500000, 800000);
				graphics.addGraphic(new Graphic(line, new SimpleLineSymbol(Color.BLUE, 3)));

				for (int i = 0; i < 3; i++) {
					graphics.addGraphic(new Graphic(new Point(500000 + i * 400000, -500000 - (i % 2) * 300000),
							new SimpleMarkerSymbol(Color.ORANGE, 12, SimpleMarkerSymbol.Style.SQUARE)));
				}

				graphics.addGraphic(new Graphic(new Point(0, 0), new SimpleMarkerSymbol(Color.RED, 16,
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
