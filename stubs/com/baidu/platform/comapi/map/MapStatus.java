package com.baidu.platform.comapi.map;

/**
 * Stand-in for the host map renderer's view state: centre (map coordinates), level, tilt, rotation
 * and the vertical shift of the centre on screen.
 */
public class MapStatus {
	public double centerPtX;
	public double centerPtY;
	public float level = 12f;
	public int overlooking;
	public int rotation;
	public float yOffset;

	public MapStatus() {
	}

	public MapStatus(MapStatus other) {
		centerPtX = other.centerPtX;
		centerPtY = other.centerPtY;
		level = other.level;
		overlooking = other.overlooking;
		rotation = other.rotation;
		yOffset = other.yOffset;
	}
}
