/*
 * Part of the stand-in REST server (see RestServer): the image services of stubs/data/imagery.json,
 * small rasters of U8 bands: service info and exportImage.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.codehaus.jackson.JsonNode;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

/**
 * Paths: {@code /arcgis/rest/services/<name>/ImageServer} and {@code .../ImageServer/exportImage}.
 * An export samples the raster at each pixel's centre (nearest cell) and shows the bands of
 * bandIds (default 0,1,2; one band gives grey) as red, green and blue; pixels off the raster are
 * transparent. The one rendering rule known is the raster function ExtractBand (its BandIDs
 * replace bandIds). A pixel shows the first raster of the mosaic that covers it: the service's
 * raster (id 1), then those of its "rasters" (ids 2 on); a mosaic rule of the method
 * esriMosaicLockRaster draws its lockRasterIds alone, in their order. The reply is a PNG whatever
 * the format asked.
 */
public class ImageServiceEndpoints {

	private final RestServer server;

	ImageServiceEndpoints(RestServer server) {
		this.server = server;
	}

	/** Adds the endpoints to the server; called before the generic service route. */
	public static void register(RestServer server) throws IOException {
		ImageServiceEndpoints endpoints = new ImageServiceEndpoints(server);
		String service = RestServer.REST + "/services/([^/]+)/ImageServer";
		server.route(service, endpoints::serviceInfo);
		server.route(service + "/exportImage", endpoints::exportImage);
	}

	JsonNode raster(String name) throws IOException {
		JsonNode raster = server.data("imagery.json").get(name);
		if (raster == null || name.equals("comment")) {
			throw new RestServer.RestError(404, "Service " + name + " not found");
		}
		return raster;
	}

	Object serviceInfo(RestServer.Request request, Matcher path) throws Exception {
		JsonNode raster = raster(path.group(1));
		int wkid = raster.get("spatialReference").get("wkid").asInt();
		JsonNode e = raster.get("extent");
		double[] extent = { e.get(0).asDouble(), e.get(1).asDouble(), e.get(2).asDouble(), e.get(3).asDouble() };
		int columns = raster.get("columns").asInt(), rows = raster.get("rows").asInt();
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("currentVersion", 10.11);
		info.put("name", path.group(1));
		info.put("description", "Stand-in image service " + path.group(1));
		info.put("copyrightText", "Stand-in imagery");
		info.put("extent", MapServiceImages.extent(extent, wkid));
		info.put("initialExtent", MapServiceImages.extent(extent, wkid));
		info.put("fullExtent", MapServiceImages.extent(extent, wkid));
		info.put("pixelSizeX", (extent[2] - extent[0]) / columns);
		info.put("pixelSizeY", (extent[3] - extent[1]) / rows);
		info.put("pixelType", "U8");
		info.put("bandCount", raster.get("bands").size());
		List<Double> min = new ArrayList<Double>(), max = new ArrayList<Double>(), mean = new ArrayList<Double>(), stdv = new ArrayList<Double>();
		for (JsonNode band : raster.get("bands")) {
			double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE, sum = 0, squares = 0;
			for (JsonNode v : band) {
				lo = Math.min(lo, v.asDouble());
				hi = Math.max(hi, v.asDouble());
				sum += v.asDouble();
				squares += v.asDouble() * v.asDouble();
			}
			double m = sum / band.size();
			min.add(lo);
			max.add(hi);
			mean.add(m);
			stdv.add(Math.sqrt(Math.max(0, squares / band.size() - m * m)));
		}
		info.put("minValues", min);
		info.put("maxValues", max);
		info.put("meanValues", mean);
		info.put("stdvValues", stdv);
		info.put("minScale", 0);
		info.put("maxScale", 0);
		info.put("serviceDataType", "esriImageServiceDataTypeRGB");
		return info;
	}

	Object exportImage(RestServer.Request request, Matcher path) throws Exception {
		Map<String, String> p = request.params;
		JsonNode raster = raster(path.group(1));
		int wkid = raster.get("spatialReference").get("wkid").asInt();
		String[] b = p.getOrDefault("bbox", "").split(",");
		if (b.length != 4) {
			throw new RestServer.RestError(400, MapServiceEndpoints.ERROR, "Invalid bbox");
		}
		double[] bbox = { Double.parseDouble(b[0].trim()), Double.parseDouble(b[1].trim()), Double.parseDouble(b[2].trim()), Double.parseDouble(b[3].trim()) };
		int bboxWkid = GeometryJson.wkid(p.get("bboxSR"), wkid);
		int imageWkid = GeometryJson.wkid(p.get("imageSR"), bboxWkid);
		if (bboxWkid != imageWkid) {
			org.locationtech.jts.geom.Envelope env = GeometryJson.project(GeometryJson.FACTORY.toGeometry(
					new org.locationtech.jts.geom.Envelope(bbox[0], bbox[2], bbox[1], bbox[3])), bboxWkid, imageWkid).getEnvelopeInternal();
			bbox = new double[] { env.getMinX(), env.getMinY(), env.getMaxX(), env.getMaxY() };
		}
		String[] s = p.getOrDefault("size", "400,400").split(",");
		int width = Integer.parseInt(s[0].trim()), height = Integer.parseInt(s[1].trim());
		JsonNode bands = raster.get("bands");
		int[] bandIds = { 0, 1, 2 };
		String ids = p.get("bandIds");
		if (ids != null && !ids.trim().isEmpty()) {
			String[] parts = ids.split(",");
			bandIds = new int[3];
			for (int i = 0; i < 3; i++) {
				bandIds[i] = Integer.parseInt(parts[Math.min(i, parts.length - 1)].trim());
				if (bandIds[i] < 0 || bandIds[i] >= bands.size()) {
					throw new RestServer.RestError(400, MapServiceEndpoints.ERROR, "Invalid bandIds: " + ids);
				}
			}
		}
		String rule = p.get("renderingRule");
		if (rule != null && !rule.trim().isEmpty()) {
			// one raster function: ExtractBand, whose BandIDs replace bandIds
			JsonNode function = RestServer.MAPPER.readTree(rule);
			JsonNode ruleBandIds = function.path("rasterFunctionArguments").path("BandIDs");
			if (!function.path("rasterFunction").asText().equals("ExtractBand") || !ruleBandIds.isArray() || ruleBandIds.size() == 0) {
				throw new RestServer.RestError(400, MapServiceEndpoints.ERROR, "Unsupported rendering rule: " + rule);
			}
			for (int i = 0; i < 3; i++) {
				bandIds[i] = ruleBandIds.get(Math.min(i, ruleBandIds.size() - 1)).asInt();
				if (bandIds[i] < 0 || bandIds[i] >= bands.size()) {
					throw new RestServer.RestError(400, MapServiceEndpoints.ERROR, "Invalid BandIDs: " + ruleBandIds);
				}
			}
		}
		// the pixel centres, taken to the raster's spatial reference
		Coordinate[] centres = new Coordinate[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				centres[y * width + x] = new Coordinate(bbox[0] + (x + 0.5) * (bbox[2] - bbox[0]) / width, bbox[3] - (y + 0.5) * (bbox[3] - bbox[1]) / height);
			}
		}
		Geometry points = GeometryJson.project(GeometryJson.FACTORY.createMultiPointFromCoords(centres), imageWkid, wkid);
		Coordinate[] at = points.getCoordinates();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		List<JsonNode> mosaic = mosaic(raster, p.get("mosaicRule"));
		for (int i = 0; i < at.length; i++) {
			for (JsonNode r : mosaic) {
				JsonNode e = r.get("extent");
				double[] extent = { e.get(0).asDouble(), e.get(1).asDouble(), e.get(2).asDouble(), e.get(3).asDouble() };
				int columns = r.get("columns").asInt(), rows = r.get("rows").asInt();
				int col = (int) Math.floor((at[i].x - extent[0]) / (extent[2] - extent[0]) * columns);
				int row = (int) Math.floor((extent[3] - at[i].y) / (extent[3] - extent[1]) * rows);
				if (col < 0 || col >= columns || row < 0 || row >= rows) {
					continue;
				}
				int cell = row * columns + col;
				int argb = 0xFF000000;
				for (int c = 0; c < 3; c++) {
					argb |= (r.get("bands").get(bandIds[c]).get(cell).asInt() & 0xFF) << (16 - 8 * c);
				}
				image.setRGB(i % width, i / width, argb);
				break;
			}
		}
		return MapServiceImages.png(image, null);
	}

	/**
	 * The rasters drawn, the first on top: the service's raster and those of its "rasters", or,
	 * for a mosaic rule of the method esriMosaicLockRaster, its lockRasterIds in their order.
	 */
	static List<JsonNode> mosaic(JsonNode raster, String rule) throws IOException {
		List<JsonNode> rasters = new ArrayList<JsonNode>(List.of(raster));
		raster.path("rasters").forEach(rasters::add);
		JsonNode json = rule == null || rule.trim().isEmpty() ? RestServer.MAPPER.createObjectNode() : RestServer.MAPPER.readTree(rule);
		if (!json.path("mosaicMethod").asText().equals("esriMosaicLockRaster")) {
			return rasters;
		}
		List<JsonNode> locked = new ArrayList<JsonNode>();
		for (JsonNode id : json.path("lockRasterIds")) {
			if (id.asInt() < 1 || id.asInt() > rasters.size()) {
				throw new RestServer.RestError(400, MapServiceEndpoints.ERROR, "Invalid lockRasterIds: " + json.get("lockRasterIds"));
			}
			locked.add(rasters.get(id.asInt() - 1));
		}
		return locked;
	}
}
