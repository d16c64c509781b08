// Stand-in for the app's backend server (the real one can't be had): the state it keeps in memory
// and the reply of every API path, computed from the request and that state.
package backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class BackendState {

    static class User {
        int id;
        String phone = "", name = "", aptId = "", aptName = "", aptNo = "", image = "", pushKey = "";
        double lat, lng;
    }

    final String imageUrl;
    private int seq = 0;
    private final Random random = new Random();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, JsonObject> apartments = new HashMap<>();
    private final Map<Integer, JsonObject> posts = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> orders = new LinkedHashMap<>();
    private final Map<Integer, List<JsonObject>> comments = new HashMap<>();
    private final Map<Integer, List<JsonObject>> reviews = new HashMap<>();
    private final Map<Integer, List<JsonObject>> chats = new HashMap<>();
    private final Map<Integer, Set<Integer>> likes = new HashMap<>();
    private final Map<Integer, JsonObject> requests = new HashMap<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final List<JsonObject> recommendations = new ArrayList<>();
    private final List<JsonObject> vendors = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();

    BackendState(String imageUrl) {
        this.imageUrl = imageUrl;
        JsonObject data = new JsonParser().parse(new String(resource("vendors.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        long closing = now() + gl(data, "open_days") * 86400;
        for (JsonElement ve : data.getAsJsonArray("vendors")) {
            JsonObject v = ve.getAsJsonObject();
            User u = new User();
            u.id = ++seq;
            u.name = gs(v, "name");
            u.aptNo = gs(v, "address");
            u.image = gs(v, "cover");
            users.put(u.id, u);
            images.put(u.image, resource(u.image));
            JsonObject vendor = new JsonObject();
            vendor.addProperty("id", vendors.size() + 1);
            vendor.addProperty("name", u.name);
            vendor.addProperty("description", gs(v, "description"));
            vendor.addProperty("cover", u.image);
            vendor.addProperty("user_id", u.id);
            vendors.add(vendor);
            for (JsonElement ie : v.getAsJsonArray("items")) {
                JsonObject p = ie.getAsJsonObject().deepCopy();
                p.addProperty("id", ++seq);
                p.addProperty("parent_id", 0);
                p.addProperty("user_id", u.id);
                p.addProperty("user_address", u.aptNo);
                p.addProperty("user_apartment", "");
                p.addProperty("apartment_id", "");
                p.addProperty("apartment_location", "");
                p.addProperty("created_at", date());
                p.addProperty("closing_time", closing);
                p.addProperty("pickup_time", closing);
                p.addProperty("is_sale", 1);
                p.addProperty("order_ready", 0);
                p.addProperty("is_private", 0);
                p.addProperty("vendor_id", gl(vendor, "id"));
                images.put(gs(p, "item_image"), resource(gs(p, "item_image")));
                posts.put(seq, p);
            }
        }
    }

    synchronized String otpFor(String phone) {
        return otps.get(phone);
    }

    synchronized byte[] image(String name) {
        byte[] img = images.get(name);
        if (img == null && name.matches("\\d+")) {
            User u = users.get((int) num(name));
            if (u != null) img = images.get(u.image);
        }
        return img;
    }

    synchronized JsonObject handle(String path, Map<String, String> p) {
        switch (path) {
            case "config": return config(p);
            case "user/otp/generate": return otpGenerate(p);
            case "user/otp/verify": return otpVerify(p);
            case "user/get-data": return getData(p);
            case "user/set-data": return setData(p);
            case "user/set-profile-pic": return setProfilePic(p);
            case "user/change-apartment": return changeApartment(p);
            case "apartment/add": return apartmentAdd(p);
            case "apartment/user/get-users": return apartmentUsers(p);
            case "user/feed/get": return feedGet(p);
            case "user/feed/post": return feedPost(p);
            case "user/feed/delete": return feedDelete(p);
            case "user/feed/edit": return feedEdit(p);
            case "user/feed/post/ready": return feedReady(p);
            case "user/feed/post/buy": return buy(p);
            case "user/feed/post/comment": return comment(p);
            case "user/feed/post/like": return like(p);
            case "user/feed/post/rate": return rate(p);
            case "user/feed/post/rate/skip": return rateSkip(p);
            case "user/feed/request": return request(p);
            case "user/feed/request/accept": return requestAccept(p);
            case "user/order/update-status": return updateStatus(p);
            case "user/notifications": return notifications(p);
            case "user/chat/get": return chatGet(p);
            case "user/chat/post": return chatPost(p);
            case "vendor/recommendation/post": return recommend(p);
            default: return null;
        }
    }

    // ---- users, OTPs, apartments

    private JsonObject config(Map<String, String> p) {
        User u = user(p, "user_id");
        if (u != null && !s(p, "push_key").isEmpty()) u.pushKey = s(p, "push_key");
        JsonObject r = ok();
        r.addProperty("min_version", Integer.getInteger("backend.minVersion", 1));
        r.addProperty("image_url", imageUrl);
        return r;
    }

    private JsonObject otpGenerate(Map<String, String> p) {
        String phone = s(p, "phone");
        if (!phone.matches("\\+\\d{12,15}")) return fail("Please enter a valid mobile number.");
        User u = null;
        for (User x : users.values()) if (x.phone.equals(phone)) u = x;
        if (u == null) {
            u = new User();
            u.id = ++seq;
            u.phone = phone;
            users.put(u.id, u);
        }
        if (!s(p, "push_key").isEmpty()) u.pushKey = s(p, "push_key");
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        otps.put(phone, code);
        System.out.println("OTP for " + phone + " : " + code);
        JsonObject r = ok();
        r.addProperty("user_id", u.id);
        return r;
    }

    private JsonObject otpVerify(Map<String, String> p) {
        User u = user(p, "user_id");
        if (u == null || u.phone.isEmpty()) return fail("Unknown user. Please request a new OTP.");
        String code = otps.get(u.phone);
        if (code == null || !code.equals(s(p, "otp"))) return fail("Incorrect OTP. Please check the code and retry.");
        return ok();
    }

    private JsonObject getData(Map<String, String> p) {
        User u = user(p, "user_id");
        if (u == null || u.phone.isEmpty()) return fail("Unknown user.");
        JsonObject r = ok();
        if (!u.name.isEmpty() && !u.aptId.isEmpty()) {
            JsonObject d = new JsonObject();
            d.addProperty("user_id", u.id);
            d.addProperty("name", u.name);
            d.addProperty("phone", u.phone);
            d.addProperty("apartment_id", u.aptId);
            d.addProperty("apartment_name", u.aptName);
            d.addProperty("lat", u.lat);
            d.addProperty("lng", u.lng);
            d.addProperty("apartment_number", u.aptNo);
            d.addProperty("image", u.image);
            r.add("user_data", d);
        }
        return r;
    }

    private JsonObject setData(Map<String, String> p) {
        User u = user(p, "user_id");
        if (u == null || u.phone.isEmpty()) return fail("Unknown user.");
        if (s(p, "user_name").isEmpty()) return fail("Please enter your name.");
        if (p.containsKey("apartment_id")) {
            JsonObject err = setApartment(u, p);
            if (err != null) return err;
        }
        u.name = s(p, "user_name");
        if (!s(p, "user_image").isEmpty()) {
            String name = saveImage("user" + u.id, s(p, "user_image"));
            if (name == null) return fail("The photo could not be read.");
            u.image = name;
        }
        JsonObject r = ok();
        r.addProperty("user_image", u.image);
        return r;
    }

    private JsonObject setProfilePic(Map<String, String> p) {
        User u = user(p, "user_id");
        if (u == null || u.phone.isEmpty()) return fail("Unknown user.");
        String name = saveImage("user" + u.id, s(p, "user_image"));
        if (name == null) return fail("The photo could not be read.");
        u.image = name;
        JsonObject r = ok();
        r.addProperty("user_image", name);
        return r;
    }

    private JsonObject changeApartment(Map<String, String> p) {
        User u = user(p, "user_id");
        if (u == null || u.phone.isEmpty()) return fail("Unknown user.");
        JsonObject err = setApartment(u, p);
        return err != null ? err : ok();
    }

    private JsonObject setApartment(User u, Map<String, String> p) {
        if (s(p, "apartment_id").isEmpty()) return fail("Please select your apartment.");
        if (s(p, "apartment_number").isEmpty()) return fail("Please enter your flat number.");
        u.aptId = s(p, "apartment_id");
        u.aptName = s(p, "apartment_name");
        u.aptNo = s(p, "apartment_number");
        u.lat = dbl(s(p, "lat"));
        u.lng = dbl(s(p, "lng"));
        addApartment(p);
        return null;
    }

    private void addApartment(Map<String, String> p) {
        if (apartments.containsKey(s(p, "apartment_id"))) return;
        JsonObject a = new JsonObject();
        a.addProperty("apartment_id", s(p, "apartment_id"));
        a.addProperty("apartment_name", s(p, "apartment_name"));
        a.addProperty("lat", dbl(s(p, "lat")));
        a.addProperty("lng", dbl(s(p, "lng")));
        apartments.put(s(p, "apartment_id"), a);
    }

    private JsonObject apartmentAdd(Map<String, String> p) {
        if (s(p, "apartment_id").isEmpty()) return fail("Please select your apartment from the list.");
        addApartment(p);
        int n = 0;
        for (User u : users.values()) if (u.aptId.equals(s(p, "apartment_id"))) n++;
        JsonObject r = ok();
        r.addProperty("apartment_strength", n);
        return r;
    }

    private JsonObject apartmentUsers(Map<String, String> p) {
        if (!apartments.containsKey(s(p, "apartment_id"))) return fail("Unknown apartment.");
        JsonArray list = new JsonArray();
        for (User u : users.values()) {
            if (!u.aptId.equals(s(p, "apartment_id")) || u.name.isEmpty()) continue;
            JsonObject m = new JsonObject();
            m.addProperty("user_id", u.id);
            m.addProperty("name", u.name);
            m.addProperty("apartment_number", u.aptNo);
            m.addProperty("image", u.image);
            list.add(m);
        }
        JsonObject r = ok();
        r.add("user_data", list);
        return r;
    }

    // ---- posts and their rendering

    private JsonObject feedGet(Map<String, String> p) {
        User u = user(p, "user_id");
        if (u == null || u.phone.isEmpty()) return fail("Unknown user.");
        String apt = s(p, "apartment_id").isEmpty() ? u.aptId : s(p, "apartment_id");
        JsonArray feeds = new JsonArray(), buys = new JsonArray(), sells = new JsonArray(), vs = new JsonArray();
        for (JsonObject post : posts.values()) {
            if (post.has("vendor_id")) continue;
            boolean own = gl(post, "user_id") == u.id;
            if (own || gs(post, "apartment_id").equals(apt) || gl(post, "is_private") == 0) feeds.add(feed(post, u.id));
            if (own && gl(post, "is_sale") == 1) {
                JsonObject sale = feed(post, u.id);
                JsonArray os = new JsonArray();
                for (JsonObject o : orders.values()) if (gl(o, "feed_id") == gl(post, "id")) os.add(order(o));
                sale.add("orders", os);
                sells.add(sale);
            }
        }
        for (JsonObject o : orders.values()) if (gl(o, "buyer_id") == u.id) buys.add(order(o));
        // The setting backend.vendors=false stands for an area with no vendors.
        for (JsonObject v : Boolean.parseBoolean(System.getProperty("backend.vendors", "true")) ? vendors : new ArrayList<JsonObject>()) {
            JsonObject out = v.deepCopy();
            out.remove("user_id");
            JsonArray items = new JsonArray();
            for (JsonObject post : posts.values()) if (gl(post, "vendor_id") == gl(v, "id")) items.add(feed(post, u.id));
            out.add("feeds", items);
            vs.add(out);
        }
        JsonObject r = ok();
        r.add("feeds", feeds);
        r.add("buys", buys);
        r.add("sells", sells);
        r.add("vendors", vs);
        return r;
    }

    private JsonObject feed(JsonObject post, int viewer) {
        JsonObject o = post.deepCopy();
        o.remove("is_private");
        o.remove("vendor_id");
        int root = root(post);
        User owner = users.get((int) gl(post, "user_id"));
        o.addProperty("user_name", owner.name);
        o.addProperty("user_image", owner.image);
        Set<Integer> liked = likes.containsKey(root) ? likes.get(root) : new LinkedHashSet<>();
        o.addProperty("like_count", liked.size());
        o.addProperty("is_liked", liked.contains(viewer) ? 1 : 0);
        JsonArray likers = new JsonArray();
        for (int id : liked) {
            User l = users.get(id);
            JsonObject e = new JsonObject();
            e.addProperty("user_id", id);
            e.addProperty("feed_id", root);
            e.addProperty("user_name", l.name);
            e.addProperty("user_image", l.image);
            likers.add(e);
        }
        o.add("liked_users", likers);
        o.add("comments", array(comments.get(root)));
        o.add("reviews", array(reviews.get(root)));
        double sum = 0;
        for (JsonElement e : o.getAsJsonArray("reviews")) sum += gl(e.getAsJsonObject(), "star_rating");
        o.addProperty("star_rating", o.getAsJsonArray("reviews").size() == 0 ? 0.0 : sum / o.getAsJsonArray("reviews").size());
        return o;
    }

    private JsonObject order(JsonObject order) {
        JsonObject o = order.deepCopy();
        o.addProperty("seller_image", users.get((int) gl(order, "seller_id")).image);
        o.addProperty("buyer_image", users.get((int) gl(order, "buyer_id")).image);
        return o;
    }

    private JsonObject feedPost(Map<String, String> p) {
        User u = user(p, "user_id");
        if (u == null || u.phone.isEmpty()) return fail("Unknown user.");
        if (s(p, "item_name").isEmpty() || s(p, "item_image").isEmpty()) return fail("A name and a photo are needed.");
        int sale = flag(s(p, "is_sale"));
        long closing = num(s(p, "closing_time")), pickup = num(s(p, "pickup_time"));
        if (sale == 1) {
            if (num(s(p, "item_count")) <= 0 || num(s(p, "item_price")) <= 0) return fail("Quantity and price must be above zero.");
            if (closing <= now() || pickup <= closing) return fail("The closing time must be ahead and the pickup time after it.");
        }
        JsonObject post = new JsonObject();
        int id = ++seq;
        String image = saveImage("feed" + id, s(p, "item_image"));
        if (image == null) return fail("The photo could not be read.");
        post.addProperty("id", id);
        post.addProperty("parent_id", num(s(p, "parent_id")));
        post.addProperty("item_image", image);
        post.addProperty("apartment_id", s(p, "apartment_id").isEmpty() ? u.aptId : s(p, "apartment_id"));
        post.addProperty("apartment_location", s(p, "apartment_location"));
        post.addProperty("user_apartment", u.aptName);
        post.addProperty("item_name", s(p, "item_name"));
        post.addProperty("item_description", s(p, "item_description"));
        post.addProperty("user_id", u.id);
        post.addProperty("user_address", s(p, "user_address").isEmpty() ? u.aptNo : s(p, "user_address"));
        post.addProperty("item_type", s(p, "item_type"));
        post.addProperty("item_price", num(s(p, "item_price")));
        post.addProperty("item_count", num(s(p, "item_count")));
        post.addProperty("item_size", s(p, "item_size"));
        post.addProperty("created_at", date());
        post.addProperty("closing_time", closing);
        post.addProperty("pickup_time", pickup);
        post.addProperty("is_veg", flag(s(p, "is_veg")));
        post.addProperty("byov", flag(s(p, "byov")));
        post.addProperty("gpay_accepted", flag(s(p, "gpay_accepted")));
        post.addProperty("is_sale", sale);
        post.addProperty("is_pickup", flag(s(p, "is_pickup")));
        post.addProperty("order_ready", 0);
        post.addProperty("is_private", flag(s(p, "is_private")));
        posts.put(id, post);
        JsonObject r = ok();
        r.addProperty("feed_id", id);
        return r;
    }

    private JsonObject feedDelete(Map<String, String> p) {
        JsonObject post = posts.get((int) num(s(p, "feed_id")));
        if (post == null || post.has("vendor_id")) return fail("Post not found.");
        posts.remove((int) gl(post, "id"));
        return ok();
    }

    private JsonObject feedEdit(Map<String, String> p) {
        JsonObject post = posts.get((int) num(s(p, "feed_id")));
        if (post == null || post.has("vendor_id")) return fail("Post not found.");
        if (num(s(p, "closing_time")) > 0) post.addProperty("closing_time", num(s(p, "closing_time")));
        return ok();
    }

    private JsonObject feedReady(Map<String, String> p) {
        JsonObject post = posts.get((int) num(s(p, "feed_id")));
        if (post == null || post.has("vendor_id")) return fail("Post not found.");
        post.addProperty("order_ready", flag(s(p, "order_ready")));
        if (gl(post, "order_ready") == 0) return ok();
        for (JsonObject o : orders.values()) {
            if (gl(o, "feed_id") != gl(post, "id")) continue;
            if (gl(o, "order_status") == 1) setStatus(o, 2);
            else if (gl(o, "order_status") == 0) setStatus(o, 4);
        }
        return ok();
    }

    // ---- orders

    private JsonObject buy(Map<String, String> p) {
        JsonObject post = posts.get((int) num(s(p, "feed_id")));
        User buyer = user(p, "buyer_id");
        long qty = num(s(p, "item_count"));
        if (post == null || gl(post, "is_sale") != 1) return fail("This item is no longer available.");
        if (buyer == null || buyer.phone.isEmpty()) return fail("Unknown user.");
        if (gl(post, "user_id") == buyer.id) return fail("You cannot buy your own item.");
        if (qty <= 0) return fail("Please choose a quantity.");
        if (gl(post, "closing_time") <= now()) return fail("Sorry, this sale has closed.");
        if (gl(post, "item_count") < qty) return fail("Only " + gl(post, "item_count") + " left.");
        User seller = users.get((int) gl(post, "user_id"));
        JsonObject o = newOrder(post, seller, buyer, qty, gl(post, "pickup_time"), 0);
        post.addProperty("item_count", gl(post, "item_count") - qty);
        note(seller.id, buyer, "sell", "has ordered " + qty + " " + gs(post, "item_name"), ids(o), gs(post, "item_image"));
        JsonObject r = ok();
        r.addProperty("order_id", gl(o, "id"));
        return r;
    }

    private JsonObject newOrder(JsonObject post, User seller, User buyer, long qty, long pickup, int status) {
        JsonObject o = new JsonObject();
        int id = ++seq;
        o.addProperty("id", id);
        o.addProperty("feed_id", gl(post, "id"));
        o.addProperty("parent_id", gl(post, "parent_id"));
        o.addProperty("item_name", gs(post, "item_name"));
        o.addProperty("item_image", gs(post, "item_image"));
        o.addProperty("item_price", qty * gl(post, "item_price"));
        o.addProperty("item_count", qty);
        o.addProperty("pickup_time", pickup);
        o.addProperty("is_pickup", gl(post, "is_pickup"));
        o.addProperty("is_delivered", 0);
        o.addProperty("is_vendor_feed", post.has("vendor_id") ? 1 : 0);
        o.addProperty("byov", gl(post, "byov"));
        o.addProperty("gpay_accepted", gl(post, "gpay_accepted"));
        o.addProperty("seller_id", seller.id);
        o.addProperty("seller_name", seller.name);
        o.addProperty("seller_address", gs(post, "user_address"));
        o.addProperty("buyer_id", buyer.id);
        o.addProperty("buyer_name", buyer.name);
        o.addProperty("buyer_address", buyer.aptNo);
        o.addProperty("buyer_apartment", buyer.aptName);
        o.addProperty("buyer_apartment_id", buyer.aptId);
        o.addProperty("created_at", date());
        o.addProperty("order_status", status);
        o.addProperty("is_rating_prompted", 0);
        o.addProperty("star_rating", 0);
        orders.put(id, o);
        return o;
    }

    private JsonObject updateStatus(Map<String, String> p) {
        JsonObject o = orders.get((int) num(s(p, "order_id")));
        if (o == null) return fail("Unknown order.");
        if (gl(o, "seller_id") != num(s(p, "user_id"))) return fail("Only the seller can update this order.");
        if (!s(p, "order_status").matches("[0-4]")) return fail("Unknown order status.");
        setStatus(o, (int) num(s(p, "order_status")));
        return ok();
    }

    private void setStatus(JsonObject o, int status) {
        o.addProperty("order_status", status);
        if (status == 3) o.addProperty("is_delivered", 1);
        String[] texts = {"set your order of %s back to pending", "accepted your order of %s", "has your order of %s ready",
                "delivered your order of %s", "canceled your order of %s"};
        String text = String.format(texts[status], gl(o, "item_count") + " " + gs(o, "item_name"));
        note((int) gl(o, "buyer_id"), users.get((int) gl(o, "seller_id")), "buy", text, ids(o), gs(o, "item_image"));
    }

    private JsonObject rate(Map<String, String> p) {
        JsonObject o = orders.get((int) num(s(p, "order_id")));
        User u = user(p, "user_id");
        long stars = num(s(p, "star_rating"));
        if (o == null || u == null) return fail("Unknown order.");
        if (gl(o, "buyer_id") != u.id) return fail("Only the buyer can rate this order.");
        if (gl(o, "star_rating") > 0) return fail("This order is already rated.");
        if (stars < 1 || stars > 5) return fail("Please choose a rating.");
        int root = gl(o, "parent_id") != 0 ? (int) gl(o, "parent_id") : (int) gl(o, "feed_id");
        JsonObject rv = new JsonObject();
        rv.addProperty("id", ++seq);
        rv.addProperty("feed_id", root);
        rv.addProperty("user_id", u.id);
        rv.addProperty("order_id", gl(o, "id"));
        rv.addProperty("star_rating", stars);
        rv.addProperty("user_name", u.name);
        rv.addProperty("review", s(p, "review"));
        rv.addProperty("is_vendor_feed", gl(o, "is_vendor_feed"));
        rv.addProperty("created_at", date());
        list(reviews, root).add(rv);
        o.addProperty("star_rating", stars);
        o.addProperty("is_rating_prompted", 1);
        return ok();
    }

    private JsonObject rateSkip(Map<String, String> p) {
        int n = 0;
        for (String id : s(p, "order_ids").replaceAll("[\\[\\]\\s]", "").split(",")) {
            JsonObject o = orders.get((int) num(id));
            if (o == null) continue;
            o.addProperty("is_rating_prompted", 1);
            n++;
        }
        return n > 0 ? ok() : fail("Unknown orders.");
    }

    // ---- comments, likes, requests

    private JsonObject comment(Map<String, String> p) {
        JsonObject post = posts.get((int) num(s(p, "feed_id")));
        User u = user(p, "user_id");
        if (post == null) return fail("Post not found.");
        if (u == null || u.phone.isEmpty()) return fail("Unknown user.");
        if (s(p, "comment").isEmpty()) return fail("The comment is empty.");
        JsonObject c = new JsonObject();
        c.addProperty("user_id", u.id);
        c.addProperty("user_name", u.name);
        c.addProperty("comment", s(p, "comment"));
        c.addProperty("created_at", date());
        list(comments, root(post)).add(c);
        note((int) gl(post, "user_id"), u, "feed", "commented on your post " + gs(post, "item_name"), feedData(post), gs(post, "item_image"));
        return ok();
    }

    private JsonObject like(Map<String, String> p) {
        JsonObject post = posts.get((int) num(s(p, "feed_id")));
        User u = user(p, "user_id");
        if (post == null) return fail("Post not found.");
        if (u == null || u.phone.isEmpty()) return fail("Unknown user.");
        if (!likes.containsKey(root(post))) likes.put(root(post), new LinkedHashSet<>());
        Set<Integer> set = likes.get(root(post));
        if (flag(s(p, "is_liked")) == 0) set.remove(u.id);
        else if (set.add(u.id)) note((int) gl(post, "user_id"), u, "feed", "likes your post " + gs(post, "item_name"), feedData(post), gs(post, "item_image"));
        return ok();
    }

    private JsonObject request(Map<String, String> p) {
        User buyer = user(p, "buyer_id");
        JsonObject post = posts.get((int) num(s(p, "feed_id")));
        long qty = num(s(p, "quantity")), when = num(s(p, "delivery_time"));
        if (buyer == null || buyer.phone.isEmpty()) return failCode(2, "Unknown user.");
        if (post == null) return failCode(1, "This item is no longer available.");
        if (gl(post, "user_id") == buyer.id) return failCode(1, "You cannot request your own item.");
        if (qty <= 0) return failCode(1, "Please enter a valid quantity.");
        if (when <= now()) return failCode(1, "Please choose a later delivery time.");
        for (JsonObject q : requests.values())
            if (gl(q, "buyer_id") == buyer.id && gl(q, "feed_id") == gl(post, "id") && gs(q, "status").equals("pending"))
                return failCode(1, "You have already requested this item.");
        JsonObject data;
        try {
            data = new JsonParser().parse(s(p, "data")).getAsJsonObject();
        } catch (RuntimeException e) {
            return failCode(2, "The request could not be read.");
        }
        int id = ++seq;
        data.addProperty("request_id", id);
        JsonObject q = new JsonObject();
        q.addProperty("id", id);
        q.addProperty("buyer_id", buyer.id);
        q.addProperty("seller_id", gl(post, "user_id"));
        q.addProperty("feed_id", gl(post, "id"));
        q.addProperty("quantity", qty);
        q.addProperty("request_time", num(s(p, "request_time")));
        q.addProperty("delivery_time", when);
        q.addProperty("text", s(p, "text"));
        q.addProperty("status", "pending");
        q.add("data", data);
        requests.put(id, q);
        note((int) gl(post, "user_id"), buyer, "request", s(p, "text"), data, gs(data, "item_image"));
        return ok();
    }

    private JsonObject requestAccept(Map<String, String> p) {
        int rid = (int) num(s(p, "request_id"));
        for (JsonObject n : notifications)
            if (rid == 0 && gl(n, "id") == num(s(p, "notification_id"))) rid = (int) gl(n.getAsJsonObject("data"), "request_id");
        JsonObject q = requests.get(rid);
        if (q == null || !gs(q, "status").equals("pending")) return fail("This request is no longer open.");
        if (gl(q, "delivery_time") <= now()) return fail("This request has expired.");
        JsonObject d = q.getAsJsonObject("data");
        User seller = users.get((int) gl(q, "seller_id")), buyer = users.get((int) gl(q, "buyer_id"));
        JsonObject post = new JsonObject();
        int id = ++seq;
        post.addProperty("id", id);
        post.addProperty("parent_id", gl(d, "parent_id"));
        for (String k : new String[]{"item_image", "item_name", "item_description", "user_address", "user_apartment",
                "apartment_id", "apartment_location", "item_type", "item_size"}) post.addProperty(k, gs(d, k));
        post.addProperty("user_id", seller.id);
        post.addProperty("item_price", gl(d, "item_price"));
        post.addProperty("item_count", 0);
        post.addProperty("created_at", date());
        post.addProperty("closing_time", now());
        post.addProperty("pickup_time", gl(q, "delivery_time"));
        for (String k : new String[]{"is_veg", "byov", "gpay_accepted", "is_pickup"}) post.addProperty(k, gl(d, k));
        post.addProperty("is_sale", 1);
        post.addProperty("order_ready", 0);
        post.addProperty("is_private", 1);
        posts.put(id, post);
        JsonObject o = newOrder(post, seller, buyer, gl(q, "quantity"), gl(q, "delivery_time"), 1);
        q.addProperty("status", "accepted");
        for (Iterator<JsonObject> it = notifications.iterator(); it.hasNext(); ) {
            JsonObject n = it.next();
            if (gs(n, "type").equals("request") && gl(n.getAsJsonObject("data"), "request_id") == rid) it.remove();
        }
        note(buyer.id, seller, "buy", "accepted your request for " + gl(q, "quantity") + " " + gs(post, "item_name"), ids(o), gs(post, "item_image"));
        JsonObject r = ok();
        r.addProperty("feed_id", id);
        r.addProperty("order_id", gl(o, "id"));
        return r;
    }

    // ---- notifications, chats, recommendations

    private void note(int to, User from, String type, String text, JsonObject data, String image) {
        if (to == from.id) return;
        JsonObject n = new JsonObject();
        n.addProperty("id", ++seq);
        n.addProperty("to", to);
        n.addProperty("timestamp", now());
        n.addProperty("type", type);
        n.addProperty("user_id", from.id);
        n.addProperty("user_name", from.name);
        n.addProperty("text", text);
        n.add("data", data);
        n.addProperty("item_image", image);
        notifications.add(n);
    }

    private JsonObject notifications(Map<String, String> p) {
        User u = user(p, "user_id");
        if (u == null || u.phone.isEmpty()) return fail("Unknown user.");
        JsonArray list = new JsonArray();
        for (JsonObject n : notifications) {
            if (gl(n, "to") != u.id) continue;
            JsonObject o = n.deepCopy();
            o.remove("to");
            list.add(o);
        }
        JsonObject r = ok();
        r.add("notifications", list);
        return r;
    }

    private JsonObject chatGet(Map<String, String> p) {
        int order = (int) num(s(p, "order_id"));
        if (!orders.containsKey(order)) return fail("Unknown order.");
        JsonObject r = ok();
        r.addProperty("call", "user/chat/get");
        r.add("chats", array(chats.get(order)));
        return r;
    }

    private JsonObject chatPost(Map<String, String> p) {
        JsonObject o = orders.get((int) num(s(p, "order_id")));
        if (o == null) return fail("Unknown order.");
        if (s(p, "chat").isEmpty() || !s(p, "from").matches("buyer|seller")) return fail("Empty message.");
        JsonObject c = new JsonObject();
        c.addProperty("chat", s(p, "chat"));
        c.addProperty("from", s(p, "from"));
        c.addProperty("created_at", date());
        list(chats, (int) gl(o, "id")).add(c);
        JsonObject r = ok();
        r.addProperty("call", "user/chat/post");
        return r;
    }

    private JsonObject recommend(Map<String, String> p) {
        User u = user(p, "user_id");
        if (u == null || u.phone.isEmpty()) return fail("Unknown user.");
        if (s(p, "store_name").isEmpty() || s(p, "contact_number").length() < 10) return fail("Store name and contact number are needed.");
        JsonObject rec = new JsonObject();
        rec.addProperty("id", ++seq);
        for (String k : new String[]{"store_name", "contact_person", "contact_number", "store_category", "user_apartment"})
            rec.addProperty(k, s(p, k));
        rec.addProperty("user_id", u.id);
        rec.addProperty("created_at", date());
        recommendations.add(rec);
        return ok();
    }

    // ---- helpers

    private User user(Map<String, String> p, String key) {
        return users.get((int) num(s(p, key)));
    }

    private int root(JsonObject post) {
        return (int) (gl(post, "parent_id") != 0 ? gl(post, "parent_id") : gl(post, "id"));
    }

    private static JsonObject feedData(JsonObject post) {
        JsonObject d = new JsonObject();
        d.addProperty("feed_id", gl(post, "id"));
        return d;
    }

    private static JsonObject ids(JsonObject order) {
        JsonObject d = new JsonObject();
        d.addProperty("order_id", gl(order, "id"));
        d.addProperty("feed_id", gl(order, "feed_id"));
        return d;
    }

    private String saveImage(String prefix, String base64) {
        byte[] img;
        try {
            img = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (img.length < 4) return null;
        boolean png = img[1] == 'P' && img[2] == 'N' && img[3] == 'G';
        String name = prefix + "_" + (++seq) + (png ? ".png" : ".jpg");
        images.put(name, img);
        return name;
    }

    private static byte[] resource(String name) {
        try (InputStream in = BackendStub.class.getResourceAsStream("/" + name)) {
            if (in == null) throw new IllegalStateException("Missing resource " + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <K> List<JsonObject> list(Map<K, List<JsonObject>> map, K key) {
        if (!map.containsKey(key)) map.put(key, new ArrayList<>());
        return map.get(key);
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        if (items != null) for (JsonObject o : items) a.add(o.deepCopy());
        return a;
    }

    private static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("response", "OK");
        return r;
    }

    private static JsonObject fail(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("response", "FAIL");
        r.addProperty("message", message);
        return r;
    }

    private static JsonObject failCode(int code, String message) {
        JsonObject r = fail(message);
        r.addProperty("errorCode", code);
        return r;
    }

    private static String s(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static long num(String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double dbl(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int flag(String v) {
        return v.equalsIgnoreCase("true") || v.equals("1") ? 1 : 0;
    }

    private static long gl(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return 0;
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean() ? 1 : 0;
        return num(e.getAsString());
    }

    private static String gs(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String date() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
