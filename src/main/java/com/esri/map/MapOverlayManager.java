/*
 * Keeps overlays in an ordered list and mirrors that order as a chain of nested Swing components.
 * The first overlay is a child of the map, and each later overlay is a child of the one before it.
 * Insert and remove relink the neighbours so the chain stays unbroken.
 */
package com.esri.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

class MapOverlayManager {

	private ArrayList<MapOverlay> overlays = new ArrayList<MapOverlay>();

	private JMap map =null;
	
	public MapOverlayManager(JMap map) {
		this.map=map;
	}
	
	public void addOverlay(MapOverlay overlay) {
		int count = overlays.size();
		overlay.setMap(this.map);
		MapOverlay prev = count > 0 ? overlays.get(count - 1) : null;
		if(prev!=null) prev.add(overlay);
		else map.add(overlay);
		overlays.add(overlay);
	}

	public  void insertOverlay(int index, MapOverlay overlay) {

		if (index < 0) {
			index = 0;
		} else if (index > overlays.size()) {
			index = overlays.size();
		}

		// Out-of-range indexes are clamped first. Example: [A,B] with index 1 becomes [A,C,B]; A
		// gets C and loses B, then C takes B, so the chain reads map, A, C, B.
		overlays.add(index, overlay);
		overlay.setMap(this.map);
		JComponent left=index>0?overlays.get(index - 1):this.map;
		MapOverlay right = index + 1 < overlays.size() ? overlays.get(index + 1) : null;
		if(left!=null) left.add(overlay);
		if(right!=null){
			if(left!=null)  left.remove(right);
			overlay.add(right);
		}
	}

	public MapOverlay removeOverlayAt(int index) {
		MapOverlay overlay = overlays.remove(index);
		if (overlay != null) {
			JComponent left=index>0?overlays.get(index - 1):this.map;
			// After the removal, index already points at the former right neighbour, which is
			// re-added to the left one so the chain closes over the gap.
			MapOverlay right = index < overlays.size() ? overlays.get(index) : null;		
			if(left!=null) left.remove(overlay);
			if(right!=null){
				if(left!=null)  left.add(right);
			}
			overlay.onRemoved();
			overlay.setMap(null);
		}
		return overlay;
	}

	public boolean removeOverlay(MapOverlay overlay) {
		boolean found = false;
		int idx = overlays.indexOf(overlay);
		if (idx > -1) {
			found = removeOverlayAt(idx) != null;
		}
		return found;
	}

	public void setOverlayBounds(int x,int y,int width,int height){
		for(MapOverlay overlay:overlays){
			overlay.setBounds(x, y, width, height);
		}
	}
	
	public List<MapOverlay> getOverlays(){
		return Collections.unmodifiableList(this.overlays);
	}
	
}
