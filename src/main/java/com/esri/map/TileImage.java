/*
 * Plain holder of one tile's image with its column, row, zoom, tile size and level, all public
 * fields filled by the package-private constructor.
 */
package com.esri.map;

import java.awt.image.BufferedImage;

class TileImage {
	public int column;
	public int row;
	public int zoom;
	public int tileSize;
	public int level;
	public BufferedImage image;
	
	TileImage(int column,int row,int zoom,int tileSize,int level,BufferedImage image){
		 this.column=column;	
		 this.row=row;
		 this.zoom=zoom;
		 this.tileSize=tileSize;
		 this.level=level;
		 this.image=image;
	 }
}
