/*
 * Replacement server (stand-in) for the service's gone servers; not part of the app.
 * Site pages (/sites/index.php?c=..&a=..) and images (/img/..), built from the server's data.
 */
package stubs.server;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.server.Server.Response;
import stubs.server.Store.Account;
import stubs.server.Store.Community;
import stubs.server.Store.Contact;
import stubs.server.Store.ImService;
import stubs.server.Store.Room;
import stubs.server.Store.Upload;

/**
 * Each page is small HTML in the subset the app's browser lays out (HtmlPage): one tag or one
 * run of text per line, double-quoted attributes, entities only in text. Forms are POST with
 * c and a in the action URL (the people search is a GET). A form whose method is a number gives the app a page result
 * (status = that number, value = the action URL): 2 = use this picture / send this link,
 * 3 and 5 = upload a photo (mode).
 */
final class Pages {

    /** Base of every URL the server hands out; any host reaching the server is the site. */
    final String web = System.getProperty("stubs.web", "http://www.messenger.example");
    /**
     * The app's link scheme for in-app actions (text before ':'), e.g. for "privateChat(bob)".
     * Not built in: given with -Dstubs.appScheme=... . Without it, pages offer the server-side
     * equivalents only.
     */
    final String appScheme = System.getProperty("stubs.appScheme", "");

    private final Store store;
    private final Handlers handlers;

    Pages(Store store, Handlers handlers) {
        this.store = store;
        this.handlers = handlers;
    }

    String url(String query) {
        return web + "/sites/index.php?" + query;
    }

    private String appLink(String action) {
        return appScheme.isEmpty() ? null : appScheme + ":" + action;
    }

    static String money(int cents) {
        return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
    }

    // ------------------------------------------------------------------ request parsing

    static Map<String, String> query(String url) {
        Map<String, String> m = new LinkedHashMap<>();
        int q = url.indexOf('?');
        if (q >= 0) parseForm(url.substring(q + 1), m);
        return m;
    }

    static void parseForm(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String path(String url) {
        String u = url;
        int scheme = u.indexOf("://");
        if (scheme >= 0) {
            int slash = u.indexOf('/', scheme + 3);
            u = slash < 0 ? "/" : u.substring(slash);
        }
        int q = u.indexOf('?');
        return q < 0 ? u : u.substring(0, q);
    }

    // ------------------------------------------------------------------ images

    /** /img/p<id> uploads, /img/u/<user> display pictures, /img/emo/<name>, /img/svc/<id>. */
    Response image(String url) {
        String p = path(url);
        Map<String, String> q = query(url);
        int w = num(q.get("w"), 0), h = num(q.get("h"), 0);
        byte[] png = null;
        if (p.startsWith("/img/u/")) {
            Account a = store.account(p.substring(7));
            String name = p.substring(7);
            png = a != null ? handlers.pictureOf(a, w > 0 ? w : 64, h > 0 ? h : 64) : Images.avatar(name, w > 0 ? w : 64);
        } else if (p.startsWith("/img/emo/")) {
            for (Store.Emoticon e : store.emoticons.values()) if (e.name.equals(p.substring(9))) png = Images.emoticon(e.name);
        } else if (p.startsWith("/img/svc/")) {
            ImService sv = store.service(num(p.substring(9), -1));
            if (sv != null) png = Images.serviceIcon(sv.name, 0);
        } else {
            Upload u = upload(p);
            if (u != null) {
                byte[] b = w > 0 || h > 0 ? Images.scaled(u.data, w > 0 ? w : 4096, h > 0 ? h : 4096) : u.data;
                return new Response(200, Images.contentType(b), b);
            }
        }
        if (png == null) return new Response(404, "text/plain", ("no image " + p).getBytes(StandardCharsets.UTF_8));
        return new Response(200, "image/png", png);
    }

    /** The upload a path or URL ending in p<id> names (also a display-picture path). */
    Upload upload(String pathOrUrl) {
        String p = path(pathOrUrl);
        int slash = p.lastIndexOf('/');
        String last = p.substring(slash + 1);
        if (last.length() < 2 || last.charAt(0) != 'p') return null;
        return store.uploads.get(num(last.substring(1), -1));
    }

    static int num(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ------------------------------------------------------------------ pages

    /** Builds the page for url (POST data in post, or null) as seen by viewer (null = nobody). */
    Response render(Account viewer, String url, String post) {
        String p = path(url);
        Map<String, String> q = query(url);
        if (p.startsWith("/img/")) return image(url);
        boolean posted = post != null;
        if (posted) parseForm(post, q);
        if (p.startsWith("/sites/resources/language/")) return languageList();
        if (!p.startsWith("/sites/")) return notFound(url);
        String c = q.getOrDefault("c", "home"), a = q.getOrDefault("a", "home");
        Req r = new Req(viewer, q, posted);
        if (c.equals("registration_api")) return checkUsername(q.getOrDefault("username", ""));
        if (c.endsWith("world")) c = "home";
        Html h;
        switch (c) {
            case "home": h = home(r); break;
            case "help": h = help(r, a); break;
            default:
                if (viewer == null) {
                    h = new Html("Please log in");
                    h.p("Log in with the app to see this page.");
                    break;
                }
                switch (c) {
                    case "profile": h = profile(r, a); break;
                    case "photo": h = photo(r, a); break;
                    case "photos": h = photoWall(r); break;
                    case "avatar": h = avatarPage(r, a); break;
                    case "chatroom": h = chatroom(r, a); break;
                    case "group": h = community(r, a); break;
                    case "account": h = account(r, a); break;
                    case "store": h = shop(r, a); break;
                    case "merchant": h = merchant(r); break;
                    case "buzz": h = buzz(r); break;
                    case "lookout": h = lookout(r); break;
                    case "call": h = call(r); break;
                    case "sms": h = sms(r); break;
                    case "email": h = email(r, a); break;
                    case "settings": h = settings(r, a); break;
                    case "im": h = imSetup(r); break;
                    case "report": h = report(r); break;
                    case "leaderboard": h = leaderboard(r); break;
                    case "bot": h = bots(r); break;
                    case "location": h = checkin(r); break;
                    default: return notFound(url);
                }
        }
        return new Response(200, "text/html; charset=utf-8", h.done(this).getBytes(StandardCharsets.UTF_8));
    }

    private Response notFound(String url) {
        Html h = new Html("Page not found");
        h.p("This server has no page at " + url + ".");
        return new Response(404, "text/html; charset=utf-8", h.done(this).getBytes(StandardCharsets.UTF_8));
    }

    /** One request: who asks, the parameters (query and form), whether it was a form post. */
    private static final class Req {
        final Account me;
        final Map<String, String> q;
        final boolean posted;

        Req(Account me, Map<String, String> q, boolean posted) {
            this.me = me;
            this.q = q;
            this.posted = posted;
        }

        String get(String k) {
            String v = q.get(k);
            return v == null ? "" : v.trim();
        }
    }

    private Response checkUsername(String name) {
        name = name.trim().toLowerCase(Locale.ROOT);
        String body;
        if (Store.validUsername(name) == null && store.account(name) == null) {
            body = "[]";
        } else {
            StringBuilder clean = new StringBuilder();
            for (char ch : name.toCharArray()) if (ch < 128 && Character.isLetterOrDigit(ch)) clean.append(ch);
            if (clean.length() == 0 || !Character.isLetter(clean.charAt(0))) clean.insert(0, "user");
            List<String> s = store.suggestions(clean.toString());
            if (store.account(clean.toString()) == null && Store.validUsername(clean.toString()) == null) s.add(0, clean.toString());
            body = "[" + String.join(",", s.subList(0, Math.min(3, s.size()))) + "]";
        }
        return new Response(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private Response languageList() {
        StringBuilder sb = new StringBuilder();
        for (Store.Language l : store.languages.values()) {
            sb.append(l.code).append('|').append(l.name).append('|').append(web).append("/sites/resources/language/v4.6/").append(l.code).append('\n');
        }
        return new Response(200, "text/plain; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- portal and help

    private Html home(Req r) {
        Html h = new Html("Home");
        int online = 0;
        for (Account a : store.accounts.values()) if (a.online()) online++;
        h.p(online + " of " + store.accounts.size() + " members online, " + store.rooms.size() + " chat rooms.");
        if (r.me != null) {
            h.p("Hello " + r.me.name + ". Credit: " + money(r.me.credit));
            h.a(url("c=profile&a=home"), "My profile").br();
            h.a(url("c=photo&a=home&username=" + enc(r.me.name)), "My photos").br();
            h.a(url("c=email&a=home"), "Mail (" + unread(r.me) + " new)").br();
        }
        h.a(url("c=chatroom&a=search"), "Find chat rooms").br();
        h.a(url("c=profile&a=search"), "Find people").br();
        h.a(url("c=group&a=list_groups_home"), "Groups").br();
        h.a(url("c=photos&a=wall"), "Photo wall").br();
        h.a(url("c=leaderboard&a=home"), "Leaderboard").br();
        h.a(url("c=store&a=main"), "Store").br();
        h.a(url("c=account&a=home"), "Account and credit").br();
        h.a(url("c=help&a=main"), "Help");
        // the app's tabs (focusTab: 0 contacts, 1 alerts, 2 chat rooms) and this portal in a new browser tab
        if (!appScheme.isEmpty()) {
            h.br().a(appLink("focusTab(0)"), "My contacts tab").br().a(appLink("focusTab(1)"), "Alerts tab").br()
                    .a(appLink("focusTab(2)"), "Chat rooms tab").br().a(appLink("newBrowser(" + url("c=home&a=main") + ")"), "New tab");
        }
        // items of the app's page menu (Options); the app resolves a relative one against its link base
        h.line("<menu title=\"Site\">").line("<menuitem label=\"Site help\" href=\"" + url("c=help&a=main") + "\">")
                .line("<menuitem label=\"Find rooms\" href=\"index.php?c=chatroom&a=search\">").line("</menu>");
        return h;
    }

    private Html help(Req r, String a) {
        switch (a) {
            case "contact_us": {
                Html h = new Html("Contact us");
                if (r.posted && !r.get("message").isEmpty()) {
                    String line = "message from " + (r.me == null ? r.get("to") : r.me.name) + ": " + r.get("message");
                    store.reports.add(line);
                    Store.log(line);
                    h.p("Thank you, your message was delivered to the server's operator.");
                    if (!appScheme.isEmpty()) h.a(appLink("close()"), "Close");
                    return h;
                }
                h.form(url("c=help&a=contact_us"), "post").text("Your message:").textarea("message", 4, "")
                        .submit("Send").endForm();
                return h;
            }
            case "tc": {
                Html h = new Html("Terms");
                h.p("This is a local stand-in server. Accounts, messages and pictures are kept in its memory only and are gone when it stops.");
                return h;
            }
            case "apn": {
                Html h = new Html("Connection help");
                h.p("The app connects to this server at 127.0.0.1 port " + store.port + ", by socket or by HTTP.");
                h.p("Choose the connection type on the connection screen, or enter the host and port yourself.");
                return h;
            }
            default: {
                Html h = new Html("Help");
                h.p("Contacts: add friends by username; they see your presence when they accept.");
                h.p("Chat rooms: open the rooms tab, pick a category and a room. Room commands: /me, /roll, /topic.");
                h.p("Pictures: upload them from My photos; pick one as your display picture.");
                h.p("Credit: calls, SMS, gifts and store items are paid; this server has no payment, so they are refused.");
                h.a(url("c=help&a=contact_us"), "Contact us");
                if (!appScheme.isEmpty()) {
                    h.br().a(appLink("invokeNativeBrowser(" + url("c=help&v=wap&a=tc") + ")"), "Terms in the phone's browser").br()
                            .a(appLink("invokeNativeBrowser(" + url("c=help&v=wap&a=apn") + ")"), "Connection help in the phone's browser");
                }
                return h;
            }
        }
    }

    // ---- profiles

    private boolean mayView(Account viewer, Account owner) {
        if (viewer == owner) return true;
        if (owner.blocked.contains(viewer.name)) return false;
        return !"friends".equals(owner.settings.get("profile_privacy")) || owner.authorised.contains(viewer.name);
    }

    private Html profile(Req r, String a) {
        Account me = r.me;
        switch (a) {
            case "edit": {
                Html h = new Html("Edit profile");
                if (r.posted) {
                    me.displayName = r.get("name");
                    me.about = r.get("about");
                    me.country = r.get("country");
                    h.p("Your profile is saved.");
                }
                h.form(url("c=profile&a=edit"), "post")
                        .text("Name:").input("text", "name", me.displayName)
                        .text("About me:").textarea("about", 3, me.about)
                        .text("Country:").input("text", "country", me.country)
                        .submit("Save").endForm();
                h.a(url("c=profile&a=home"), "My profile");
                return h;
            }
            case "search": {
                Html h = new Html("Find people");
                h.form(url("c=profile&a=search"), "get").text("Username or name:").input("text", "q", r.get("q"))
                        .submit("Search").endForm();
                String term = r.get("q").toLowerCase(Locale.ROOT);
                if (!term.isEmpty()) {
                    int n = 0;
                    for (Account o : store.accounts.values()) {
                        if (o.name.contains(term) || o.displayName.toLowerCase(Locale.ROOT).contains(term)) {
                            h.a(url("c=profile&a=home&username=" + enc(o.name)), o.name + (o.displayName.isEmpty() ? "" : " (" + o.displayName + ")")).br();
                            n++;
                        }
                    }
                    if (n == 0) h.p("Nobody matches " + r.get("q") + ".");
                    if (n == 0 && !appScheme.isEmpty()) {
                        h.a(appLink("inviteTo" + appScheme.substring(0, 1).toUpperCase(Locale.ROOT) + appScheme.substring(1) + "()"), "Invite a friend by SMS").br();
                    }
                }
                return h;
            }
            case "add_friend": {
                Account o = store.account(r.get("username"));
                Html h = new Html("Add friend");
                if (o == null || o == me) {
                    h.p("There is no such user.");
                } else if (o.authorised.contains(me.name)) {
                    h.p(o.name + " is already your friend.");
                } else {
                    Contact c = me.contactByUser(o.name);
                    if (c == null) {
                        c = new Contact(store.newId());
                        c.username = o.name;
                        me.contacts.add(c);
                        if (me.session != null) me.session.send(handlers.contactFrame(me, c));
                    }
                    handlers.sendFriendRequest(me, o);
                    h.p("Your friend request was sent to " + o.name + ".");
                    if (!appScheme.isEmpty()) h.a(appLink("closeTab(0)"), "Back to my contacts").br();
                }
                return h;
            }
            case "user_blog_posts": {
                Account o = store.account(r.get("username").isEmpty() ? me.name : r.get("username"));
                if (o == null) return missingUser(r.get("username"));
                Html h = new Html(o.name + "'s blog");
                if (o == me && r.posted && !r.get("text").isEmpty()) {
                    o.blog.add(0, stamp(System.currentTimeMillis()) + " " + r.get("text"));
                    for (Account w : store.accounts.values()) {
                        if (o.authorised.contains(w.name) && w.contactByUser(o.name) != null) {
                            handlers.alert(w, o.name + " wrote in the blog.", url("c=profile&a=user_blog_posts&username=" + enc(o.name)));
                        }
                    }
                }
                if (o == me) {
                    h.form(url("c=profile&a=user_blog_posts"), "post").text("New post:").textarea("text", 3, "")
                            .submit("Post").endForm();
                }
                if (!mayView(me, o)) {
                    h.p(o.name + " shares the blog with friends only.");
                } else if (o.blog.isEmpty()) {
                    h.p("No posts yet.");
                } else {
                    for (String post : o.blog) h.p(post);
                }
                return h;
            }
            default: {
                Account o = store.account(r.get("username").isEmpty() ? me.name : r.get("username"));
                if (o == null) return missingUser(r.get("username"));
                Html h = new Html(o.name);
                if (!mayView(me, o)) {
                    h.p(o.name + " shows the profile to friends only.");
                    friendLink(h, me, o);
                    return h;
                }
                h.img(web + "/img/" + Handlers.picturePath(o) + (Handlers.picturePath(o).startsWith("http") ? "" : "?w=64&h=64"), 64, 64).br();
                if (!o.displayName.isEmpty()) h.line("<b>").text(o.displayName).line("</b>").br();
                int shown = o.authorised.contains(me.name) || o == me ? o.shownPresence() : Store.OFFLINE;
                h.text(presenceName(shown)).br();
                if (!o.status.isEmpty()) h.text("\"" + o.status + "\"").br();
                if (!o.about.isEmpty()) h.p(o.about);
                if (!o.country.isEmpty()) h.p("Country: " + o.country);
                Contact theirs = o.contactByUser(me.name);
                boolean number = o != me && theirs != null && o.authorised.contains(me.name) && !theirs.hideNumber && !o.mobile.isEmpty();
                if (number) {
                    h.p("Mobile: " + o.mobile);
                }
                int friends = 0;
                for (Contact c : o.contacts) if (!c.username.isEmpty()) friends++;
                h.p(friends + (friends == 1 ? " friend, " : " friends, ") + photosOf(o.name).size() + " photo(s).");
                h.a(url("c=photo&a=home&username=" + enc(o.name)), "Photos").br();
                h.a(url("c=profile&a=user_blog_posts&username=" + enc(o.name)), "Blog").br();
                if (o == me) {
                    h.a(url("c=profile&a=edit"), "Edit profile").br();
                    h.a(url("c=avatar&a=home"), "Display picture").br();
                    if (!appScheme.isEmpty()) h.a(appLink("updateStatus()"), "Change my status").br();
                    if (!appScheme.isEmpty() && !me.activated) h.a(appLink("auth()"), "Activate my account").br();
                } else {
                    friendLink(h, me, o);
                    String chat = appLink("privateChat(" + o.name + ")");
                    if (chat != null) h.a(chat, "Chat").br();
                    if (chat != null) {
                        String to = enc(number ? o.mobile : o.name);
                        h.a(appLink("call(" + to + ")"), "Call").br().a(appLink("sms(" + to + ")"), "SMS").br();
                    }
                    h.a(url("c=email&a=compose&to=" + enc(o.name)), "Send mail").br();
                    h.a(url("c=store&a=home&e=3&ty=1&username=" + enc(o.name)), "Send a gift").br();
                }
                return h;
            }
        }
    }

    private void friendLink(Html h, Account me, Account o) {
        if (o != me && !o.authorised.contains(me.name)) {
            String app = appLink("inviteFriend(" + o.name + ")");
            h.a(app != null ? app : url("c=profile&a=add_friend&username=" + enc(o.name)), "Add as friend").br();
        }
    }

    private Html missingUser(String name) {
        Html h = new Html("Not found");
        h.p("There is no user named " + name + ".");
        return h;
    }

    static String presenceName(int p) {
        switch (p) {
            case Store.ONLINE: return "Online";
            case Store.AWAY: return "Away";
            case Store.BUSY: return "Busy";
            default: return "Offline";
        }
    }

    private static String stamp(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(t));
    }

    // ---- photos and display picture

    private List<Upload> photosOf(String user) {
        List<Upload> out = new ArrayList<>();
        for (Upload u : store.uploads.values()) if (u.owner.equals(user) && u.target != 2) out.add(u);
        Collections.reverse(out);
        return out;
    }

    private String imgUrl(Upload u) {
        return web + u.path();
    }

    private Html photo(Req r, String a) {
        Account me = r.me;
        if (a.equals("uploaded")) {
            // result page of an upload (PROTOCOL 510, target 0): mode 5 came from "send a photo"
            Upload u = store.uploads.get(num(r.get("id"), -1));
            Html h = new Html("Photo uploaded");
            if (u == null) {
                h.p("The upload was not stored.");
                return h;
            }
            h.img(imgUrl(u) + "?w=96&h=96", 96, 96).br();
            if (r.get("mode").equals("5")) {
                h.form(url("c=photo&a=view&id=" + u.id), "2").submit("Send it").endForm();
                h.a(url("c=photo&a=home&username=" + enc(me.name)), "My photos").br();
            } else {
                h.a(url("c=photo&a=home&username=" + enc(me.name)), "My photos").br();
                h.form(url("c=photo&a=view&id=" + u.id), "2").submit("Send it").endForm();
            }
            return h;
        }
        if (a.equals("view")) {
            Upload u = store.uploads.get(num(r.get("id"), -1));
            Account owner = u == null ? null : store.account(u.owner);
            if (u == null || owner == null || !mayView(me, owner)) {
                Html h = new Html("Photo");
                h.p("This photo is not available.");
                return h;
            }
            Html h = new Html("Photo by " + u.owner);
            if (owner == me && r.posted && r.q.containsKey("caption")) u.caption = r.get("caption");
            if (owner == me && r.get("delete").equals("1")) {
                store.uploads.remove(u.id);
                if (me.avatar.equals("p" + u.id) || me.avatar.endsWith("/p" + u.id)) {
                    me.avatar = "";
                    handlers.contactChanged(me);
                }
                h.p("The photo is deleted.");
                h.a(url("c=photo&a=home&username=" + enc(me.name)), "My photos");
                return h;
            }
            h.img(imgUrl(u) + "?w=160&h=160", 160, 160).br();
            if (!u.caption.isEmpty()) h.p(u.caption);
            h.p(stamp(u.time));
            if (owner == me) {
                h.form(url("c=photo&a=view&id=" + u.id), "post").text("Caption:").input("text", "caption", u.caption)
                        .submit("Save").endForm();
                h.a(url("c=avatar&a=set&id=" + u.id), "Use as display picture").br();
                h.a(url("c=photo&a=view&delete=1&id=" + u.id), "Delete").br();
            }
            h.a(url("c=photo&a=home&username=" + enc(u.owner)), "All photos of " + u.owner);
            return h;
        }
        String f = r.get("f");
        String user = r.get("username");
        if (user.isEmpty() || f.equals("sendfromphoto")) user = me.name;
        Account owner = store.account(user);
        if (owner == null) return missingUser(user);
        Html h = new Html(owner == me ? (f.equals("sendfromphoto") ? "Send a photo" : "My photos") : owner.name + "'s photos");
        if (!mayView(me, owner)) {
            h.p(owner.name + " shares photos with friends only.");
            return h;
        }
        boolean gallery = r.get("username").isEmpty() && !f.equals("sendfromphoto");
        if (owner == me) {
            String up = appLink("uploadPhotoToScrapbook()");
            h.form(url("c=photo&a=home"), f.equals("sendfromphoto") ? "5" : "3").submit("Upload a photo").endForm();
            if (up != null && !f.equals("sendfromphoto")) h.a(up, "Upload from the phone").br();
        }
        List<Upload> list = photosOf(owner.name);
        if (list.isEmpty()) h.p("No photos yet.");
        for (Upload u : list) {
            h.img(imgUrl(u) + "?w=48&h=48", 48, 48);
            String send = appLink("sendScrapbookPhoto(" + url("c=photo&a=view&id=" + u.id) + ")");
            if (f.equals("sendfromphoto") && send != null) {
                h.a(send, "Send").br();
            } else if (f.equals("sendfromphoto")) {
                h.form(url("c=photo&a=view&id=" + u.id), "2").submit("Send").endForm();
            } else if (gallery) {
                h.form(imgUrl(u), "2").submit("Use").endForm();
            } else {
                h.a(url("c=photo&a=view&id=" + u.id), u.caption.isEmpty() ? "View" : u.caption).br();
            }
        }
        return h;
    }

    private Html photoWall(Req r) {
        Html h = new Html("Photo wall");
        List<Upload> all = new ArrayList<>();
        for (Upload u : store.uploads.values()) {
            Account o = store.account(u.owner);
            if (u.target != 2 && o != null && mayView(r.me, o)) all.add(u);
        }
        Collections.reverse(all);
        if (all.isEmpty()) h.p("Nobody has shared a photo yet.");
        for (Upload u : all.subList(0, Math.min(20, all.size()))) {
            h.img(imgUrl(u) + "?w=48&h=48", 48, 48);
            h.a(url("c=photo&a=view&id=" + u.id), "by " + u.owner).br();
        }
        return h;
    }

    private Html avatarPage(Req r, String a) {
        Account me = r.me;
        Html h = new Html("Display picture");
        if (a.equals("set")) {
            Upload u = store.uploads.get(num(r.get("id"), -1));
            if (u != null && u.owner.equals(me.name)) {
                me.avatar = "p" + u.id;
                // the app keeps its own picture as after a picture upload (510)
                if (me.session != null) me.session.send(new Codec(510).putByte(1, 1).put(2, me.avatar));
                handlers.contactChanged(me);
                h.p("Your friends now see this picture.");
            }
        }
        h.img(web + "/img/" + Handlers.picturePath(me) + "?w=64&h=64", 64, 64).br();
        String up = appLink("setDisplayPicture()");
        if (up != null) h.a(up, "Take or choose a new picture").br();
        List<Upload> list = photosOf(me.name);
        if (!list.isEmpty()) h.p("Or pick one of your photos:");
        for (Upload u : list) {
            h.img(imgUrl(u) + "?w=48&h=48", 48, 48);
            h.a(url("c=avatar&a=set&id=" + u.id), "Use").br();
        }
        return h;
    }

    // ---- chat rooms and community groups

    private void joinLink(Html h, Room room) {
        String app = appLink("joinChatroom(" + room.name + ")");
        h.a(app != null ? app : url("c=chatroom&a=join&roomName=" + enc(room.name)), "Join " + room.name).br();
    }

    private Html chatroom(Req r, String a) {
        Account me = r.me;
        switch (a) {
            case "create": {
                Html h = new Html("Create a chat room");
                String name = r.get("name");
                if (r.posted) {
                    String bad = Store.validUsername(name);
                    if (bad != null) {
                        h.p("The room name cannot be used: " + bad + ".");
                    } else if (store.room(name) != null) {
                        h.p("A room named " + name + " exists already.");
                    } else {
                        Store.Category cat = store.category(r.get("category").isEmpty() ? "Members" : r.get("category"));
                        Room room = store.createRoom(name, cat.id, me.name);
                        room.topic = r.get("topic");
                        h.p("The room " + room.name + " is ready.");
                        joinLink(h, room);
                        return h;
                    }
                }
                h.form(url("c=chatroom&a=create"), "post").text("Room name:").input("text", "name", name)
                        .text("Topic:").input("text", "topic", r.get("topic")).text("Category:");
                List<String[]> cats = new ArrayList<>();
                for (Store.Category c : store.categories.values()) cats.add(new String[] {c.name, c.name});
                if (cats.isEmpty()) cats.add(new String[] {"Members", "Members"});
                h.select("category", cats, r.get("category")).submit("Create").endForm();
                return h;
            }
            case "join": {
                Room room = store.room(r.get("roomName"));
                Html h = new Html("Join a room");
                if (room == null || me.session == null) {
                    h.p("There is no such room.");
                } else {
                    handlers.joinRoom(me.session, me, room.name, false);
                    h.p("You are in " + room.name + ". Its chat is open in a tab.");
                }
                return h;
            }
            case "setup": {
                Room room = store.room(r.get("roomName"));
                if (room == null) {
                    Html h = new Html("Room");
                    h.p("There is no room named " + r.get("roomName") + ".");
                    return h;
                }
                Html h = new Html(room.name);
                boolean owner = room.owner.equals(me.name);
                if (owner && r.posted) {
                    room.topic = r.get("topic");
                    room.description = r.get("description");
                    room.maxUsers = Math.max(2, Math.min(200, num(r.get("max"), room.maxUsers)));
                    Account mod = store.account(r.get("moderator"));
                    if (mod != null) room.moderators.add(mod.name);
                    h.p("Saved.");
                }
                h.p("Topic: " + (room.topic.isEmpty() ? "-" : room.topic));
                if (!room.description.isEmpty()) h.p(room.description);
                h.p("Owner: " + (room.owner.isEmpty() ? "none" : room.owner) + ". In the room: " + room.members.size() + " of " + room.maxUsers + ".");
                if (!room.members.isEmpty()) h.p(String.join(", ", room.members));
                if (!room.moderators.isEmpty()) h.p("Moderators: " + String.join(", ", room.moderators));
                for (String line : room.recent.subList(Math.max(0, room.recent.size() - 5), room.recent.size())) h.text(line).br();
                joinLink(h, room);
                if (owner) {
                    h.form(url("c=chatroom&a=setup&roomName=" + enc(room.name)), "post")
                            .text("Topic:").input("text", "topic", room.topic)
                            .text("Description:").textarea("description", 2, room.description)
                            .text("Most users:").input("text", "max", Integer.toString(room.maxUsers))
                            .text("Add moderator:").input("text", "moderator", "")
                            .submit("Save").endForm();
                }
                return h;
            }
            default: {
                Html h = new Html("Find chat rooms");
                h.form(url("c=chatroom&a=search"), "post").text("Name or topic:").input("text", "q", r.get("q"))
                        .submit("Search").endForm();
                String term = r.get("q").toLowerCase(Locale.ROOT);
                int n = 0;
                for (Room room : store.rooms.values()) {
                    if (term.isEmpty() || room.name.toLowerCase(Locale.ROOT).contains(term) || room.topic.toLowerCase(Locale.ROOT).contains(term)) {
                        h.a(url("c=chatroom&a=setup&roomName=" + enc(room.name)), room.name + " (" + room.members.size() + ")").br();
                        n++;
                    }
                }
                if (n == 0) h.p(term.isEmpty() ? "There are no rooms yet." : "No room matches " + r.get("q") + ".");
                h.a(url("c=chatroom&a=create"), "Create a room");
                return h;
            }
        }
    }

    private Html community(Req r, String a) {
        Account me = r.me;
        Community g = store.communities.get(num(r.get("cid"), -1));
        switch (a) {
            case "list_groups_home":
            case "list_my_groups": {
                boolean mine = a.equals("list_my_groups");
                Html h = new Html(mine ? "My groups" : "Groups");
                if (r.posted && !r.get("name").isEmpty()) {
                    Community created = new Community(store.newId(), r.get("name"), me.name);
                    created.description = r.get("description");
                    store.communities.put(created.id, created);
                    h.p("The group " + created.name + " is created.");
                }
                int n = 0;
                for (Community c : store.communities.values()) {
                    if (mine && !c.members.contains(me.name)) continue;
                    h.a(url("c=group&a=home&cid=" + c.id), c.name + " (" + c.members.size() + ")").br();
                    n++;
                }
                if (n == 0) h.p(mine ? "You are in no group." : "There are no groups yet.");
                h.form(url("c=group&a=" + a), "post").text("New group name:").input("text", "name", "")
                        .text("About it:").input("text", "description", "").submit("Create").endForm();
                return h;
            }
            case "add_to_group": {
                Room room = store.room(r.get("roomName"));
                Html h = new Html("Add room to a group");
                if (room == null) {
                    h.p("There is no such room.");
                    return h;
                }
                if (g != null) {
                    if (g.owner.equals(me.name)) {
                        g.rooms.add(room.name);
                        h.p(room.name + " is now a room of " + g.name + ".");
                    } else {
                        h.p("Only the owner of " + g.name + " can add rooms.");
                    }
                    return h;
                }
                int n = 0;
                for (Community c : store.communities.values()) {
                    if (!c.owner.equals(me.name)) continue;
                    h.a(url("c=group&a=add_to_group&roomName=" + enc(room.name) + "&cid=" + c.id), c.name).br();
                    n++;
                }
                if (n == 0) h.p("You own no group. Create one first.");
                h.a(url("c=group&a=list_my_groups"), "My groups");
                return h;
            }
            default:
        }
        if (g == null) {
            Html h = new Html("Group");
            h.p("There is no such group.");
            h.a(url("c=group&a=list_groups_home"), "All groups");
            return h;
        }
        Html h = new Html(g.name);
        switch (a) {
            case "members":
                for (String m : g.members) h.a(url("c=profile&a=home&username=" + enc(m)), m).br();
                return h;
            case "list_chatrooms":
                if (g.rooms.isEmpty()) h.p("The group has no rooms.");
                for (String name : g.rooms) {
                    Room room = store.room(name);
                    String app = appLink("joinGroupChatroom(" + name + "," + g.id + ")");
                    if (room != null && app != null) {
                        h.a(app, "Join " + room.name).br();
                    } else if (room != null) {
                        joinLink(h, room);
                    }
                }
                return h;
            case "view_forum":
                if (r.posted && !r.get("text").isEmpty() && g.members.contains(me.name)) {
                    g.forum.add(0, me.name + ", " + stamp(System.currentTimeMillis()) + ": " + r.get("text"));
                }
                if (g.members.contains(me.name)) {
                    h.form(url("c=group&a=view_forum&cid=" + g.id), "post").text("Write:").textarea("text", 3, "")
                            .submit("Post").endForm();
                }
                if (g.forum.isEmpty()) h.p("No posts yet.");
                for (String post : g.forum) h.p(post);
                return h;
            default:
                if (r.get("join").equals("1")) g.members.add(me.name);
                if (r.get("join").equals("0") && !g.owner.equals(me.name)) g.members.remove(me.name);
                if (!g.description.isEmpty()) h.p(g.description);
                h.p("Owner: " + g.owner + ". " + g.members.size() + " members, " + g.rooms.size() + " rooms.");
                h.a(url("c=group&a=members&cid=" + g.id), "Members").br();
                h.a(url("c=group&a=list_chatrooms&cid=" + g.id), "Chat rooms").br();
                h.a(url("c=group&a=view_forum&cid=" + g.id), "Forum").br();
                if (!g.members.contains(me.name)) {
                    h.a(url("c=group&a=home&join=1&cid=" + g.id), "Join the group").br();
                } else if (!g.owner.equals(me.name)) {
                    h.a(url("c=group&a=home&join=0&cid=" + g.id), "Leave the group").br();
                }
                return h;
        }
    }

    // ---- billing stand-in: no payments, so balances stay at zero and paid actions are refused

    private Html account(Req r, String a) {
        Account me = r.me;
        switch (a) {
            case "get_history": {
                Html h = new Html("Credit history");
                h.p("No transactions. This server takes no payments.");
                return h;
            }
            case "recharge_credit": {
                Html h = new Html("Top up");
                if (r.posted) {
                    h.p("The top-up was refused: this server takes no payments. Your credit is " + money(me.credit) + ".");
                }
                h.form(url("c=account&a=recharge_credit"), "post").text("Voucher code:").input("text", "voucher", "")
                        .submit("Top up").endForm();
                return h;
            }
            case "transfer_credit": {
                Html h = new Html("Transfer credit");
                if (r.posted) {
                    int cents = (int) Math.round(parseAmount(r.get("amount")) * 100);
                    Account to = store.account(r.get("recipient_username"));
                    if (to == null) {
                        h.p("There is no user named " + r.get("recipient_username") + ".");
                    } else if (cents <= 0) {
                        h.p("Enter an amount.");
                    } else if (cents > me.credit) {
                        h.p("Not sent: your credit is " + money(me.credit) + ".");
                    } else {
                        me.credit -= cents;
                        to.credit += cents;
                        handlers.alert(to, me.name + " sent you " + money(cents) + " credit.", null);
                        h.p("Sent " + money(cents) + " to " + to.name + ".");
                    }
                }
                h.form(url("c=account&a=transfer_credit"), "post").text("To (username):")
                        .input("text", "recipient_username", r.get("recipient_username")).text("Amount:")
                        .input("text", "amount", "").submit("Send").endForm();
                return h;
            }
            default: {
                Html h = new Html("Account");
                h.p("Credit: " + money(me.credit));
                h.a(url("c=account&a=get_history"), "History").br();
                h.a(url("c=account&a=recharge_credit"), "Top up").br();
                h.a(url("c=account&a=transfer_credit"), "Transfer credit").br();
                return h;
            }
        }
    }

    private static double parseAmount(String s) {
        try {
            return Double.parseDouble(s.replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static final String[][] ITEMS = {
        {"1", "Rose", "50"}, {"2", "Teddy bear", "150"}, {"3", "Cake", "100"}, {"4", "Emoticon pack", "200"}, {"5", "Room theme", "300"},
    };

    private Html shop(Req r, String a) {
        Account me = r.me;
        String to = r.get("username");
        Html h = new Html(to.isEmpty() ? "Store" : "Gift for " + to);
        if (a.equals("buy")) {
            String[] item = null;
            for (String[] i : ITEMS) if (i[0].equals(r.get("id"))) item = i;
            if (item != null) {
                h.p(item[1] + " costs " + money(Integer.parseInt(item[2])) + "; your credit is " + money(me.credit)
                        + ". The purchase was refused: this server takes no payments.");
            }
        }
        for (String[] i : ITEMS) {
            h.a(url("c=store&a=buy&id=" + i[0] + (to.isEmpty() ? "" : "&username=" + enc(to))), i[1] + " - " + money(Integer.parseInt(i[2]))).br();
        }
        h.p("Your credit: " + money(me.credit));
        return h;
    }

    private Html merchant(Req r) {
        Html h = new Html("Merchant");
        h.p(r.me.name + " is not a merchant here: this server has no payments, so there is nothing to sell or earn.");
        return h;
    }

    private Html call(Req r) {
        Html h = new Html("Call");
        String number = r.get("number_to_call");
        // a username stands for its owner's mobile when the owner lets friends call by name
        Account o = store.account(number);
        String phone = o == null ? (Store.digits(number).length() >= 5 ? number : "")
                : !"no".equals(o.settings.get("call_by_name")) && o.authorised.contains(r.me.name) ? o.mobile : "";
        boolean dial = r.get("a").equals("dial");
        if (!phone.isEmpty() && r.me.session != null && (dial || r.get("a").equals("callback"))) {
            // the app asks (screen 28: dial with the phone, 29: request a call-back, packet 970)
            r.me.session.send(new Codec(971).put(1, dial ? "Call " + phone + " from your phone?" : "Ask for a call-back to " + phone + "?")
                    .put(2, phone).putInt(3, dial ? 28 : 29));
            h.p("Answer on your phone.");
            return h;
        }
        h.p("Calling " + (number.isEmpty() ? "that number" : number) + " is a paid service. Your credit is "
                + money(r.me.credit) + ", so the call cannot be placed.");
        h.a(url("c=account&a=recharge_credit"), "Top up");
        if (!phone.isEmpty()) {
            h.br().a(url("c=call&a=dial&number_to_call=" + enc(number)), "Call from my phone").br()
                    .a(url("c=call&a=callback&number_to_call=" + enc(number)), "Ask for a call-back");
        }
        return h;
    }

    private Html sms(Req r) {
        Html h = new Html("SMS");
        String to = r.get("to_number");
        if (r.posted && !r.get("text").isEmpty()) {
            h.p("The SMS to " + to + " was not sent: SMS are paid and your credit is " + money(r.me.credit) + ".");
            return h;
        }
        h.form(url("c=sms&a=home&to_number=" + enc(to)), "post").text("To: " + to).br().textarea("text", 3, "")
                .submit("Send").endForm();
        return h;
    }

    // ---- contact features

    private Contact contactParam(Req r) {
        return r.me.contact(num(r.get("cid"), -1));
    }

    private Html buzz(Req r) {
        Contact c = contactParam(r);
        Account o = c == null || c.username.isEmpty() ? null : store.account(c.username);
        Html h = new Html("Buzz");
        if (o == null) {
            h.p("Only friends on this network can be buzzed.");
        } else if (o.session == null || !r.me.authorised.contains(o.name) && !o.authorised.contains(r.me.name)) {
            h.p(o.name + " is not online.");
        } else {
            handlers.notice(o, r.me.name + " buzzed you!", url("c=profile&a=home&username=" + enc(r.me.name)));
            handlers.alert(o, r.me.name + " buzzed you.", url("c=profile&a=home&username=" + enc(r.me.name)));
            h.p("You buzzed " + o.name + ".");
        }
        return h;
    }

    private Html lookout(Req r) {
        Contact c = contactParam(r);
        Account o = c == null || c.username.isEmpty() ? null : store.account(c.username);
        Html h = new Html("Look-out");
        if (o == null) {
            h.p("Look-outs work for friends on this network.");
        } else if (r.get("off").equals("1")) {
            r.me.lookouts.remove(o.name);
            h.p("The look-out for " + o.name + " is off.");
        } else {
            r.me.lookouts.add(o.name);
            h.p("You will be told when " + o.name + " comes online.");
            h.a(url("c=lookout&a=home&off=1&cid=" + c.id), "Turn it off");
        }
        return h;
    }

    int unread(Account a) {
        int n = 0;
        for (Store.Mail m : a.inbox) if (!m.read) n++;
        return n;
    }

    private Html email(Req r, String a) {
        Account me = r.me;
        switch (a) {
            case "compose": {
                Html h = new Html("New mail");
                if (r.posted) {
                    Account to = store.account(r.get("to"));
                    if (to == null) {
                        h.p("There is no user named " + r.get("to") + ".");
                    } else if (to.blocked.contains(me.name)) {
                        h.p(to.name + " does not accept mail from you.");
                    } else {
                        Store.Mail m = new Store.Mail(store.newId(), me.name, to.name, r.get("subject"), r.get("body"));
                        to.inbox.add(0, m);
                        handlers.alert(to, "New mail from " + me.name + ": " + m.subject, url("c=email&a=read&id=" + m.id));
                        handlers.unreadMails(to);
                        h.p("Sent to " + to.name + ".");
                        h.a(url("c=email&a=home"), "Inbox");
                        return h;
                    }
                }
                h.form(url("c=email&a=compose"), "post").text("To:").input("text", "to", r.get("to"))
                        .text("Subject:").input("text", "subject", r.get("subject"))
                        .textarea("body", 4, r.get("body")).submit("Send").endForm();
                return h;
            }
            case "read": {
                Html h = new Html("Mail");
                for (Store.Mail m : me.inbox) {
                    if (m.id != num(r.get("id"), -1)) continue;
                    if (!m.read) {
                        m.read = true;
                        handlers.unreadMails(me);
                    }
                    h.p("From " + m.from + ", " + stamp(m.time));
                    h.line("<b>").text(m.subject.isEmpty() ? "(no subject)" : m.subject).line("</b>").br();
                    h.p(m.body);
                    h.a(url("c=email&a=compose&to=" + enc(m.from) + "&subject=" + enc("Re: " + m.subject)), "Reply").br();
                    return h;
                }
                h.p("This mail is gone.");
                return h;
            }
            default: {
                Html h = new Html("Inbox");
                h.a(url("c=email&a=compose"), "Write mail").br();
                if (me.inbox.isEmpty()) h.p("No mail.");
                for (Store.Mail m : me.inbox) {
                    h.a(url("c=email&a=read&id=" + m.id), (m.read ? "" : "* ") + m.from + ": " + (m.subject.isEmpty() ? "(no subject)" : m.subject)).br();
                }
                return h;
            }
        }
    }

    // ---- settings

    private Html settings(Req r, String a) {
        Account me = r.me;
        switch (a) {
            case "change_password": {
                Html h = new Html("Change password");
                if (r.posted) {
                    if (!r.get("old").equals(me.password)) {
                        h.p("The old password is wrong.");
                    } else if (r.get("new").length() < 6) {
                        h.p("The new password needs at least 6 characters.");
                    } else {
                        me.password = r.get("new");
                        h.p("Your password is changed. Use it at the next log-in.");
                        return h;
                    }
                }
                h.form(url("c=settings&a=change_password"), "post").text("Old password:").input("password", "old", "")
                        .text("New password:").input("password", "new", "").submit("Change").endForm();
                return h;
            }
            case "change_mobile": {
                Html h = new Html("Change mobile number");
                if (r.posted) {
                    String m = r.get("mobile");
                    Account other = store.accountByMobile(m);
                    if (Store.digits(m).length() < 5) {
                        h.p("Enter the number with the country code.");
                    } else if (other != null && other != me) {
                        h.p("That number belongs to another account.");
                    } else {
                        me.mobile = m;
                        Store.sms(m, "This is now the mobile number of " + me.name + ".");
                        h.p("Your number is now " + m + ".");
                        return h;
                    }
                }
                h.form(url("c=settings&a=change_mobile"), "post").text("Mobile number:").input("text", "mobile", me.mobile)
                        .submit("Change").endForm();
                return h;
            }
            case "block_list": {
                Html h = new Html("Block list");
                if (r.posted && !r.get("username").isEmpty()) {
                    Account o = store.account(r.get("username"));
                    if (o == null || o == me) {
                        h.p("There is no such user.");
                    } else {
                        me.blocked.add(o.name);
                        me.authorised.remove(o.name);
                        handlers.presenceChanged(me);
                        h.p(o.name + " is blocked: no messages, mail or friend requests from them, and they do not see you online.");
                    }
                }
                if (!r.get("unblock").isEmpty() && me.blocked.remove(r.get("unblock"))) h.p(r.get("unblock") + " is unblocked.");
                for (String b : me.blocked) h.text(b).a(url("c=settings&a=block_list&unblock=" + enc(b)), "unblock").br();
                if (me.blocked.isEmpty()) h.p("You block nobody.");
                h.form(url("c=settings&a=block_list"), "post").text("Block username:").input("text", "username", "")
                        .submit("Block").endForm();
                return h;
            }
            case "profile_privacy_settings":
                return choice(r, "Profile privacy", "profile_privacy", "Who sees my profile, photos and blog:",
                        new String[][] {{"everyone", "Everyone"}, {"friends", "Friends only"}});
            case "chat_privacy":
                return choice(r, "Chat privacy", "chat_privacy", "Who may send me private messages:",
                        new String[][] {{"everyone", "Everyone"}, {"friends", "Friends only"}});
            case "call_by_name":
                return choice(r, "Call by name", "call_by_name", "Friends may call me by my username:",
                        new String[][] {{"yes", "Yes"}, {"no", "No"}});
            case "change_tab_order": {
                Html h = choice(r, "Tab order", "tab_order", "Start with this tab:",
                        new String[][] {{"contacts", "Contacts"}, {"alerts", "Alerts"}, {"rooms", "Chat rooms"}});
                for (int i = 0; i < 3 && !appScheme.isEmpty(); i++) h.a(appLink("reorderHomeTab(" + i + ")"), "Move my contact list to place " + (i + 1)).br();
                return h;
            }
            case "view_update_settings": {
                Html h = new Html("Updates");
                String[][] kinds = {{"upd_photos", "Friends' new photos"}, {"upd_blog", "Friends' blog posts"}, {"upd_status", "Status changes"}};
                if (r.posted) {
                    for (String[] k : kinds) me.settings.put(k[0], r.q.containsKey(k[0]) ? "1" : "0");
                    h.p("Saved.");
                }
                h.form(url("c=settings&a=view_update_settings"), "post");
                for (String[] k : kinds) h.checkbox(k[0], !"0".equals(me.settings.get(k[0]))).text(k[1]).br();
                h.submit("Save").endForm();
                return h;
            }
            default:
                return notFoundHtml();
        }
    }

    private Html choice(Req r, String title, String key, String question, String[][] options) {
        Html h = new Html(title);
        if (r.posted && !r.get(key).isEmpty()) {
            r.me.settings.put(key, r.get(key));
            h.p("Saved.");
        }
        String current = r.me.settings.getOrDefault(key, options[0][0]);
        List<String[]> opts = new ArrayList<>();
        for (String[] o : options) opts.add(o);
        h.form(url("c=settings&a=" + r.get("a")), "post").text(question).select(key, opts, current).submit("Save").endForm();
        return h;
    }

    private Html notFoundHtml() {
        Html h = new Html("Not found");
        h.p("This server has no such page.");
        return h;
    }

    private Html imSetup(Req r) {
        ImService sv = store.service(num(r.get("im"), -1));
        if (sv == null) {
            Html h = new Html("IM accounts");
            for (ImService s : store.services.values()) h.a(url("c=im&a=setup_im&im=" + s.id), s.name).br();
            return h;
        }
        Html h = new Html(sv.name + " account");
        Store.ImAccount im = r.me.im.get(sv.id);
        if (r.posted) {
            if (r.get("login").isEmpty()) {
                h.p("Enter your " + sv.name + " account name.");
            } else {
                handlers.imSetUp(r.me, sv, r.get("login"), r.get("password"));
                h.p("Your " + sv.name + " account " + r.get("login") + " is set up. Sign in from the IM menu.");
                if (!appScheme.isEmpty()) h.a(appLink("imMenu()"), "IM menu");
                return h;
            }
        }
        h.p("This server stands in for " + sv.name + ": you reach the members here who set up the same network.");
        h.form(url("c=im&a=setup_im&im=" + sv.id), "post").text("Account name:").input("text", "login", im == null ? "" : im.login)
                .text("Password:").input("password", "password", "").submit("Save").endForm();
        return h;
    }

    private Html report(Req r) {
        Html h = new Html("Report abuse");
        String subject = r.get("subject") + " " + r.get("subject_id");
        if (r.posted && !r.get("reason").isEmpty()) {
            String line = "abuse report by " + r.me.name + " about " + subject + ": " + r.get("reason");
            store.reports.add(line);
            Store.log(line);
            h.p("Thank you. The report was passed to the server's operator.");
            if (!appScheme.isEmpty()) h.a(appLink("close()"), "Close");
            return h;
        }
        h.form(url("c=report&a=report_abuse&type=" + enc(r.get("type")) + "&subject=" + enc(r.get("subject"))
                + "&subject_id=" + enc(r.get("subject_id"))), "post").text("About: " + subject.trim()).br()
                .text("What happened:").textarea("reason", 3, "").submit("Report").endForm();
        return h;
    }

    private Html leaderboard(Req r) {
        Html h = new Html("Leaderboard");
        List<Account> all = new ArrayList<>(store.accounts.values());
        all.sort((x, y) -> y.messagesSent != x.messagesSent ? y.messagesSent - x.messagesSent : x.name.compareTo(y.name));
        h.p("Most messages sent since the server started:");
        int rank = 0;
        for (Account a : all.subList(0, Math.min(10, all.size()))) {
            h.text(++rank + ". ").a(url("c=profile&a=home&username=" + enc(a.name)), a.name).text(" " + a.messagesSent).br();
        }
        return h;
    }

    private Html bots(Req r) {
        Html h = new Html("Bots");
        h.p("This server runs no bots. The chat rooms understand /me, /roll and /topic.");
        return h;
    }

    private Html checkin(Req r) {
        Html h = new Html("Check in");
        String where = r.get("f");
        if (!where.isEmpty()) {
            r.me.checkin = where;
            r.me.checkinTime = System.currentTimeMillis();
            h.p("You checked in at " + where + ".");
            // the phone's cell, as the app read it from the handset
            if (!r.get("cid").isEmpty()) h.p("Cell " + r.get("cid") + ", area " + r.get("lac") + ", network " + r.get("mnc") + ", country " + r.get("mcc") + ".");
        }
        h.p("Friends' last check-ins:");
        int n = 0;
        for (Contact c : r.me.contacts) {
            Account o = c.username.isEmpty() ? null : store.account(c.username);
            if (o != null && o.authorised.contains(r.me.name) && !o.checkin.isEmpty()) {
                h.text(o.name + ": " + o.checkin + " (" + stamp(o.checkinTime) + ")");
                if (!appScheme.isEmpty()) h.a(appLink("checkIn(" + enc(o.checkin) + ")"), "Check in there too");
                h.br();
                n++;
            }
        }
        if (n == 0) h.p("None yet.");
        return h;
    }

    // ------------------------------------------------------------------ HTML writer

    /** One tag or one text run per line; attribute values are written raw (the app reads them raw). */
    static final class Html {
        private final StringBuilder b = new StringBuilder();

        Html(String title) {
            line("<html>").line("<head>").line("<title>").text(title).line("</title>").line("</head>");
            line("<body bgcolor=\"#FFFFFF\">");
            line("<p>").line("<b>").text(title).line("</b>").line("</p>");
        }

        Html line(String s) {
            b.append(s).append('\n');
            return this;
        }

        Html text(String t) {
            if (t == null) return this;
            String s = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace('\n', ' ').replace('\r', ' ').trim();
            if (!s.isEmpty()) line(s);
            return this;
        }

        private static String attr(String v) {
            return v == null ? "" : v.replace('"', '\'').replace('\n', ' ');
        }

        Html p(String t) {
            return line("<p>").text(t).line("</p>");
        }

        Html br() {
            return line("<br>");
        }

        Html a(String href, String label) {
            return line("<a href=\"" + attr(href) + "\">").text(label).line("</a>");
        }

        Html img(String src, int w, int h) {
            return line("<img src=\"" + attr(src) + "\" width=\"" + w + "\" height=\"" + h + "\">");
        }

        Html form(String action, String method) {
            return line("<form action=\"" + attr(action) + "\" method=\"" + method + "\">");
        }

        Html input(String type, String name, String value) {
            return line("<input type=\"" + type + "\" name=\"" + attr(name) + "\" value=\"" + attr(value) + "\" size=\"10\">");
        }

        Html checkbox(String name, boolean checked) {
            return line("<input type=\"checkbox\" name=\"" + attr(name) + "\"" + (checked ? " checked" : "") + ">");
        }

        Html textarea(String name, int rows, String text) {
            line("<textarea name=\"" + attr(name) + "\" rows=\"" + rows + "\" cols=\"10\">");
            if (text != null && !text.isEmpty()) text(text);
            return line("</textarea>");
        }

        Html select(String name, List<String[]> options, String selected) {
            line("<select name=\"" + attr(name) + "\">");
            for (String[] o : options) {
                line("<option value=\"" + attr(o[0]) + "\"" + (o[0].equals(selected) ? " selected" : "") + ">").text(o[1]).line("</option>");
            }
            return line("</select>");
        }

        Html submit(String label) {
            return line("<input type=\"submit\" name=\"go\" value=\"" + attr(label) + "\">");
        }

        Html endForm() {
            return line("</form>");
        }

        String done(Pages pages) {
            line("<p>").a(pages.url("c=home&a=main"), "Home").line("</p>");
            return line("</body>").line("</html>").b.toString();
        }
    }
}
