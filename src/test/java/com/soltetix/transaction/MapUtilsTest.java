/*
 * Checks the map addresses MapUtils builds: the map type chooses gl_map.html or ya_map.html, LBS
 * points are numbered lat1, lon1, per1 onwards with values trimmed, and a GPS point carries a
 * name.
 */
package com.soltetix.transaction;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapUtilsTest {
	private static final String MAP = "http://maps.example/utel/";

	// The map type picks the script; points are numbered from 1, values trimmed.
	@Test
	public void urlForEachMapType() {
		assertEquals(MAP + "gl_map.html?lat1=55.1&lon1=37.2&per1=100&lat2=56&lon2=38&per2=5",
				MapUtils.BuildLBSAddress(MapUtils.MAP_GOOGLE, new String[] { "55.1", " 56" },
						new String[] { "37.2", "38 " }, new String[] { "100", "5" }));
		assertEquals(MAP + "ya_map.html?lat1=55.1&lon1=37.2&per1=100", MapUtils.BuildLBSAddress(MapUtils.MAP_YANDEX,
				new String[] { "55.1" }, new String[] { "37.2" }, new String[] { "100" }));
		assertEquals(MAP + "gl_map.html?lat1=55.1&lon1=37.2&name=Car", MapUtils.BuildGPSAddress(MapUtils.MAP_GOOGLE, "55.1", "37.2", "Car"));
		assertEquals(MAP + "ya_map.html?lat1=55.1&lon1=37.2&name=Car", MapUtils.BuildGPSAddress(MapUtils.MAP_YANDEX, "55.1", "37.2", "Car"));
		// A type that is neither Google nor Yandex gets no script name, only the base and the
		// query.
		assertEquals(MAP + "?lat1=55.1&lon1=37.2&name=", MapUtils.BuildGPSAddress(-1, "55.1", "37.2", ""));
	}
}
