/*
 * Replacement server (stand-in) for the service's gone servers; not part of the app.
 * In-memory data: accounts, contacts and groups, rooms, group chats, messages, uploads.
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Everything the server knows, kept in memory and optionally seeded from a small text file. All
 * access happens while holding the Store's monitor (the transports lock it around each request).
 */
final class Store {

    static final int ONLINE = 1, AWAY = 3, BUSY = 4, OFFLINE = 99;
    static final SecureRandom RANDOM = new SecureRandom();
    static boolean verbose = !"0".equals(System.getProperty("stubs.trace", "1"));

    final int port;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Category> categories = new LinkedHashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, GroupChat> groupChats = new LinkedHashMap<>();
    final Map<Integer, Upload> uploads = new LinkedHashMap<>();
    final Map<Long, Server.Session> httpSessions = new LinkedHashMap<>();
    /** Outside IM networks (stand-ins): service id → service. */
    final Map<Integer, ImService> services = new LinkedHashMap<>();
    /** Language packs served besides the app's bundled en-US: code → pack. */
    final Map<String, Language> languages = new LinkedHashMap<>();
    /** Emoticons: key (the text typed) → emoticon. */
    final Map<String, Emoticon> emoticons = new LinkedHashMap<>();
    /** Community groups (site pages): id → group. */
    final Map<Integer, Community> communities = new LinkedHashMap<>();
    /** Sign-ups in progress: token → registration. */
    final Map<String, Registration> registrations = new LinkedHashMap<>();
    /** Captcha challenges raised after failed log-ins: token → code. */
    final Map<String, String> captchas = new LinkedHashMap<>();
    final Map<String, Integer> failedLogins = new LinkedHashMap<>();
    /** Abuse reports, contact-us messages and SMS invitations, as printed on the console. */
    final List<String> reports = new ArrayList<>();

    int nextUid = 1000, nextId = 1, nextCategory = 1, nextGroupChat = 1, nextUpload = 1;

    Store(int port) {
        this.port = port;
        // service id 1 and IM type 1 are the own network; IM type 2 is SMS
        addService(2, "MSN", 3);
        addService(3, "Yahoo", 4);
        addService(4, "AIM", 5);
        addService(5, "ICQ", 6);
        addService(6, "GTalk", 7);
        for (String[] e : new String[][] {
                {":)", "smile"}, {":(", "sad"}, {";)", "wink"}, {":D", "grin"}, {":P", "tongue"},
                {":O", "surprised"}, {":|", "straight"}, {"(h)", "heart"}}) {
            emoticons.put(e[0], new Emoticon(e[0], e[1], "basic"));
        }
        languages.put("en-US", new Language("en-US", "English", null));
    }

    private void addService(int id, String name, int imType) {
        services.put(id, new ImService(id, name, imType));
    }

    // ------------------------------------------------------------------ model

    static final class Account {
        final int uid;
        final String name;
        String password, mobile;
        boolean activated;
        String activationCode;
        /** Presence chosen by the user (kept while logged out; shown as offline then). */
        int presence = ONLINE;
        String status = "", avatar = "", displayName = "", about = "", country = "";
        String statusIcon = "";
        int credit;
        Server.Session session;
        final List<Group> groups = new ArrayList<>();
        final List<Contact> contacts = new ArrayList<>();
        /** Usernames allowed to see this account's presence (accepted friend requests). */
        final Set<String> authorised = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final Set<String> favouriteRooms = new LinkedHashSet<>();
        final List<Alert> alerts = new ArrayList<>();
        /** Requests waiting for this account's answer (friend requests, invitations). */
        final List<Request> requests = new ArrayList<>();
        /** Frames held while the account is logged out. */
        final List<Codec> held = new ArrayList<>();
        final Map<Integer, ImAccount> im = new LinkedHashMap<>();
        final List<String> blog = new ArrayList<>();
        final List<Mail> inbox = new ArrayList<>();
        /** Users this account asked to be told about when they come online. */
        final Set<String> lookouts = new LinkedHashSet<>();
        String checkin = "";
        long checkinTime;
        int messagesSent;
        /** Site settings pages store their form values here. */
        final Map<String, String> settings = new LinkedHashMap<>();
        String lang = "en-US";
        long lastLogin;

        Account(int uid, String name, String password, String mobile) {
            this.uid = uid;
            this.name = name;
            this.password = password;
            this.mobile = mobile;
        }

        boolean online() {
            return session != null;
        }

        /** What others see. */
        int shownPresence() {
            return session == null ? OFFLINE : presence;
        }

        Contact contact(int id) {
            for (Contact c : contacts) if (c.id == id) return c;
            return null;
        }

        Contact contactByUser(String user) {
            for (Contact c : contacts) if (user.equalsIgnoreCase(c.username)) return c;
            return null;
        }

        Group group(int id) {
            for (Group g : groups) if (g.id == id) return g;
            return null;
        }
    }

    static final class Group {
        final int id;
        String name;

        Group(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Contact {
        final int id;
        int groupId;
        String name = "", mobile = "", username = "";
        /** 1 = own network; otherwise the service id of the outside network it belongs to. */
        int serviceId = 1;
        boolean hideNumber;
        /** Outside accounts: service id → account name. */
        final Map<Integer, String> imAccounts = new LinkedHashMap<>();

        Contact(int id) {
            this.id = id;
        }

        String title() {
            if (!name.isEmpty()) return name;
            if (!username.isEmpty()) return username;
            return mobile;
        }
    }

    static final class Category {
        final int id;
        final String name;

        Category(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Room {
        final int id;
        final String name;
        int categoryId;
        String topic = "", owner = "", description = "";
        int maxUsers = 25;
        /** Usernames in the room, in joining order. */
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> moderators = new LinkedHashSet<>();
        final Set<String> banned = new LinkedHashSet<>();
        final Set<String> muted = new LinkedHashSet<>();
        /** Last lines, shown on the room's site page. */
        final List<String> recent = new ArrayList<>();
        final List<String> forum = new ArrayList<>();

        /** Kicked users and when they may come back. */
        final Map<String, Long> kickedUntil = new LinkedHashMap<>();

        Room(int id, String name, int categoryId) {
            this.id = id;
            this.name = name;
            this.categoryId = categoryId;
        }
    }

    static final class GroupChat {
        final String id;
        String name;
        int serviceId = 1;
        final Set<String> members = new LinkedHashSet<>();

        GroupChat(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Community {
        final int id;
        final String name, owner;
        String description = "";
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> rooms = new LinkedHashSet<>();
        final List<String> forum = new ArrayList<>();

        Community(int id, String name, String owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            members.add(owner);
        }
    }

    static final class Mail {
        final int id;
        final String from, to, subject, body;
        final long time = System.currentTimeMillis();
        boolean read;

        Mail(int id, String from, String to, String subject, String body) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    static final class Alert {
        final int id;
        final String text, link;
        final long time = System.currentTimeMillis();

        Alert(int id, String text, String link) {
            this.id = id;
            this.text = text;
            this.link = link;
        }
    }

    /** kind 1 = friend request (from = requester), 2 = group chat invitation (subject = chat id). */
    static final class Request {
        final int id, kind;
        final String from, text, subject;

        Request(int id, int kind, String from, String text, String subject) {
            this.id = id;
            this.kind = kind;
            this.from = from;
            this.text = text;
            this.subject = subject;
        }
    }

    static final class Upload {
        final int id;
        final String owner;
        final byte[] data;
        final String contentType;
        final long time = System.currentTimeMillis();
        /** 0 = photo (scrapbook), 1 = display picture, 2 = sent in a chat. */
        final int target;
        String caption = "";

        Upload(int id, String owner, byte[] data, int target) {
            this.id = id;
            this.owner = owner;
            this.data = data;
            this.target = target;
            this.contentType = Images.contentType(data);
        }

        String path() {
            return "/img/p" + id;
        }
    }

    static final class ImService {
        final int id, imType;
        final String name;

        ImService(int id, String name, int imType) {
            this.id = id;
            this.name = name;
            this.imType = imType;
        }
    }

    /** An outside IM account set up by a user (stand-in: no real network behind it). */
    static final class ImAccount {
        final int serviceId;
        String login, password;
        boolean signedIn, autoLogin;

        ImAccount(int serviceId, String login, String password) {
            this.serviceId = serviceId;
            this.login = login;
            this.password = password;
        }
    }

    static final class Language {
        final String code, name;
        /** A packet file (the app's language-pack format), or null for the app's bundled pack. */
        final Path file;

        Language(String code, String name, Path file) {
            this.code = code;
            this.name = name;
            this.file = file;
        }
    }

    static final class Emoticon {
        final String key, name, category;

        Emoticon(String key, String name, String category) {
            this.key = key;
            this.name = name;
            this.category = category;
        }
    }

    /** Details typed during sign-up, kept on the session until the account is created. */
    static final class Registration {
        final String username, token;
        String captcha;
        boolean captchaPassed;

        Registration(String username, String token) {
            this.username = username;
            this.token = token;
        }
    }

    // ------------------------------------------------------------------ accounts

    Account account(String name) {
        return name == null ? null : accounts.get(name.toLowerCase(Locale.ROOT));
    }

    Account accountByMobile(String mobile) {
        String m = digits(mobile);
        if (m.isEmpty()) return null;
        for (Account a : accounts.values()) if (digits(a.mobile).equals(m)) return a;
        return null;
    }

    Account createAccount(String name, String password, String mobile) {
        Account a = new Account(nextUid++, name.toLowerCase(Locale.ROOT), password, mobile);
        accounts.put(a.name, a);
        return a;
    }

    static String validUsername(String name) {
        if (name == null) return "empty";
        if (name.length() < 3 || name.length() > 20) return "3 to 20 characters";
        if (!Character.isLetter(name.charAt(0))) return "must start with a letter";
        for (char c : name.toCharArray()) {
            if (!(Character.isLetterOrDigit(c) && c < 128) && c != '.' && c != '_' && c != '-') return "letters, digits, . _ - only";
        }
        return null;
    }

    /** Free names close to a taken one, e.g. bob → bob1, bob_2010, bob.x. */
    List<String> suggestions(String name) {
        List<String> out = new ArrayList<>();
        String base = name.toLowerCase(Locale.ROOT);
        String[] tails = {"1", "2", "_" + (LocalTime.now().getSecond() + 10), "123", ".x", "_me", "99"};
        for (String t : tails) {
            String cand = base + t;
            if (cand.length() <= 20 && account(cand) == null && validUsername(cand) == null) out.add(cand);
            if (out.size() == 3) break;
        }
        return out;
    }

    static String newCode(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) sb.append((char) ('0' + RANDOM.nextInt(10)));
        return sb.toString();
    }

    /** The stand-in for SMS: print on the console. */
    static void sms(String mobile, String text) {
        System.out.println("*** SMS to " + mobile + ": " + text);
        System.out.flush();
    }

    int newId() {
        return nextId++;
    }

    Upload addUpload(String owner, byte[] data, int target) {
        Upload u = new Upload(nextUpload++, owner, data, target);
        uploads.put(u.id, u);
        return u;
    }

    Room room(String name) {
        if (name == null) return null;
        for (Room r : rooms.values()) if (r.name.equalsIgnoreCase(name)) return r;
        return null;
    }

    Room createRoom(String name, int categoryId, String owner) {
        Room r = new Room(newId(), name, categoryId);
        r.owner = owner == null ? "" : owner;
        if (owner != null) r.moderators.add(owner);
        rooms.put(name.toLowerCase(Locale.ROOT), r);
        return r;
    }

    Category category(String name) {
        for (Category c : categories.values()) if (c.name.equalsIgnoreCase(name)) return c;
        Category c = new Category(nextCategory++, name);
        categories.put(c.id, c);
        return c;
    }

    List<Room> roomsIn(int categoryId, String user) {
        List<Room> out = new ArrayList<>();
        Account a = account(user);
        for (Room r : rooms.values()) {
            if (r.categoryId == categoryId) out.add(r);
        }
        if (a != null && categoryId == favouritesCategory()) {
            for (String n : a.favouriteRooms) {
                Room r = room(n);
                if (r != null && !out.contains(r)) out.add(r);
            }
        }
        return out;
    }

    /** Category 0 lists the user's favourite rooms. */
    int favouritesCategory() {
        return 0;
    }

    GroupChat newGroupChat(String name, int serviceId) {
        GroupChat g = new GroupChat("gc" + nextGroupChat++, name);
        g.serviceId = serviceId;
        groupChats.put(g.id, g);
        return g;
    }

    ImService service(int id) {
        return services.get(id);
    }

    ImService serviceByType(int imType) {
        for (ImService s : services.values()) if (s.imType == imType) return s;
        return null;
    }

    // ------------------------------------------------------------------ seed file

    /**
     * Lines (blank lines and # comments ignored; fields separated by whitespace, the last field
     * takes the rest of the line):
     *   user NAME PASSWORD MOBILE [status text]     an activated account
     *   friends NAME1 NAME2 [group]                  contacts of each other, presence shared
     *   group NAME GROUPNAME                         a contact group
     *   category NAME                                a chat-room category
     *   room CATEGORY ROOM [topic]                   a chat room in a category (created if needed)
     *   moderator ROOM NAME                          a moderator of a room (may kick and mute)
     *   favourite NAME ROOM                          a favourite room
     *   alert NAME text                              an entry in the alerts list
     *   im NAME SERVICEID LOGIN                      an outside IM account set up for NAME (ids 2-6)
     *   language CODE FILE NAME                      a language pack file served for download
     */
    void loadSeed(Path file) throws IOException {
        int n = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+", 0);
            try {
                seedLine(f, line, file);
            } catch (RuntimeException e) {
                System.err.println(file + ":" + n + ": " + e.getMessage() + ": " + line);
            }
        }
        log("seeded " + accounts.size() + " accounts, " + rooms.size() + " rooms from " + file);
    }

    private static String rest(String line, int fieldsBefore) {
        String s = line;
        for (int i = 0; i < fieldsBefore; i++) {
            s = s.trim();
            int sp = s.indexOf(' ');
            int tab = s.indexOf('\t');
            int cut = sp < 0 ? tab : tab < 0 ? sp : Math.min(sp, tab);
            if (cut < 0) return "";
            s = s.substring(cut);
        }
        return s.trim();
    }

    private void seedLine(String[] f, String line, Path file) {
        switch (f[0]) {
            case "user": {
                Account a = createAccount(f[1], f[2], f.length > 3 ? f[3] : "");
                a.activated = true;
                a.status = rest(line, 4);
                break;
            }
            case "friends": {
                Account a = need(f[1]), b = need(f[2]);
                String g = rest(line, 3);
                makeFriends(a, b, g);
                makeFriends(b, a, g);
                break;
            }
            case "group":
                groupNamed(need(f[1]), rest(line, 2));
                break;
            case "category":
                category(rest(line, 1));
                break;
            case "room": {
                Category c = category(f[1]);
                Room r = room(f[2]);
                if (r == null) r = createRoom(f[2], c.id, null);
                r.topic = rest(line, 3);
                break;
            }
            case "moderator": {
                Room r = room(f[1]);
                if (r == null) throw new IllegalArgumentException("no room " + f[1]);
                r.moderators.add(need(f[2]).name);
                break;
            }
            case "favourite":
                need(f[1]).favouriteRooms.add(f[2]);
                break;
            case "alert": {
                Account a = need(f[1]);
                a.alerts.add(new Alert(newId(), rest(line, 2), null));
                break;
            }
            case "im": {
                Account a = need(f[1]);
                int sid = Integer.parseInt(f[2]);
                if (service(sid) == null) throw new IllegalArgumentException("no service " + sid);
                a.im.put(sid, new ImAccount(sid, f[3], ""));
                break;
            }
            case "language": {
                Path p = file.resolveSibling(f[2]);
                languages.put(f[1], new Language(f[1], rest(line, 3), p));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown line kind");
        }
    }

    private Account need(String name) {
        Account a = account(name);
        if (a == null) throw new IllegalArgumentException("no user " + name);
        return a;
    }

    Group groupNamed(Account a, String name) {
        if (name == null || name.isEmpty()) return null;
        for (Group g : a.groups) if (g.name.equalsIgnoreCase(name)) return g;
        Group g = new Group(newId(), name);
        a.groups.add(g);
        return g;
    }

    /** Adds b to a's contacts (if not there yet) and lets a see b's presence. */
    Contact makeFriends(Account a, Account b, String groupName) {
        Contact c = a.contactByUser(b.name);
        if (c == null) {
            c = new Contact(newId());
            c.username = b.name;
            c.name = b.displayName.isEmpty() ? b.name : b.displayName;
            Group g = groupNamed(a, groupName);
            c.groupId = g == null ? 0 : g.id;
            a.contacts.add(c);
        }
        b.authorised.add(a.name);
        return c;
    }

    // ------------------------------------------------------------------ helpers

    static String digits(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) if (c >= '0' && c <= '9') sb.append(c);
        return sb.toString();
    }

    static void log(String s) {
        System.out.println(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + s);
        System.out.flush();
    }

    static void trace(String s) {
        if (verbose) log(s);
    }
}
