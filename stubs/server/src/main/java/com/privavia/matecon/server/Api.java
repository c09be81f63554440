// The stand-in replacement of the app's server (the real one cannot be had): its in-memory state and
// every /api/ call, each answer computed from that state. It serves this machine only.
package com.privavia.matecon.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Members, photos, tags, likes, blocks, reports and messages, and the calls over them. */
final class Api {
    static final ZoneOffset ZONE = ZoneOffset.ofHoursMinutes(5, 30);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZONE);
    private static final DateTimeFormatter SCREEN_DATE = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("d MMM yyyy").toFormatter(Locale.ENGLISH);
    static final int ACTIVE = 1, DEACTIVATED = 2, DELETED = 3;
    private static final int MAX_PHOTOS = 9;

    static final class Member {
        String uuid, name, email, token, hash1, hash2;
        int state = ACTIVE;
        boolean complete;
        String about, religion, education, work, position, gender, city, country, location, locationCustom;
        Double latitude, longitude, latitudeCustom, longitudeCustom;
        LocalDate birth;
        double height = 5.5;
        int useLocation = 1;
        List<Integer> tags = new ArrayList<>();
        List<Photo> photos = new ArrayList<>();
        int nfLike = 1, nfCrush = 1, nfMatch = 1, nfMsg = 1;
    }

    static final class Photo {
        final int id;
        String name;
        int position;

        Photo(int id, String name, int position) {
            this.id = id;
            this.name = name;
            this.position = position;
        }
    }

    record Action(int type, long at) { }

    static final class Msg {
        int id, status;
        String from, to, message, type, media;
        long at;
        boolean read;
    }

    private final Map<Integer, String> tags = new LinkedHashMap<>();
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, Action> actions = new HashMap<>();   // "from|to" -> last like/ignore
    private final Map<String, Long> blocks = new HashMap<>();      // "from|to" -> when
    private final Map<String, Long> unmatched = new HashMap<>();   // pair key -> when
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<Msg> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();     // public name -> bytes
    private int nextPhotoId = 1, nextMessageId = 1;

    // ---- seed ----

    synchronized void seed(JSONObject seed) {
        long now = System.currentTimeMillis();
        JSONArray t = seed.optJSONArray("tags");
        for (int i = 0; t != null && i < t.length(); i++) {
            tags.put(t.getJSONObject(i).getInt("id"), t.getJSONObject(i).getString("name"));
        }
        Map<String, Member> byEmail = new HashMap<>();
        JSONArray ms = seed.optJSONArray("members");
        for (int i = 0; ms != null && i < ms.length(); i++) {
            JSONObject s = ms.getJSONObject(i);
            Member m = newMember(s.getString("name"), s.getString("email"));
            m.about = s.optString("about", null);
            m.birth = s.has("date_of_birth") ? LocalDate.parse(s.getString("date_of_birth")) : null;
            m.gender = s.optString("gender", null);
            m.city = s.optString("city", null);
            m.country = s.optString("country", null);
            m.height = s.optDouble("height", 5.5);
            m.religion = s.optString("religion", null);
            m.education = s.optString("education", null);
            m.work = s.optString("work", null);
            m.position = s.optString("position", null);
            JSONArray mt = s.optJSONArray("tags");
            for (int j = 0; mt != null && j < mt.length(); j++) {
                if (tags.containsKey(mt.getInt(j))) m.tags.add(mt.getInt(j));
            }
            m.complete = s.optBoolean("complete", true);
            byEmail.put(m.email, m);
        }
        JSONArray likes = seed.optJSONArray("likes");
        for (int i = 0; likes != null && i < likes.length(); i++) {
            JSONObject l = likes.getJSONObject(i);
            Member a = byEmail.get(l.getString("from")), b = byEmail.get(l.getString("to"));
            actions.put(a.uuid + "|" + b.uuid, new Action(2, now - l.optLong("minutes_ago", 60) * 60_000L));
        }
        JSONArray msgs = seed.optJSONArray("messages");
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            JSONObject s = msgs.getJSONObject(i);
            Msg m = addMessage(byEmail.get(s.getString("from")).uuid, byEmail.get(s.getString("to")).uuid,
                    base64(s.getString("text")), "txt", "", 1);
            m.at = now - s.optLong("minutes_ago", 1) * 60_000L;
            m.read = s.optBoolean("read", true);
        }
    }

    // ---- lookups used by the transport and the socket ----

    synchronized Member member(String uuid) {
        return uuid == null ? null : members.get(uuid);
    }

    synchronized byte[] file(String name) {
        byte[] b = files.get(name);
        if (b == null && name.endsWith("_350.jpg")) b = files.get(name.substring(0, name.length() - "_350.jpg".length()));
        return b;
    }

    static String stamp(long millis) {
        return STAMP.format(Instant.ofEpochMilli(millis));
    }

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String unbase64(String b64) {
        try {
            return new String(Base64.getMimeDecoder().decode(b64 == null ? "" : b64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return b64;
        }
    }

    private Member newMember(String name, String email) {
        Member m = new Member();
        m.uuid = UUID.randomUUID().toString();
        m.name = name;
        m.email = email.trim().toLowerCase(Locale.ROOT);
        members.put(m.uuid, m);
        return m;
    }

    // ---- login (plain JSON both ways) ----

    synchronized JSONObject login(JSONObject in) {
        String name = in.optString("name", "").trim(), email = in.optString("email", "").trim().toLowerCase(Locale.ROOT);
        if (name.isEmpty() || email.isEmpty()) return status(400);
        Member m = members.values().stream().filter(x -> x.state != DELETED && x.email.equals(email)).findFirst().orElse(null);
        if (m == null) m = newMember(name, email);
        if (m.state == DEACTIVATED) m.state = ACTIVE;
        m.token = MateServer.randomString(32);
        m.hash1 = MateServer.randomString(16);
        m.hash2 = MateServer.randomString(16);
        return status(200).put("uuid", m.uuid).put("token", m.token).put("hash1", m.hash1).put("hash2", m.hash2)
                .put("complete", m.complete ? 1 : 0);
    }

    /** The app knows the name checkLogin (plain JSON): is this header session still good? */
    synchronized JSONObject checkLogin(Member m, String token) {
        if (m == null || m.token == null || !m.token.equals(token)) return status(401);
        return status(200).put("uuid", m.uuid).put("complete", m.complete ? 1 : 0);
    }

    // ---- the encrypted calls ----

    synchronized JSONObject call(String call, String uuid, JSONObject in) {
        Member me = members.get(uuid);
        switch (call) {
            case "getMatches": return getMatches(me, Math.max(1, in.optInt("page", 1)));
            case "getHistory": return getHistory(me, in.optString("type", "1"), Math.max(1, in.optInt("page", 1)), in.optInt("filter", 0));
            case "getUserProfile": return getUserProfile(me, in.optString("user_uuid"));
            case "userAction": return userAction(me, in.optString("match_uuid"), in.optInt("action", 0));
            case "userProfileAction": return userProfileAction(me, in.optString("user_uuid"), in.optInt("action", 0), in.optString("description", ""));
            case "getMessages": return getMessages(me, in.optString("user_uuid"), Math.max(1, in.optInt("page", 1)));
            case "getEditProfile": return getEditProfile(me);
            case "saveProfile": return saveProfile(me, in);
            case "updateImageOrder": return updateImageOrder(me, in);
            case "uploadImage": return uploadImage(me, in.optInt("id", 0), in.optString("image", ""));
            case "deleteImage": return deleteImage(me, in.optInt("id", 0));
            case "uploadMedia": return uploadMedia(in.optString("image", ""));
            case "getInterest": return getInterest(in.optString("key", ""));
            case "getFilters": return status(200).put("Filters", new JSONObject().put("uuid", me.uuid).put("nf_like", me.nfLike)
                    .put("nf_crush", me.nfCrush).put("nf_match", me.nfMatch).put("nf_msg", me.nfMsg));
            case "saveFilters":
                me.nfLike = flag(in, "nf_like", me.nfLike);
                me.nfCrush = flag(in, "nf_crush", me.nfCrush);
                me.nfMatch = flag(in, "nf_match", me.nfMatch);
                me.nfMsg = flag(in, "nf_msg", me.nfMsg);
                return status(200);
            case "deactivateAccount": return deactivate(me, in.optInt("status", 0));
            default: return status(404);
        }
    }

    private static int flag(JSONObject in, String k, int old) {
        Object v = in.opt(k);
        if (v instanceof Boolean b) return b ? 1 : 0;
        return v == null ? old : (in.optInt(k, 0) != 0 ? 1 : 0);
    }

    static JSONObject status(int code) {
        return new JSONObject().put("status", code);
    }

    // ---- relations ----

    private Action action(Member from, Member to) {
        return actions.get(from.uuid + "|" + to.uuid);
    }

    private boolean likes(Member from, Member to) {
        Action a = action(from, to);
        return a != null && a.type == 2;
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    boolean blockedEitherWay(Member a, Member b) {
        return blocks.containsKey(a.uuid + "|" + b.uuid) || blocks.containsKey(b.uuid + "|" + a.uuid);
    }

    /** Mutual likes, less blocked, unmatched and no longer active members. */
    synchronized boolean matched(Member a, Member b) {
        return a != b && a.state == ACTIVE && b.state == ACTIVE && likes(a, b) && likes(b, a)
                && !blockedEitherWay(a, b) && !unmatched.containsKey(pair(a.uuid, b.uuid));
    }

    private static String firstPicture(Member m) {
        return m.photos.isEmpty() ? "null" : m.photos.get(0).name;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** A field never set, or saved empty, is answered as JSON null. */
    private static Object orNull(Object o) {
        return o == null || "".equals(o) ? JSONObject.NULL : o;
    }

    private static <T> JSONObject page(JSONObject answer, String field, List<T> all, int page, int size,
                                       java.util.function.Function<T, JSONObject> row) {
        JSONArray arr = new JSONArray();
        int from = (page - 1) * size;
        for (int i = from; i < Math.min(all.size(), from + size); i++) arr.put(row.apply(all.get(i)));
        return answer.put(field, arr).put("load_more", all.size() > from + size ? 1 : 0);
    }

    // ---- getMatches, getHistory ----

    private JSONObject getMatches(Member me, int page) {
        List<Member> list = new ArrayList<>();
        Map<Member, Long> recent = new HashMap<>();
        for (Member o : members.values()) {
            if (!matched(me, o)) continue;
            long t = Math.max(action(me, o).at, action(o, me).at);
            for (Msg m : messages) if (between(m, me, o)) t = Math.max(t, m.at);
            recent.put(o, t);
            list.add(o);
        }
        list.sort(Comparator.comparing((Member o) -> recent.get(o)).reversed());
        return page(status(200), "matches", list, page, 10, o -> new JSONObject().put("name", o.name)
                .put("picture", firstPicture(o)).put("uuid", o.uuid).put("city", orEmpty(o.city))
                .put("messages", messages.stream().filter(m -> m.from.equals(o.uuid) && m.to.equals(me.uuid) && !m.read).count()));
    }

    private JSONObject getHistory(Member me, String type, int page, int filter) {
        record Row(Member m, long at) { }
        List<Row> rows = new ArrayList<>();
        for (Member o : members.values()) {
            if (o == me || o.state != ACTIVE) continue;
            if ("2".equals(type)) {
                Long at = blocks.get(me.uuid + "|" + o.uuid);
                if (at != null) rows.add(new Row(o, at));
                continue;
            }
            if (blockedEitherWay(me, o)) continue;
            Action a = filter == 1 ? action(o, me) : action(me, o);
            int wanted = filter == 2 ? 1 : 2;
            if (a != null && a.type == wanted) rows.add(new Row(o, a.at));
        }
        rows.sort(Comparator.comparingLong(Row::at).reversed());
        return page(status(200), "Likes", rows, page, 10, r -> new JSONObject().put("name", r.m().name)
                .put("picture", firstPicture(r.m())).put("uuid", r.m().uuid).put("updated_at", stamp(r.at())));
    }

    // ---- profiles and actions ----

    private JSONArray tagNames(List<Integer> ids) {
        JSONArray a = new JSONArray();
        for (Integer id : ids) a.put(new JSONObject().put("name", tags.get(id)));
        return a;
    }

    private JSONObject getUserProfile(Member me, String uuid) {
        Member o = members.get(uuid);
        if (o == null || o.state == DELETED) return status(404);
        List<Integer> common = new ArrayList<>(o.tags);
        common.retainAll(me.tags);
        JSONArray pics = new JSONArray();
        for (Photo p : o.photos) pics.put(new JSONObject().put("name", p.name));
        JSONObject u = new JSONObject().put("uuid", o.uuid).put("name", o.name)
                .put("age", o.birth == null ? "" : String.valueOf(Period.between(o.birth, LocalDate.now(ZONE)).getYears()))
                .put("height", o.height).put("city", orEmpty(o.city)).put("about", orNull(o.about))
                .put("work", orNull(o.work)).put("position", orNull(o.position)).put("education", orNull(o.education))
                .put("religion", orNull(o.religion)).put("tags", tagNames(o.tags)).put("commonTags", tagNames(common))
                .put("pictures", pics);
        return status(200).put("User", u);
    }

    private JSONObject userAction(Member me, String uuid, int action) {
        Member o = members.get(uuid);
        if (o == null || o.state != ACTIVE) return status(404);
        if (o == me || (action != 1 && action != 2)) return status(400);
        actions.put(me.uuid + "|" + o.uuid, new Action(action, System.currentTimeMillis()));
        return status(200).put("is_match", action == 2 && matched(me, o) ? 1 : 0);
    }

    private JSONObject userProfileAction(Member me, String uuid, int action, String description) {
        Member o = members.get(uuid);
        if (o == null) return status(404);
        if (o == me) return status(400);
        long now = System.currentTimeMillis();
        switch (action) {
            case 1, 2, 3 -> reports.add(new JSONObject().put("from", me.uuid).put("about", o.uuid).put("reason", action)
                    .put("description", action == 3 ? description : "").put("at", stamp(now)));
            case 4 -> blocks.put(me.uuid + "|" + o.uuid, now);
            case 5 -> unmatched.put(pair(me.uuid, o.uuid), now);
            default -> { return status(400); }
        }
        return status(200);
    }

    // ---- messages ----

    private static boolean between(Msg m, Member a, Member b) {
        return (m.from.equals(a.uuid) && m.to.equals(b.uuid)) || (m.from.equals(b.uuid) && m.to.equals(a.uuid));
    }

    synchronized Msg addMessage(String from, String to, String b64, String type, String media, int status) {
        Msg m = new Msg();
        m.id = nextMessageId++;
        m.from = from;
        m.to = to;
        m.message = b64;
        m.type = type;
        m.media = media;
        m.status = status;
        m.at = System.currentTimeMillis();
        messages.add(m);
        return m;
    }

    private JSONObject getMessages(Member me, String uuid, int page) {
        Member o = members.get(uuid);
        if (o == null || o.state == DELETED) return status(404);
        List<Msg> list = new ArrayList<>();
        int firstUnread = 0;
        for (Msg m : messages) {
            if (!between(m, me, o)) continue;
            list.add(m);
            if (firstUnread == 0 && !m.read && m.from.equals(o.uuid)) firstUnread = m.id;
        }
        list.forEach(m -> { if (m.from.equals(o.uuid)) m.read = true; });
        list.sort(Comparator.comparingLong((Msg m) -> m.at).thenComparingInt(m -> m.id).reversed());
        JSONObject match = new JSONObject().put("uuid", o.uuid).put("name", o.name)
                .put("picture", o.photos.isEmpty() ? JSONObject.NULL : new JSONObject().put("name", o.photos.get(0).name));
        return page(status(200).put("match", match).put("first_unread", firstUnread), "messages", list, page, 50,
                m -> new JSONObject().put("id", m.id).put("message", m.message).put("status", m.status).put("type", m.type)
                        .put("from_uuid", m.from).put("datetime", stamp(m.at)).put("media_url", orEmpty(m.media)));
    }

    // ---- edit profile ----

    private JSONObject getEditProfile(Member me) {
        JSONArray pics = new JSONArray(), sel = new JSONArray(), unsel = new JSONArray();
        for (Photo p : me.photos) pics.put(new JSONObject().put("id", p.id).put("name", p.name));
        for (Integer id : me.tags) sel.put(new JSONObject().put("id", id).put("name", tags.get(id)));
        tags.forEach((id, name) -> { if (!me.tags.contains(id)) unsel.put(new JSONObject().put("id", id).put("name", name)); });
        JSONObject u = new JSONObject().put("uuid", me.uuid).put("name", me.name).put("status", me.complete ? 1 : 0)
                .put("pictures", pics).put("tags", sel).put("unselectedTags", unsel)
                .put("about", orNull(me.about)).put("religion", orNull(me.religion)).put("use_location", me.useLocation)
                .put("location_custom", orNull(me.locationCustom)).put("latitude_custom", orNull(me.latitudeCustom))
                .put("longitude_custom", orNull(me.longitudeCustom)).put("education", orNull(me.education))
                .put("work", orNull(me.work)).put("position", orNull(me.position))
                .put("date_of_birth", me.birth == null ? JSONObject.NULL : me.birth.toString())
                .put("gender", orNull(me.gender)).put("height", me.height).put("city", orNull(me.city)).put("country", orNull(me.country));
        return status(200).put("User", u);
    }

    private static LocalDate parseBirth(String s) {
        try {
            return LocalDate.parse(s.trim(), SCREEN_DATE);
        } catch (DateTimeParseException e) {
            return LocalDate.parse(s.trim()); // also takes "yyyy-MM-dd"
        }
    }

    private static Double optDouble(JSONObject in, String k) {
        double d = in.optDouble(k, Double.NaN);
        return Double.isNaN(d) ? null : d;
    }

    private JSONObject saveProfile(Member me, JSONObject in) {
        LocalDate birth = me.birth;
        String dob = in.optString("date_of_birth", "");
        if (!dob.isBlank()) {
            try {
                birth = parseBirth(dob);
            } catch (DateTimeParseException e) {
                return status(400);
            }
        }
        me.birth = birth;
        if (in.has("about")) me.about = in.optString("about");
        if (in.has("gender")) me.gender = in.optString("gender").trim().toLowerCase(Locale.ROOT);
        if (in.has("education")) me.education = in.optString("education");
        if (in.has("work")) me.work = in.optString("work");
        if (in.has("position")) me.position = in.optString("position");
        if (in.has("religion")) me.religion = in.optString("religion");
        if (in.has("height")) me.height = in.optDouble("height", me.height);
        me.useLocation = in.optInt("use_location", me.useLocation) == 2 ? 2 : 1;
        if (in.has("city")) me.city = in.optString("city");
        if (in.has("country")) me.country = in.optString("country");
        if (me.useLocation == 2) {
            me.locationCustom = in.optString("location", me.locationCustom);
            me.latitudeCustom = optDouble(in, "latitude");
            me.longitudeCustom = optDouble(in, "longitude");
        } else {
            me.location = in.optString("location", me.location);
            me.latitude = optDouble(in, "latitude");
            me.longitude = optDouble(in, "longitude");
        }
        JSONArray interest = in.optJSONArray("interest");
        if (interest != null) {
            me.tags.clear();
            for (int i = 0; i < interest.length(); i++) {
                int id = interest.optInt(i, -1);
                if (tags.containsKey(id) && !me.tags.contains(id)) me.tags.add(id);
            }
        }
        me.complete = true;
        return status(200);
    }

    private JSONObject updateImageOrder(Member me, JSONObject in) {
        for (Photo p : me.photos) {
            if (in.has(String.valueOf(p.id))) p.position = in.optInt(String.valueOf(p.id), p.position);
        }
        me.photos.sort(Comparator.comparingInt(p -> p.position));
        for (int i = 0; i < me.photos.size(); i++) me.photos.get(i).position = i + 1;
        return status(200);
    }

    /** The image's bytes, or null when the text is no Base64 image. */
    private static byte[] decodeImage(String b64) {
        String s = b64.trim();
        int comma = s.indexOf(',');
        if (s.startsWith("data:") && comma > 0) s = s.substring(comma + 1);
        try {
            byte[] data = Base64.getMimeDecoder().decode(s);
            return data.length == 0 ? null : data;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private JSONObject uploadImage(Member me, int id, String image) {
        byte[] data = decodeImage(image);
        if (data == null) return status(400);
        String name = "/uploads/profile/" + MateServer.randomString(20) + ".jpg";
        Photo p;
        if (id == 0) {
            if (me.photos.size() >= MAX_PHOTOS) return status(400);
            p = new Photo(nextPhotoId++, name, me.photos.size() + 1);
            me.photos.add(p);
        } else {
            p = me.photos.stream().filter(x -> x.id == id).findFirst().orElse(null);
            if (p == null) return status(404);
            files.remove(p.name);
            p.name = name;
        }
        files.put(name, data);
        return status(200).put("id", p.id).put("name", p.name);
    }

    private JSONObject deleteImage(Member me, int id) {
        Photo p = me.photos.stream().filter(x -> x.id == id).findFirst().orElse(null);
        if (p == null) return status(404);
        me.photos.remove(p);
        files.remove(p.name);
        for (int i = 0; i < me.photos.size(); i++) me.photos.get(i).position = i + 1;
        return status(200);
    }

    private JSONObject uploadMedia(String image) {
        byte[] data = decodeImage(image);
        if (data == null) return status(400);
        String name = MateServer.randomString(24) + ".jpg";
        files.put("/uploads/messages/" + name, data);
        return status(200).put("media_url", name);
    }

    private JSONObject getInterest(String key) {
        String k = key.trim().toLowerCase(Locale.ROOT);
        JSONArray a = new JSONArray();
        tags.forEach((id, name) -> { if (name.toLowerCase(Locale.ROOT).contains(k)) a.put(new JSONObject().put("id", id).put("name", name)); });
        return status(200).put("tags", a);
    }

    private JSONObject deactivate(Member me, int status) {
        if (status != DEACTIVATED && status != DELETED) return status(400);
        me.state = status;
        if (status == DELETED) me.token = null;
        return status(200);
    }
}
