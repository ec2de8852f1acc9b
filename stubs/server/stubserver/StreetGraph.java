/*
 * Stand-in for the street network behind the server's network analysis services: the nodes and
 * streets of one service in stubs/data/network.json as a graph of straight edges, with points
 * located on their nearest edge (which is split there), barriers that close the edges they touch,
 * and shortest path trees by an impedance attribute (Length in meters, Time in minutes).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;

/**
 * A street graph. Edges are undirected; each keeps the index of the street piece it was split
 * from, which is what a barrier closes.
 */
class StreetGraph {

	static final GeometryFactory FACTORY = new GeometryFactory();

	/** A straight piece of a street between two nodes. */
	static class Edge {
		final int from;
		final int to;
		final String street;
		/** km/h */
		final double speed;
		final int source;

		Edge(int from, int to, String street, double speed, int source) {
			this.from = from;
			this.to = to;
			this.street = street;
			this.speed = speed;
			this.source = source;
		}
	}

	/** An edge travelled from one of its nodes to the other. */
	static class Step {
		final Edge edge;
		final int from;
		final int to;

		Step(Edge edge, int from) {
			this.edge = edge;
			this.from = from;
			this.to = edge.from == from ? edge.to : edge.from;
		}
	}

	/** Shortest path tree from one node: the cost to each node and the step that reaches it. */
	static class Tree {
		final double[] cost;
		final Step[] via;

		Tree(int size) {
			cost = new double[size];
			via = new Step[size];
		}
	}

	final List<double[]> nodes = new ArrayList<double[]>();
	final List<Edge> edges = new ArrayList<Edge>();
	private final Set<Integer> closed = new HashSet<Integer>();
	private final double tolerance;

	StreetGraph(JsonNode network) {
		Map<String, Integer> ids = new HashMap<String, Integer>();
		for (Iterator<Map.Entry<String, JsonNode>> it = network.get("nodes").getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> node = it.next();
			ids.put(node.getKey(), nodes.size());
			nodes.add(new double[] { node.getValue().get(0).asDouble(), node.getValue().get(1).asDouble() });
		}
		for (JsonNode street : network.get("streets")) {
			JsonNode names = street.get("nodes");
			for (int i = 1; i < names.size(); i++) {
				edges.add(new Edge(ids.get(names.get(i - 1).asText()), ids.get(names.get(i).asText()),
						street.get("name").asText(), street.get("speed").asDouble(), edges.size()));
			}
		}
		tolerance = network.get("searchTolerance").asDouble();
	}

	double length(Edge edge) {
		double[] a = nodes.get(edge.from), b = nodes.get(edge.to);
		return Math.hypot(b[0] - a[0], b[1] - a[1]);
	}

	/** The cost of an edge: its length in meters, or for Time the minutes it takes at its speed. */
	double cost(Edge edge, String impedance) {
		return "Time".equals(impedance) ? length(edge) / (edge.speed * 1000 / 60) : length(edge);
	}

	LineString line(Edge edge) {
		double[] a = nodes.get(edge.from), b = nodes.get(edge.to);
		return FACTORY.createLineString(new Coordinate[] { new Coordinate(a[0], a[1]), new Coordinate(b[0], b[1]) });
	}

	/** @return the index of the nearest edge within the search tolerance and the fraction along it, or null. */
	private double[] nearest(double x, double y) {
		double[] best = null;
		double bestDistance = tolerance;
		for (int i = 0; i < edges.size(); i++) {
			double[] a = nodes.get(edges.get(i).from), b = nodes.get(edges.get(i).to);
			double dx = b[0] - a[0], dy = b[1] - a[1];
			double t = Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / (dx * dx + dy * dy)));
			double distance = Math.hypot(a[0] + t * dx - x, a[1] + t * dy - y);
			if (distance <= bestDistance) {
				bestDistance = distance;
				best = new double[] { i, t };
			}
		}
		return best;
	}

	/**
	 * Locates a point on the nearest edge within the search tolerance, splitting the edge there.
	 *
	 * @return the node at the located point, or -1 if no edge is that near.
	 */
	int locate(double x, double y) {
		double[] hit = nearest(x, y);
		if (hit == null) {
			return -1;
		}
		int index = (int) hit[0];
		Edge edge = edges.get(index);
		double along = hit[1] * length(edge);
		if (along < 1e-6) {
			return edge.from;
		}
		if (length(edge) - along < 1e-6) {
			return edge.to;
		}
		double[] a = nodes.get(edge.from), b = nodes.get(edge.to);
		int node = nodes.size();
		nodes.add(new double[] { a[0] + hit[1] * (b[0] - a[0]), a[1] + hit[1] * (b[1] - a[1]) });
		edges.set(index, new Edge(edge.from, node, edge.street, edge.speed, edge.source));
		edges.add(new Edge(node, edge.to, edge.street, edge.speed, edge.source));
		return node;
	}

	/** Closes the streets a barrier touches: a point closes its nearest edge, a line or area each edge it meets. */
	void close(Geometry barrier) {
		if (barrier instanceof Point) {
			double[] hit = nearest(((Point) barrier).getX(), ((Point) barrier).getY());
			if (hit != null) {
				closed.add(edges.get((int) hit[0]).source);
			}
			return;
		}
		for (Edge edge : edges) {
			if (barrier.intersects(line(edge))) {
				closed.add(edge.source);
			}
		}
	}

	boolean isClosed(Edge edge) {
		return closed.contains(edge.source);
	}

	/** Dijkstra's shortest path tree from a node over the open edges. */
	Tree tree(int start, String impedance) {
		Tree tree = new Tree(nodes.size());
		java.util.Arrays.fill(tree.cost, Double.POSITIVE_INFINITY);
		tree.cost[start] = 0;
		PriorityQueue<double[]> queue = new PriorityQueue<double[]>((p, q) -> Double.compare(p[0], q[0]));
		queue.add(new double[] { 0, start });
		while (!queue.isEmpty()) {
			double[] head = queue.poll();
			int node = (int) head[1];
			if (head[0] > tree.cost[node]) {
				continue;
			}
			for (Edge edge : edges) {
				if ((edge.from != node && edge.to != node) || isClosed(edge)) {
					continue;
				}
				Step step = new Step(edge, node);
				double cost = head[0] + cost(edge, impedance);
				if (cost < tree.cost[step.to]) {
					tree.cost[step.to] = cost;
					tree.via[step.to] = step;
					queue.add(new double[] { cost, step.to });
				}
			}
		}
		return tree;
	}

	/** @return the steps from the tree's start to a node it reaches. */
	static List<Step> path(Tree tree, int target) {
		List<Step> steps = new ArrayList<Step>();
		for (Step step = tree.via[target]; step != null; step = tree.via[step.from]) {
			steps.add(step);
		}
		Collections.reverse(steps);
		return steps;
	}
}
