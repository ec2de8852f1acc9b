/*
 * A Collection of WorkspaceInfo objects tied to one LocalMapService, backed by a HashSet. Every
 * mutating method first asks the service whether it is active and throws
 * UnsupportedOperationException if it is, while read-only methods pass straight through to the
 * set. lockWorkspaces marks each held info as unchangeable. toJson joins each info's own JSON into
 * one array.
 */
package com.esri.client.local;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

import com.esri.core.internal.util.JsonUtils;

public class WorkspaceInfoSet implements Collection<WorkspaceInfo> {
	/**
	 * Uniqueness follows WorkspaceInfo.equals, which compares only the workspace ID, so two infos
	 * with the same ID count as duplicates.
	 */
	private Set<WorkspaceInfo> workspaceInfos = new HashSet<WorkspaceInfo>();
	private LocalMapService mapService;
	private static String changeErrorMessage = "Workspace info cannot be changed on a running service.";

	/**
	 * A service is required because every mutator queries its isActive state.
	 */
	public WorkspaceInfoSet(LocalMapService mapService) {
		if (mapService != null)
			this.mapService = mapService;
		else
			throw new RuntimeException("mapService cannot be null");
	}

	@Override
	public int size() {
		return workspaceInfos.size();
	}

	@Override
	public boolean isEmpty() {
		return workspaceInfos.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return workspaceInfos.contains(o);
	}

	@Override
	public Iterator<WorkspaceInfo> iterator() {
		return workspaceInfos.iterator();
	}

	@Override
	public Object[] toArray() {
		return workspaceInfos.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return workspaceInfos.toArray(a);
	}

	@Override
	public boolean add(WorkspaceInfo e) {
		if (mapService.isActive())
			throw new UnsupportedOperationException(changeErrorMessage);

		boolean result = workspaceInfos.add(e);
		// Throws instead of returning false on a duplicate, so true is the only value add returns.
		// addAll, by contrast, silently ignores duplicates.
		if (!result)
			throw new UnsupportedOperationException("Duplicate entries are not allowed in the collection.");

		return result;
	}

	@Override
	public boolean remove(Object o) {
		if (mapService.isActive())
			throw new UnsupportedOperationException(changeErrorMessage);
		return workspaceInfos.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return workspaceInfos.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends WorkspaceInfo> c) {
		if (mapService.isActive())
			throw new UnsupportedOperationException(changeErrorMessage);
		return workspaceInfos.addAll(c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		if (mapService.isActive())
			throw new UnsupportedOperationException(changeErrorMessage);
		return workspaceInfos.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		if (mapService.isActive())
			throw new UnsupportedOperationException(changeErrorMessage);
		return workspaceInfos.retainAll(c);
	}

	@Override
	public void clear() {
		if (mapService.isActive())
			throw new UnsupportedOperationException(changeErrorMessage);
		workspaceInfos.clear();
	}

	/**
	 * Only infos in the set at this moment are affected. Afterwards their setters that call
	 * checkChangeable throw.
	 */
	void lockWorkspaces() {
		for (WorkspaceInfo wks : workspaceInfos)
			wks.setChangeable(false);
	}

	/**
	 * Each element is embedded raw from its own toJson, so one info without a factory type or
	 * connection aborts the whole array with a RuntimeException. The order follows HashSet
	 * iteration, and an empty set gives "[]".
	 */
	public String toJson() throws JsonGenerationException, IOException {
		StringWriter w = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(w);
		
		g.writeStartArray();
		for (WorkspaceInfo workspaceInfo : workspaceInfos) {
			g.writeRawValue(workspaceInfo.toJson());
		}
		g.writeEndArray();
		
		g.close();
		
		return w.toString();
	}
}
