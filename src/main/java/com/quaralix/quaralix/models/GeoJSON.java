package com.quaralix.quaralix.models;

/**
 * A GeoJSON Point as Gson reads it from a location message's content, e.g.
 * {"type":"Point","coordinates":[-56.16,-34.90]}. Positions are [longitude, latitude].
 */
public class GeoJSON {

	private String type;
	private double[] coordinates;

	public double[] getCoordinates() {
		return coordinates;
	}
}
