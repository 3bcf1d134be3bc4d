// Part of the AMap stand-ins, not of AMap's SDK: the local place table that stands in for AMap's
// servers (system property "amap.places", default "stubs/places.txt"; tab-separated UTF-8: id,
// name, latitude, longitude, province, city, city code, district, address; "#" starts a comment).
// PoiSearch searches it and AMapLocation takes a fix's city code from it.
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class PlaceTable {
    private static List<String[]> loaded;

    private PlaceTable() {
    }

    /** The table's rows, each split into its nine fields; the file is read once, on first use. */
    public static synchronized List<String[]> rows() throws IOException {
        if (loaded != null) {
            return loaded;
        }
        List<String[]> rows = new ArrayList<>();
        String path = System.getProperty("amap.places", "stubs/places.txt");
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (!line.startsWith("#") && f.length >= 9) {
                    rows.add(f);
                }
            }
        }
        loaded = rows;
        return rows;
    }
}
