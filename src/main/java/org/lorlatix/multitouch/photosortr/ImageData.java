/*
 * Holds one saved placement of an image: centre, scale and angle. It is Serializable so it can be
 * stored in a Bundle.
 */
package org.lorlatix.multitouch.photosortr;

import java.io.Serializable;

class ImageData implements Serializable {
	private static final long serialVersionUID = 1L;
	float cx;
	float cy;
	float scale;
	float angle;
	
	public ImageData(float cx, float cy, float scale, float angle) {
		this.cx = cx;
		this.cy = cy;
		this.scale = scale;
		this.angle = angle;
	}
}
