/*
 * Keeps one Tiles record per layer handle in a static map: nativeCreateLayer registers it with
 * EngineContent, nativeInitialize must follow to attach the folder or package and parse conf.cdi,
 * and the getters and paint then read that parsed JSON. To paint, the level is chosen by the
 * smallest absolute log ratio of resolutions. The device bounds are mapped back through the
 * inverse transform, clipped to the full extent and turned into row and column ranges counted from
 * the origin, with rows growing downward. Each decoded tile is cached by its path and drawn scaled
 * and flipped onto its cell.
 */
package com.esri.client.local;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import com.esri.map.EngineContent;

/**
 * Stand-in for the engine library's calls of ArcGISLocalTiledLayer (see
 * stubs/runtimecore/GlueGenerator.java): reads tiled data in the stand-in's own plain format, from a
 * tile package (a stored ZIP, read with the project's TilePackageReader) or from a folder.
 * conf.cdi holds the tiling scheme as JSON: {"spatialReference":{"wkid"}, "fullExtent":{"xmin",
 * "ymin","xmax","ymax"}, "tileInfo":{"rows","cols","origin":{"x","y"},"lods":[{"level",
 * "resolution"}]}, "legend" (optional)}; tiles/level/row/col.png are the tiles. The layer draws the
 * tiles of the level whose resolution is nearest the map's.
 */
class ArcGISLocalTiledLayerStandIn {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Map<Long, Tiles> LAYERS = new ConcurrentHashMap<Long, Tiles>();

	/** The tiled data of one layer. */
	static class Tiles implements EngineContent.Painter {
		volatile TilePackageReader reader;
		volatile File folder;
		volatile JsonNode conf;
		private final Map<String, BufferedImage> images = new ConcurrentHashMap<String, BufferedImage>();

		byte[] read(String name) throws IOException {
			if (reader != null) {
				return reader.readFileBytes(name);
			}
			File file = new File(folder, name);
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}

		/** A tile's image, or null where the data has none. */
		BufferedImage tile(int level, long row, long col) throws IOException {
			String name = "tiles/" + level + "/" + row + "/" + col + ".png";
			BufferedImage image = images.get(name);
			if (image == null) {
				byte[] bytes = read(name);
				image = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
				if (image != null) {
					images.put(name, image);
				}
			}
			return image;
		}

		public void paint(Graphics2D g, AffineTransform mapToScreen) {
			JsonNode info = conf == null ? null : conf.get("tileInfo");
			if (info == null) {
				return;
			}
			double resolution = 1 / Math.sqrt(Math.abs(mapToScreen.getDeterminant()));
			JsonNode lod = null;
			for (JsonNode l : info.path("lods")) {
				double r = l.path("resolution").asDouble();
				if (lod == null || Math.abs(Math.log(r / resolution)) < Math.abs(Math.log(lod.path("resolution").asDouble() / resolution))) {
					lod = l;
				}
			}
			if (lod == null) {
				return;
			}
			double r = lod.path("resolution").asDouble();
			double x0 = info.path("origin").path("x").asDouble(), y0 = info.path("origin").path("y").asDouble();
			int cols = info.path("cols").asInt(256), rows = info.path("rows").asInt(256);
			double tileWidth = cols * r, tileHeight = rows * r;
			double[] box = null;
			try {
				Rectangle screen = g.getDeviceConfiguration().getBounds();
				AffineTransform toMap = mapToScreen.createInverse();
				for (double[] corner : new double[][] { { screen.getMinX(), screen.getMinY() }, { screen.getMaxX(), screen.getMinY() },
						{ screen.getMinX(), screen.getMaxY() }, { screen.getMaxX(), screen.getMaxY() } }) {
					Point2D p = toMap.transform(new Point2D.Double(corner[0], corner[1]), null);
					box = box == null ? new double[] { p.getX(), p.getY(), p.getX(), p.getY() }
							: new double[] { Math.min(box[0], p.getX()), Math.min(box[1], p.getY()), Math.max(box[2], p.getX()), Math.max(box[3], p.getY()) };
				}
			} catch (NoninvertibleTransformException ex) {
				return;
			}
			// the tiles in view, within the full extent
			JsonNode e = conf.path("fullExtent");
			long colMin = (long) Math.floor((Math.max(box[0], e.path("xmin").asDouble()) - x0) / tileWidth);
			long colMax = (long) Math.floor((Math.min(box[2], e.path("xmax").asDouble()) - x0) / tileWidth);
			long rowMin = (long) Math.floor((y0 - Math.min(box[3], e.path("ymax").asDouble())) / tileHeight);
			long rowMax = (long) Math.floor((y0 - Math.max(box[1], e.path("ymin").asDouble())) / tileHeight);
			for (long row = rowMin; row <= rowMax; row++) {
				for (long col = colMin; col <= colMax; col++) {
					try {
						BufferedImage image = tile(lod.path("level").asInt(), row, col);
						if (image != null) {
							AffineTransform at = new AffineTransform(mapToScreen);
							at.translate(x0 + col * tileWidth, y0 - row * tileHeight);
							at.scale(tileWidth / image.getWidth(), -tileHeight / image.getHeight());
							g.drawImage(image, at, null);
						}
					} catch (IOException ex) {
						// an unreadable tile is left out
					}
				}
			}
		}
	}

	static long nativeCreateLayer(ArcGISLocalTiledLayer self) {
		Tiles tiles = new Tiles();
		long handle = EngineContent.newLayer(self, tiles);
		LAYERS.put(handle, tiles);
		return handle;
	}

	static boolean nativeInitialize(ArcGISLocalTiledLayer self, long layerHandle, String path) throws IOException {
		Tiles tiles = LAYERS.get(layerHandle);
		File file = new File(path);
		if (file.isDirectory()) {
			tiles.folder = file;
		} else {
			tiles.reader = new TilePackageReader(path);
		}
		byte[] conf = tiles.read("conf.cdi");
		if (conf == null) {
			throw new IOException(path + " holds no conf.cdi");
		}
		tiles.conf = MAPPER.readTree(conf);
		JsonNode e = tiles.conf.path("fullExtent");
		EngineContent.initialized(layerHandle, tiles.conf.path("spatialReference").path("wkid").asInt(-1), new double[] {
				e.path("xmin").asDouble(), e.path("ymin").asDouble(), e.path("xmax").asDouble(), e.path("ymax").asDouble() });
		return true;
	}

	/** The resolutions of the levels, which the layer keeps as its resolution list. */
	static double[] nativeGetLODScales(ArcGISLocalTiledLayer self, long layerHandle) {
		JsonNode lods = LAYERS.get(layerHandle).conf.path("tileInfo").path("lods");
		double[] resolutions = new double[lods.size()];
		for (int i = 0; i < resolutions.length; i++) {
			resolutions[i] = lods.get(i).path("resolution").asDouble();
		}
		return resolutions;
	}

	static int nativeGetSpatialReference(ArcGISLocalTiledLayer self, long layerHandle) {
		return LAYERS.get(layerHandle).conf.path("spatialReference").path("wkid").asInt(-1);
	}

	static String nativeGetLegendJson(ArcGISLocalTiledLayer self, long layerHandle) {
		JsonNode legend = LAYERS.get(layerHandle).conf.get("legend");
		return legend == null ? "{\"layers\":[]}" : legend.toString();
	}
}
