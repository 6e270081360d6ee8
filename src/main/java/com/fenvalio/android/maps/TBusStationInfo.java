/*
 * Holds a bus station's name, id, position and list of bus lines; the constructor and setters are
 * package-private, so only this package creates and fills instances, while anyone may read them.
 */
package com.fenvalio.android.maps;

import java.util.ArrayList;

public class TBusStationInfo {
	private String name = null;
	private String id = null;
	private GeoPoint point = null;

	private ArrayList<TBusLineInfo> busLines = null;

	TBusStationInfo() {
		this.busLines = new ArrayList<TBusLineInfo>();
	}

	public String getId() {
		return this.id;
	}

	public ArrayList<TBusLineInfo> getBusLines() {
		return this.busLines;
	}

	public String getName() {
		return this.name;
	}

	public GeoPoint getPoint() {
		return this.point;
	}

	final void setName(String name) {
		this.name = name;
	}

	final void setId(String id) {
		this.id = id;
	}

	final void setPoint(GeoPoint point) {
		this.point = point;
	}
}
