// Stand-in calls of the backend for the business hub: cities, hubs, categories, recommendations, merchant lists, search and merchant details, from seed.json.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Fail;
import standin.StandInServer.Req;

import static standin.StandInServer.obj;
import static standin.UserRoutes.V1;
import static standin.UserRoutes.ID;

class BusinessRoutes {

    static final String B = V1 + "/business";
    static final int RECOMMENDED = 5;
    static final int PER_CLASS = 3;

    static void register(StandInServer s) {
        s.route("GET", B, req -> {
            String city = city(req);
            String at = req.query.containsKey("lat") ? "&lat=" + req.query.get("lat") + "&lng=" + req.query.get("lng") : "";
            return obj("links", s.links("indexRecommended", B + "/recommended?city=" + city + at,
                    "businessLife", B + "/life?city=" + city + at));
        });
        s.route("GET", B + "/recommended", req -> obj("items", top(s, req, merchants(req, city(req), null, null), RECOMMENDED)));
        s.route("GET", B + "/life", req -> {
            String city = city(req);
            List<Object> cities = new ArrayList<>();
            for (JsonObject c : list(req, "cities")) {
                cities.add(item(s, c, B + "/life?city=" + Wallet.text(c, "value")));
            }
            List<Object> classes = new ArrayList<>();
            for (JsonObject c : list(req, "categories")) classes.add(item(s, c, browse(city, Wallet.text(c, "value"), "")));
            return obj("cities", cities, "classifications", classes, "recommend", recommend(s, req, city, null),
                    "links", s.links("search", B + "/search?city=" + city));
        });
        s.route("GET", B + "/hubs/" + ID, req -> {
            JsonObject hub = Wallet.find(req.state, "hubs", "value", req.group(1));
            if (hub == null) throw new Fail(404, "NOT_FOUND", "This business hub was not found");
            return recommend(s, req, Wallet.text(hub, "city"), Wallet.text(hub, "value"));
        });
        s.route("GET", B + "/browse", req -> {
            String city = city(req);
            List<Object> classes = new ArrayList<>();
            for (JsonObject c : list(req, "categories")) classes.add(classification(c));
            List<Object> hubs = new ArrayList<>();
            for (JsonObject h : list(req, "hubs")) {
                if (city.equals(Wallet.text(h, "city"))) hubs.add(obj("name", Wallet.text(h, "name"), "value", Wallet.text(h, "value")));
            }
            return obj("collection", collection(s, req), "classification", classes, "businesses", hubs,
                    "links", s.links("self", browse(city, q(req, "classId"), q(req, "bizId")),
                            "search", B + "/search?city=" + city));
        });
        s.route("GET", B + "/merchants", req -> collection(s, req));
        s.route("GET", B + "/search", req -> {
            String name = q(req, "name").toLowerCase();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject m : merchants(req, city(req), null, null)) {
                if (Wallet.text(m, "name").toLowerCase().contains(name) || Wallet.text(m, "kind").toLowerCase().contains(name)) {
                    found.add(m);
                }
            }
            return obj("items", top(s, req, found, found.size()));
        });
        s.route("GET", V1 + "/merchants/" + ID, req -> {
            JsonObject m = Wallet.find(req.state, "merchants", "id", req.group(1));
            if (m == null) throw new Fail(404, "MERCHANT_NOT_FOUND", "This merchant was not found");
            return merchantInfo(s, req, m);
        });
    }

    static String q(Req req, String key) {
        String v = req.query.get(key);
        return v == null ? "" : v.trim();
    }

    static List<JsonObject> list(Req req, String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : Wallet.seed(req.state).getAsJsonArray(name)) list.add(e.getAsJsonObject());
        return list;
    }

    /** The city asked for; else the one of the merchant nearest the caller; else the first. */
    static String city(Req req) {
        String city = q(req, "city");
        if (Wallet.find(req.state, "cities", "value", city) != null) return city;
        double[] at = location(req);
        List<JsonObject> all = list(req, "merchants");
        if (at != null) {
            all.sort(Comparator.comparingDouble(m -> metres(at, m)));
            return Wallet.text(all.get(0), "city");
        }
        return Wallet.text(list(req, "cities").get(0), "value");
    }

    /** The caller's lat/lng, from the query or the X-GPS header, else null. */
    static double[] location(Req req) {
        String gps = req.query.containsKey("lat") ? req.query.get("lat") + "," + req.query.get("lng") : req.header("X-GPS");
        try {
            String[] parts = gps.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (Exception e) {
            return null;
        }
    }

    static double metres(double[] at, JsonObject m) {
        double lat1 = Math.toRadians(at[0]);
        double lat2 = Math.toRadians(m.get("latitude").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(m.get("longitude").getAsDouble() - at[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static String browse(String city, String classId, String bizId) {
        return B + "/browse?city=" + city + "&classId=" + classId + "&bizId=" + bizId;
    }

    /** The city's merchants, in a category (a category takes in its children's) and a hub when given. */
    static List<JsonObject> merchants(Req req, String city, String classId, String hub) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : list(req, "merchants")) {
            if (!city.equals(Wallet.text(m, "city"))) continue;
            if (hub != null && !hub.isEmpty() && !hub.equals(Wallet.text(m, "hub"))) continue;
            if (classId != null && !classId.isEmpty() && !inClass(req, m, classId)) continue;
            list.add(m);
        }
        double[] at = location(req);
        list.sort(at != null ? Comparator.comparingDouble(m -> metres(at, m))
                : Comparator.comparingDouble(m -> -m.get("star").getAsDouble()));
        return list;
    }

    static boolean inClass(Req req, JsonObject m, String classId) {
        String c = Wallet.text(m, "class");
        if (classId.equals(c)) return true;
        JsonObject parent = Wallet.find(req.state, "categories", "value", classId);
        if (parent == null) return false;
        for (JsonElement child : parent.getAsJsonArray("children")) {
            if (c.equals(Wallet.text(child.getAsJsonObject(), "value"))) return true;
        }
        return false;
    }

    static List<Object> top(StandInServer s, Req req, List<JsonObject> merchants, int n) {
        List<Object> items = new ArrayList<>();
        for (JsonObject m : merchants.subList(0, Math.min(n, merchants.size()))) items.add(merchantInfo(s, req, m));
        return items;
    }

    /** BusinessRecommend of a city, or of one hub in it. */
    static Map<String, Object> recommend(StandInServer s, Req req, String city, String hub) {
        List<Object> hubs = new ArrayList<>();
        for (JsonObject h : list(req, "hubs")) {
            if (city.equals(Wallet.text(h, "city"))) hubs.add(item(s, h, B + "/hubs/" + Wallet.text(h, "value")));
        }
        List<Object> classes = new ArrayList<>();
        for (JsonObject c : list(req, "categories")) {
            List<JsonObject> in = merchants(req, city, Wallet.text(c, "value"), hub);
            if (in.isEmpty()) continue;
            classes.add(obj("name", Wallet.text(c, "name"), "href", s.href(browse(city, Wallet.text(c, "value"), hub == null ? "" : hub)),
                    "items", top(s, req, in, PER_CLASS)));
        }
        return obj("city", Wallet.text(Wallet.find(req.state, "cities", "value", city), "name"), "businesses", hubs,
                "businessRecommend", top(s, req, merchants(req, city, null, hub), RECOMMENDED), "classRecommend", classes);
    }

    /** BusinessCollection: a page of the city's merchants by classId and bizId, linking the next page. */
    static Map<String, Object> collection(StandInServer s, Req req) {
        String city = city(req);
        List<JsonObject> all = merchants(req, city, q(req, "classId"), q(req, "bizId"));
        int page = Wallet.page(req);
        String next = page < Wallet.pages(all)
                ? B + "/merchants?city=" + city + "&classId=" + q(req, "classId") + "&bizId=" + q(req, "bizId") + "&page=" + (page + 1)
                : null;
        List<Object> items = new ArrayList<>();
        for (JsonObject m : Wallet.slice(all, page)) items.add(merchantInfo(s, req, m));
        return obj("items", items, "links", s.links("next", next));
    }

    static Map<String, Object> classification(JsonObject c) {
        List<Object> children = new ArrayList<>();
        if (c.has("children")) {
            for (JsonElement e : c.getAsJsonArray("children")) children.add(classification(e.getAsJsonObject()));
        }
        return obj("name", Wallet.text(c, "name"), "value", Wallet.text(c, "value"), "children", children);
    }

    /** BusinessItem: a city, hub or category with its link. */
    static Map<String, Object> item(StandInServer s, JsonObject o, String path) {
        return obj("name", Wallet.text(o, "name"), "value", Wallet.text(o, "value"),
                "image", Wallet.image(s, Wallet.text(o, "image")), "href", s.href(path));
    }

    static Map<String, Object> merchantInfo(StandInServer s, Req req, JsonObject m) {
        String id = Wallet.text(m, "id");
        double[] at = location(req);
        String distance = "";
        if (at != null) {
            double d = metres(at, m);
            distance = d < 1000 ? Math.round(d) + "m" : String.format("%.1fkm", d / 1000);
        }
        List<String> opening = new ArrayList<>();
        for (JsonElement e : m.getAsJsonArray("opening")) opening.add(e.getAsString());
        List<String> images = new ArrayList<>();
        for (JsonElement e : m.getAsJsonArray("images")) images.add(Wallet.image(s, e.getAsString()));
        return obj("id", id, "href", s.href(V1 + "/merchants/" + id), "name", Wallet.text(m, "name"),
                "kind", Wallet.text(m, "kind"), "distance", distance, "image", Wallet.image(s, Wallet.text(m, "image")),
                "logo", Wallet.image(s, Wallet.text(m, "logo")), "address", Wallet.text(m, "address"),
                "phone", Wallet.text(m, "phone"), "star", m.get("star").getAsFloat(), "opening", opening, "images", images,
                "partnerId", Wallet.text(m, "partnerId"), "latitude", m.get("latitude").getAsDouble(),
                "longitude", m.get("longitude").getAsDouble(),
                "links", s.links("pay", V1 + "/collectcodes/" + id));
    }
}
