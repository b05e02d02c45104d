/*
 * Builds the web address of a hosted map page. It picks the Google or Yandex script by map type
 * and adds the points as query parameters. An unknown map type adds no script name, so the query
 * follows the base address directly.
 */
package com.soltetix.transaction;

public class MapUtils {
    private static final String MAIN_ADDRESS = "http://maps.example/utel/";
    private static final String MAP_GOOGLE_SCRIPT = "gl_map.html";
    private static final String MAP_YANDEX_SCRIPT = "ya_map.html";

    public static final int MAP_GOOGLE = 0;
    public static final int MAP_YANDEX = 1;

    public static String BuildLBSAddress(int map_type, String[] lat, String[] lon, String[] per) {
        StringBuilder strAddr = new StringBuilder(MAIN_ADDRESS);
        switch (map_type) {
            case MAP_GOOGLE:
                strAddr.append(MAP_GOOGLE_SCRIPT);
                break;
            case MAP_YANDEX:
                strAddr.append(MAP_YANDEX_SCRIPT);
                break;
        }
        strAddr.append("?");
        // Points are numbered from 1, and lon and per are read at each lat index, so both arrays
        // must be at least as long as lat. Two points give
        // lat1=..&lon1=..&per1=..&lat2=..&lon2=..&per2=.., with no trailing ampersand.
        for (int i = 0; i < lat.length; i++) {
            strAddr.append("lat" + String.valueOf(i+1) + "=").append(lat[i].trim());
            strAddr.append("&");
            strAddr.append("lon" + String.valueOf(i+1) + "=").append(lon[i].trim());
            strAddr.append("&");
            strAddr.append("per" + String.valueOf(i+1) + "=").append(per[i].trim());
            if (i<lat.length-1)
                strAddr.append("&");
        }

        return strAddr.toString();
    }

    public static String BuildGPSAddress(int map_type, String latitude, String lontitude, String name) {
        StringBuilder strAddr = new StringBuilder(MAIN_ADDRESS);
        switch (map_type) {
            case MAP_GOOGLE:
                strAddr.append(MAP_GOOGLE_SCRIPT);
                break;
            case MAP_YANDEX:
                strAddr.append(MAP_YANDEX_SCRIPT);
                break;
        }
        strAddr.append("?");
        // A single point is written as lat1 and lon1 plus a name; unlike the LBS form, these
        // values are appended without trimming.
        strAddr.append("lat1=").append(latitude);
        strAddr.append("&");
        strAddr.append("lon1=").append(lontitude);
        strAddr.append("&");
        strAddr.append("name=").append(name);
        return strAddr.toString();
    }
}
