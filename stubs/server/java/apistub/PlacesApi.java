/*
 * Part of the stand-in for the app's own HTTP API: Google Places nearby search and place details
 * answered from the seed points of interest in Google's JSON shape, and placeholder photos.
 */
package apistub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import apistub.ApiServer.Reply;
import apistub.ApiServer.Req;
import apistub.Store.Poi;

import static apistub.ApiServer.list;
import static apistub.ApiServer.map;

/** Places nearby search and details from the seed POIs; /photos/<name> as one-colour PNGs. */
final class PlacesApi {

    private PlacesApi() {
    }

    static void register(Map<String, ApiServer.Route> m) {
        m.put("places/nearbysearch/json", PlacesApi::nearby);
        m.put("places/details/json", PlacesApi::details);
    }

    /** Distance in metres between two coordinates. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, Object> geometry(Poi p) {
        return map("location", map("lat", p.lat, "lng", p.lon));
    }

    /** ?location=lat,lng&radius=metres&types=a|b: the POIs of those types within the radius, nearest first. */
    static Object nearby(Req r) {
        String[] loc = r.p("location").split(",");
        if (loc.length != 2) {
            return map("status", "INVALID_REQUEST", "results", list());
        }
        double lat = Double.parseDouble(loc[0].trim()), lon = Double.parseDouble(loc[1].trim());
        double radius = r.i("radius") > 0 ? r.i("radius") : 1610;
        List<String> types = Arrays.asList(r.p("types").split("[|,]"));
        List<Poi> found = new ArrayList<>();
        for (Poi p : r.store.pois.values()) {
            if ((r.p("types").isEmpty() || types.contains(p.type)) && metres(lat, lon, p.lat, p.lon) <= radius) {
                found.add(p);
            }
        }
        found.sort((a, b) -> Double.compare(metres(lat, lon, a.lat, a.lon), metres(lat, lon, b.lat, b.lon)));
        List<Object> results = new ArrayList<>();
        for (Poi p : found) {
            results.add(map("name", p.name, "place_id", p.id, "vicinity", p.addr, "geometry", geometry(p), "types", list(p.type)));
        }
        return map("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
    }

    /** ?placeid=: name, address, location, url/website and phone of one POI. */
    static Object details(Req r) {
        Poi p = r.store.pois.get(r.p("placeid"));
        if (p == null) {
            return map("status", "NOT_FOUND");
        }
        Map<String, Object> result = map("place_id", p.id, "name", p.name, "formatted_address", p.addr, "geometry", geometry(p),
                "url", p.web, "website", p.web, "formatted_phone_number", p.phone);
        return map("status", "OK", "result", result);
    }

    /** /photos/<name>: a small PNG of one colour derived from the name. */
    static Object photo(Req r) throws Exception {
        String name = r.path.substring("photos/".length());
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65535f, 0.35f, 0.85f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(out.toByteArray(), "image/png");
    }
}
