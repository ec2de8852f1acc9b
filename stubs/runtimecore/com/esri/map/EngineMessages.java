package com.esri.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

/**
 * Part of the engine library stand-in (see stubs/runtimecore/GlueGenerator.java): a plain symbol
 * dictionary renderer behind the message processors (MessageProcessorInternalStandIn forwards to
 * it). It keeps each message by id, asks the message group layer for a graphics layer through the
 * callback the layer registered (MessageGroupLayerStandIn, graphicsLayerAddRequest), and shows each
 * message as a graphic at its control points, a point for one and a line through several, in the
 * spatial reference of the group or its map, with the message's properties as attributes. Remove,
 * select and un-select act on that graphic. It draws no military symbols: a point is a plain
 * marker and a line a plain stroke. A message that comes before the group is in a map whose spatial
 * reference is known is kept, and shown once the map settles with the group in it. It handles the App6B and Mil2525C dictionaries, which share one
 * message format, and names that format's dictionary as the message type it handles.
 */
public class EngineMessages {

	private static final String MARKER = "{\"type\":\"esriSMS\",\"style\":\"esriSMSSquare\",\"color\":[0,0,0,255],\"size\":12}";
	private static final String LINE = "{\"type\":\"esriSLS\",\"style\":\"esriSLSSolid\",\"color\":[0,0,0,255],\"width\":2}";
	private static final Map<Long, Processor> PROCESSORS = new ConcurrentHashMap<Long, Processor>();

	/** One processor: its dictionary, its group layer and callback, and its messages by id. */
	private static class Processor {
		final String dictionary;
		final long groupHandle, callbackHandle;
		int wkid = 4326;
		String wkt;
		/** The graphics layer the group made for the messages; null until the first is shown. */
		EngineLayer layer;
		final Map<String, Map<String, Object>> messages = new HashMap<String, Map<String, Object>>();
		final Map<String, Integer> graphicIds = new HashMap<String, Integer>();
		/** The ids of the messages kept until the group is in a map whose spatial reference is known. */
		final Set<String> pending = new LinkedHashSet<String>();

		Processor(String dictionary, long groupHandle, long callbackHandle) {
			this.dictionary = dictionary;
			this.groupHandle = groupHandle;
			this.callbackHandle = callbackHandle;
		}
	}

	/** A new processor for the dictionary, or -1 for a dictionary it has no symbols of. */
	public static long create(String dictionary, long groupLayerHandle, long callbackHandle) {
		if (!"App6B".equals(dictionary) && !"Mil2525C".equals(dictionary)) {
			return -1;
		}
		long handle = Engine.newHandle();
		PROCESSORS.put(handle, new Processor(dictionary, groupLayerHandle, callbackHandle));
		return handle;
	}

	/** Carries out the message's action (update when it names none); false if it cannot. */
	public static boolean process(long handle, String messageId, String propertiesJson) {
		Processor p = PROCESSORS.get(handle);
		Map<String, Object> properties = JsonUtils.parseAttributes(propertiesJson);
		if (p == null || messageId == null || properties == null) {
			return false;
		}
		Map<String, Object> message = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		message.putAll(properties);
		Object action = message.get("_action");
		synchronized (p) {
			String act = action == null ? "update" : action.toString();
			if (act.equals("update")) {
				return update(p, messageId, message);
			}
			EngineGraphic graphic = graphic(p, messageId);
			if (act.equals("remove") && p.pending.remove(messageId)) {
				p.messages.remove(messageId);
				return true;
			}
			if (graphic == null || !(act.equals("remove") || act.equals("select") || act.equals("un-select"))) {
				return false;
			}
			synchronized (p.layer) {
				if (act.equals("remove")) {
					p.layer.graphics.remove(graphic.id);
					p.graphicIds.remove(messageId);
					p.messages.remove(messageId);
				} else {
					graphic.selected = act.equals("select");
				}
			}
			Engine.changed(p.layer);
			return true;
		}
	}

	/** Keeps the message's properties over those it had and shows it at its control points. */
	private static boolean update(Processor p, String messageId, Map<String, Object> properties) {
		Map<String, Object> message = p.messages.get(messageId);
		if (message == null) {
			message = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		}
		message.putAll(properties);
		message.remove("_action");
		if (target(p) == null) {
			p.messages.put(messageId, message);
			p.pending.add(messageId);
			return true;
		}
		Geometry geometry = geometry(p, message);
		if (geometry == null || graphicsLayer(p) == null) {
			return false;
		}
		p.messages.put(messageId, message);
		String symbol = geometry instanceof Point ? MARKER : LINE;
		byte[] shape = GeometryEngine.geometryToEsriShape(geometry);
		String attributes = JsonUtils.encodeAttributes(message);
		EngineGraphic graphic = graphic(p, messageId);
		synchronized (p.layer) {
			if (graphic == null) {
				p.graphicIds.put(messageId, p.layer.add(symbol, shape, null, attributes, 0));
			} else {
				graphic.symbol = symbol;
				graphic.setShape(shape);
				graphic.attributes = attributes;
			}
		}
		Engine.changed(p.layer);
		return true;
	}

	/** The map settled: the messages kept by the processors whose group it holds are shown. */
	static void settled(EngineMap map) {
		if (!map.spatialReferenceKnown) {
			return;
		}
		for (Processor p : PROCESSORS.values()) {
			if (Engine.inMap(map, Engine.layer(p.groupHandle))) {
				synchronized (p) {
					List<String> ids = new ArrayList<String>(p.pending);
					p.pending.clear();
					for (String id : ids) {
						update(p, id, new HashMap<String, Object>());
					}
				}
			}
		}
	}

	/** The control points "x,y;x,y..." as a point or a line, projected from the message's spatial reference to the group's or its map's. */
	private static Geometry geometry(Processor p, Map<String, Object> message) {
		Object points = message.get("_control_points");
		if (points == null || points.toString().trim().isEmpty()) {
			return null;
		}
		String[] pairs = points.toString().split(";");
		Polyline line = new Polyline();
		Point first = null;
		try {
			for (String pair : pairs) {
				String[] xy = pair.split(",");
				Point point = new Point(Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim()));
				if (first == null) {
					first = point;
					line.startPath(point);
				} else {
					line.lineTo(point);
				}
			}
		} catch (RuntimeException ex) {
			return null;
		}
		Geometry geometry = pairs.length == 1 ? first : line;
		Object wkid = message.get("_wkid");
		Object wkt = message.get("_wkt");
		SpatialReference from = wkid != null ? SpatialReference.create(Integer.parseInt(wkid.toString()))
				: wkt != null ? SpatialReference.create(wkt.toString())
						: p.wkid > 0 ? SpatialReference.create(p.wkid) : p.wkt != null ? SpatialReference.create(p.wkt) : null;
		SpatialReference to = target(p);
		if (from == null || to == null || (from.getID() > 0 && from.getID() == to.getID())) {
			return geometry;
		}
		return GeometryEngine.project(geometry, from, to);
	}

	/** The spatial reference of the group layer, or else of a map that holds it; null if none is known. */
	private static SpatialReference target(Processor p) {
		EngineLayer group = Engine.layer(p.groupHandle);
		int wkid = group.wkid;
		String wkt = group.wkt;
		if (!group.hasSpatialReference()) {
			for (EngineMap map : Engine.MAPS.values()) {
				if (map.spatialReferenceKnown && Engine.inMap(map, group)) {
					wkid = map.wkid;
					wkt = map.wkt;
					break;
				}
			}
		}
		return wkid > 0 ? SpatialReference.create(wkid) : wkt != null && !wkt.isEmpty() ? SpatialReference.create(wkt) : null;
	}

	/** The graphics layer of the messages, asked of the group layer through its callback the first time. */
	private static EngineLayer graphicsLayer(Processor p) {
		if (p.layer == null) {
			MessageGroupLayer group = MessageGroupLayerStandIn.layer(p.callbackHandle);
			EngineLayer engineGroup = Engine.layer(p.groupHandle);
			if (group == null) {
				return null;
			}
			group.graphicsLayerAddRequest(p.dictionary, engineGroup.children.size());
			for (EngineLayer child : engineGroup.children) {
				if (p.dictionary.equals(child.name) && child.graphics != null) {
					p.layer = child;
				}
			}
		}
		return p.layer;
	}

	/** The graphic that shows the message, or null. */
	private static EngineGraphic graphic(Processor p, String messageId) {
		Integer id = p.graphicIds.get(messageId);
		return id == null || p.layer == null ? null : p.layer.get(id);
	}

	/** The properties of the message with the id, as attributes JSON; null if there is none. */
	public static String message(long handle, String messageId) {
		Processor p = PROCESSORS.get(handle);
		if (p == null) {
			return null;
		}
		synchronized (p) {
			Map<String, Object> message = p.messages.get(messageId);
			return message == null ? null : JsonUtils.encodeAttributes(message);
		}
	}

	/** The properties of the message a graphic shows, as attributes JSON; null if it shows none. */
	public static String messageOfGraphic(long handle, int graphicId) {
		Processor p = PROCESSORS.get(handle);
		if (p == null) {
			return null;
		}
		synchronized (p) {
			for (Map.Entry<String, Integer> e : p.graphicIds.entrySet()) {
				if (e.getValue() == graphicId) {
					return message(handle, e.getKey());
				}
			}
		}
		return null;
	}

	public static String[] messageTypes(long handle) {
		Processor p = PROCESSORS.get(handle);
		return p == null ? null : new String[] { p.dictionary };
	}

	public static String[] defaultSpatialReference(long handle) {
		Processor p = PROCESSORS.get(handle);
		return p == null ? null : new String[] { String.valueOf(p.wkid), p.wkt };
	}

	public static void setDefaultSpatialReference(long handle, int wkid, String wkt) {
		Processor p = PROCESSORS.get(handle);
		if (p != null) {
			synchronized (p) {
				p.wkid = wkid;
				p.wkt = wkt;
			}
		}
	}

	/** The id of the graphic that shows the message; 0 if none does. */
	public static int graphicId(long handle, String messageId) {
		Processor p = PROCESSORS.get(handle);
		if (p == null) {
			return 0;
		}
		synchronized (p) {
			EngineGraphic graphic = graphic(p, messageId);
			return graphic == null ? 0 : graphic.id;
		}
	}

	/** The graphic that shows the message: geometry JSON, symbol JSON, attributes JSON, nothing, draw order; empty if none does. */
	public static String[] graphic(long handle, String messageId) {
		Processor p = PROCESSORS.get(handle);
		if (p == null) {
			return new String[0];
		}
		synchronized (p) {
			EngineGraphic graphic = graphic(p, messageId);
			if (graphic == null) {
				return new String[0];
			}
			synchronized (p.layer) {
				Geometry geometry = GeometryEngine.geometryFromEsriShape(graphic.shape(), Geometry.Type.UNKNOWN);
				return new String[] { GeometryEngine.geometryToJson(null, geometry), graphic.symbol, graphic.attributes, null,
						String.valueOf(graphic.drawOrder) };
			}
		}
	}
}
