package stubserver;

import static stubserver.Store.obj;
import static stubserver.Store.slice;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

import stubserver.Store.Account;
import stubserver.Store.Event;
import stubserver.Store.Page;

/** Pages (read, edit, images, privacy, block, follow, star, flag, ownership, ban, tours), events, search, nearby. */
final class PageRoutes {
    private static final Set<String> LINKS = Set.of("facebook", "instagram", "tiktok", "twitter", "youtube", "website");
    /** Text fields and their longest length. */
    private static final Map<String, Integer> TEXTS = Map.of("name", 50, "blurb", 50, "overview", 1000, "phone", 15);
    static final double NEARBY_KM = 50;
    static final int NEARBY_MAX = 50;

    static Object handle(Store s, Req r) {
        if (r.is("GET", "checkin", "nearby")) {
            double lat = number(r.query.get("lat")), lng = number(r.query.get("lng"));
            List<String> ids = s.near(lat, lng, NEARBY_KM, p -> true, r.viewer()).stream().limit(NEARBY_MAX).map(p -> p.id)
                    .collect(Collectors.toList());
            return obj("locations", ids);
        }
        if (r.is("GET", "pages")) {
            Account v = r.viewer();
            List<JSONObject> out = new ArrayList<>();
            for (String id : ContentRoutes.ids(r.query.get("page_ids"))) {
                Page p = s.pages.get(id);
                if (p != null && !p.gone) out.add(s.page(p, v));
            }
            return obj("pages", out);
        }
        if (r.is("GET", "search", "any", "*", "page", "*")) {
            Account v = r.viewer();
            String q = r.seg(2).trim().toLowerCase(Locale.ROOT);
            if (q.length() < 3) throw Req.fail(400, "QueryTooShort");
            if (v != null) s.spend(v, "search");
            List<String> ids = s.pages.values().stream().filter(p -> s.listed(p, v) && matches(p, q)).map(p -> p.id)
                    .collect(Collectors.toList());
            JSONObject out = slice("results", ids, r.seg(4));
            List<JSONObject> results = new ArrayList<>();
            for (int i = 0; i < out.optJSONArray("results").length(); i++)
                results.add(s.page(s.pages.get(out.optJSONArray("results").optString(i)), v));
            Store.put(out, "results", results);
            return out;
        }
        if (r.seg(0).equals("event")) return event(s, r);
        if (!r.seg(0).equals("page") || r.seg.length < 2) return null;
        Page p = s.pages.get(r.seg(1));
        if (p == null || p.gone) throw Req.fail(404, "NotFound");
        String op = r.seg(2);
        if (r.is("GET", "page", "*")) return s.page(p, r.viewer());
        if (r.is("GET", "page", "*", "avatar")) return Req.media(p.avatar);
        if (r.is("GET", "page", "*", "banner")) return Req.media(p.banner);
        if (r.is("GET", "page", "*", "posts", "page", "*"))
            return slice("posts", s.postIds(x -> p.id.equals(x.author), r.viewer()), r.seg(4));
        if (r.is("GET", "page", "*", "user_posts", "page", "*"))
            return slice("posts", s.postIds(x -> p.id.equals(x.location), r.viewer()), r.seg(4));
        if (r.is("GET", "page", "*", "locations", "page", "*")) {
            Account v = r.viewer();
            List<String> ids = p.type.equals("locality") && p.lat != null
                    ? s.near(p.lat, p.lng, AccountRoutes.LOCALITY_KM, x -> !x.type.equals("locality"), v).stream()
                            .map(x -> x.id).collect(Collectors.toList())
                    : List.of();
            return slice("locations", ids, r.seg(4));
        }
        if (r.is("POST", "page", "*", op) && (LINKS.contains(op) || TEXTS.containsKey(op))) return edit(s, r, p, op);
        if (r.is("POST", "page", "*", "avatar")) {
            Account a = r.writer();
            if (!canEdit(a, p)) throw Req.fail(403, "NotAuthorised");
            p.avatar = upload(r);
            return obj();
        }
        if (r.is("POST", "page", "*", "banner")) {
            Account a = r.writer();
            Store.Media banner = upload(r);
            if (canEdit(a, p)) {
                p.banner = banner;
                return obj("has_banner", true);
            }
            s.reports.add("banner suggested for page " + p.id + " by " + a.id);
            return Req.json(202, obj());
        }
        if (r.is("POST", "page", "*", "private") || r.is("DELETE", "page", "*", "private")) {
            if (!Store.owns(r.writer(), p)) throw Req.fail(403, "NotAuthorised");
            p.isPrivate = r.method.equals("POST");
            return obj();
        }
        if (r.is("POST", "page", "*", "block") || r.is("DELETE", "page", "*", "block")) {
            Account a = r.writer();
            if (!r.method.equals("POST")) a.blocked.remove(p.id);
            else if (p.id.equals(a.profileId)) throw Req.fail(400, "InvalidData");
            else a.blocked.add(p.id);
            return obj();
        }
        if (r.is("POST", "page", "*", "follow") || r.is("DELETE", "page", "*", "follow")) {
            Account a = r.writer();
            if (r.method.equals("DELETE")) {
                p.followers.remove(a.profileId);
                p.requests.remove(a.profileId);
            } else if (p.id.equals(a.profileId)) {
                throw Req.fail(400, "InvalidData");
            } else if (p.isPrivate && !Store.owns(a, p)) {
                // Following a private page asks its owner first.
                if (!p.followers.contains(a.profileId) && p.requests.add(a.profileId))
                    s.notify(p.owner, "follow_request", "page", p.id, null, a, null);
            } else if (p.followers.add(a.profileId)) {
                s.notify(p.owner, "follow", "page", p.id, null, a, null);
            }
            return s.page(p, a);
        }
        if (r.is("POST", "page", "*", "follow_request", "*")) {
            if (!canEdit(r.writer(), p)) throw Req.fail(403, "NotAuthorised");
            if (!p.requests.remove(r.seg(3))) throw Req.fail(404, "NotFound");
            p.followers.add(r.seg(3));
            return obj();
        }
        if (r.is("POST", "page", "*", "star") || r.is("DELETE", "page", "*", "star")) {
            Account a = r.writer();
            if (!p.type.equals("business")) throw Req.fail(400, "InvalidData");
            if (r.method.equals("POST")) a.starred.add(p.id);
            else a.starred.remove(p.id);
            return obj("starred", a.starred);
        }
        if (r.is("POST", "page", "*", "flag", "*")) return ContentRoutes.flag(s, r, "page", p.id);
        if (r.is("POST", "page", "*", "owner")) {
            Account a = r.writer();
            String email = r.str("email");
            if (!p.type.equals("business") || email == null || email.isBlank()) throw Req.fail(400, "InvalidData");
            if (p.owner != null) throw Req.fail(409, "AlreadyClaimed");
            // The real server mails the claimant; the claim waits for staff here.
            s.reports.add("claim page " + p.id + " by " + a.id + " " + email + " " + r.str("website"));
            return obj();
        }
        if (r.is("DELETE", "page", "*", "owner")) {
            if (!Store.owns(r.writer(), p)) throw Req.fail(403, "NotAuthorised");
            p.owner = null;
            return obj();
        }
        if (r.is("POST", "page", "*", "ban") || r.is("DELETE", "page", "*", "ban")) {
            if (!r.writer().isModerator()) throw Req.fail(403, "NotAuthorised");
            p.banned = r.method.equals("POST");
            return obj();
        }
        if (r.is("POST", "page", "*", "tour")) return addTour(s, r, p);
        return null;
    }

    private static boolean canEdit(Account a, Page p) { return Store.owns(a, p) || a.roles.contains("admin"); }

    private static boolean matches(Page p, String q) {
        for (String k : new String[] {"name", "city", "town", "formatted_address"})
            if (p.text.getOrDefault(k, "").toLowerCase(Locale.ROOT).contains(q)) return true;
        return false;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NullPointerException | NumberFormatException e) {
            throw Req.fail(400, "InvalidData");
        }
    }

    private static Store.Media upload(Req r) {
        if (r.files.isEmpty()) throw Req.fail(400, "MissingInformation");
        return r.files.get(0);
    }

    /** POST /page/{id}/{field}: applied for the owner (200), a suggestion for anyone else (202). */
    private static Object edit(Store s, Req r, Page p, String field) {
        Account a = r.writer();
        boolean link = LINKS.contains(field);
        String value = r.str(link ? "url" : field);
        if (value == null) throw Req.fail(400, "IncompleteData");
        value = value.trim();
        if (value.length() > (link ? 250 : TEXTS.get(field)) || (field.equals("name") && value.length() < 4))
            throw Req.fail(400, "InvalidData");
        if (!canEdit(a, p)) {
            s.reports.add("edit page " + p.id + " " + field + "=" + value + " by " + a.id);
            return Req.json(202, obj());
        }
        if (value.isEmpty()) p.text.remove(field);
        else p.text.put(field, value);
        return obj();
    }

    private static JSONObject addTour(Store s, Req r, Page p) {
        r.writer();
        String title = r.str("title"), url = r.str("url"), domain = r.str("domain");
        if (title == null || title.isBlank() || url == null || url.isBlank()) throw Req.fail(400, "InvalidData");
        if (domain == null || domain.isBlank()) {
            try {
                domain = URI.create(url.trim()).getHost();
            } catch (IllegalArgumentException e) {
                domain = null;
            }
            if (domain == null) throw Req.fail(400, "InvalidData");
        }
        for (String id : p.events)
            if (s.events.get(id).domain.equalsIgnoreCase(domain)) throw Req.fail(409, "TourCompanyAlreadyExistsForThisLocation");
        Event e = new Event(s.newId(), p.id, title.trim(), url.trim(), domain, r.str("image_url"));
        s.events.put(e.id, e);
        p.events.add(e.id);
        return obj("event_id", e.id);
    }

    private static Object event(Store s, Req r) {
        Event e = s.events.get(r.seg(1));
        if (e == null) throw Req.fail(404, "NotFound");
        if (r.is("GET", "event", "*", "banner")) return Req.media(e.banner);
        if (r.is("POST", "event", "*", "banner")) {
            Account a = r.writer();
            Store.Media banner = upload(r);
            // The first cover comes with the new tour; replacing one is the page owner's call.
            if (e.banner != null && !canEdit(a, s.pages.get(e.pageId))) {
                s.reports.add("banner suggested for event " + e.id + " by " + a.id);
                return Req.json(202, obj());
            }
            e.banner = banner;
            return obj();
        }
        if (r.is("DELETE", "event", "*")) {
            Account a = r.writer();
            Page p = s.pages.get(e.pageId);
            if (!canEdit(a, p)) {
                s.reports.add("removal suggested for event " + e.id + " by " + a.id);
                return Req.json(202, obj());
            }
            s.events.remove(e.id);
            p.events.remove(e.id);
            return obj();
        }
        return null;
    }
}
