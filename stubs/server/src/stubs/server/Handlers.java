/*
 * Replacement server (stand-in) for the service's gone servers; not part of the app.
 * Request handlers: one method per request id of stubs/PROTOCOL.md.
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.server.Server.Response;
import stubs.server.Server.Session;
import stubs.server.Store.Account;
import stubs.server.Store.Contact;
import stubs.server.Store.GroupChat;
import stubs.server.Store.ImAccount;
import stubs.server.Store.ImService;
import stubs.server.Store.Registration;
import stubs.server.Store.Request;
import stubs.server.Store.Room;

/**
 * Does what each request asks, from the request's data and the Store. Called with the Store's
 * monitor held. Replies go to the asking session; pushes go to the other accounts' sessions, or
 * are held for logged-out accounts when they must not be lost (messages, requests).
 */
final class Handlers {

    /** HTTP: the session id is the query parameter s (PROTOCOL.md); a header is accepted too. */
    static final String SESSION_PARAM = "s";
    static final String SESSION_HEADER = "X-Session";
    static final int KEEP_ALIVE_SECONDS = 60;
    static final int ROOM_PAGE = 10;
    static final long KICK_MS = 5 * 60 * 1000L;

    final Store store;
    final Pages pages;

    Handlers(Store store) {
        this.store = store;
        this.pages = new Pages(store, this);
    }

    // ------------------------------------------------------------------ dispatch

    void handle(Session s, Codec f) {
        switch (f.id) {
            case 2: hello(s, f); return;
            case 930: s.send(new Codec(930)); return;
            case 200: login(s, f); return;
            case 205: resendCode(s, f); return;
            case 207: register(s, f); return;
            case 208: captchaAnswer(s, f); return;
            case 209: passwordReminder(s, f); return;
            case 210: inviteBySms(s, f); return;
            case 212: startRegistration(s, f); return;
            case 922: fetch(s, f); return;
            case 950: languageList(s); return;
            case 951: languagePack(s, f); return;
            case 952: s.language = f.str(1); if (s.account != null) s.account.lang = s.language; return;
            case 960: help(s, f); return;
            default:
        }
        if (s.account == null) {
            error(s, f.id, 401, "Please log in first.", 14);
            return;
        }
        Account me = s.account;
        switch (f.id) {
            case 300: logout(s); return;
            case 204: activate(s, me, f); return;
            case 970: s.send(new Codec(970).put(1, "The call-back was not placed: calls are paid and your credit is "
                    + Pages.money(me.credit) + ".")); return;
            case 206: imSignIn(s, me, f.i(1, -1)); return;
            case 302: imSignOut(s, me, f.i(1, -1)); return;
            case 906: imRemove(s, me, f.i(30, -1)); return;
            case 415: contactList(s, me); return;
            case 404: addContact(s, me, f); return;
            case 405: addGroup(s, me, f.str(1)); return;
            case 406: removeContact(s, me, f.i(1, -1)); return;
            case 407: renameGroup(s, me, f.str(1), f.i(2, -1)); return;
            case 408: moveContact(s, me, f.i(1, -1), f.i(2, 0)); return;
            case 409: removeGroup(s, me, f.i(1, -1)); return;
            case 410: editContact(s, me, f); return;
            case 411: setPresence(me, f.i(1, Store.ONLINE)); return;
            case 412: me.status = nz(f.str(1)); contactChanged(me); return;
            case 413: me.avatar = nz(f.str(1)); contactChanged(me); return;
            case 417: friendRequest(s, me, f.str(1), f.id); return;
            case 418: answerRequest(s, me, f.i(1, 0) == 1, f.i(2, -1)); return;
            case 924: avatar(s, f); return;
            case 940: emoticons(s, f); return;
            case 500: privateMessage(s, me, f); return;
            case 501: s.style = f.str(1); s.colour = f.i(2, -1); return;
            case 510: upload(s, me, f); return;
            case 713: categories(s, me); return;
            case 716: roomList(s, me, f.i(1, 0), f.i(2, 1) == 1); return;
            case 700: joinRoom(s, me, f.str(1), f.i(2, 0) == 1); return;
            case 702: chatMessage(s, me, f); return;
            case 704: leaveRoom(me, f.str(1), true); return;
            case 705: favourite(s, me, f.str(1), true); return;
            case 708: favourite(s, me, f.str(1), false); return;
            case 706: moderate(s, me, f.str(1), f.str(2), true); return;
            case 709: moderate(s, me, f.str(1), f.str(2), false); return;
            case 710: friendRequest(s, me, f.str(1), f.id); return;
            case 707: participants(s, f.str(1)); return;
            case 750: invite(s, me, f); return;
            case 754: groupMembers(s, f.str(1)); return;
            case 755: leaveGroupChat(me, f.str(1), true); return;
            case 800: alertsTab(s, me, f.i(1, 0) == 1); return;
            default:
                error(s, f.id, 404, "Request " + f.id + " is not known to this server.", -1);
        }
    }

    /** The connection ended (socket closed, HTTP session idle): the same as logging out. */
    void disconnected(Session s) {
        if (s.account != null && s.account.session == s) signOff(s.account);
        s.account = null;
        s.closed = true;
    }

    // ------------------------------------------------------------------ helpers

    /** Error 1; screen -1 leaves the app's default (12 for a failed log-in, else a plain dialog). */
    static void error(Session s, int request, int code, String text, int screen) {
        Codec e = new Codec(1).putShort(1, request).putInt(2, code).put(3, text);
        if (screen != -1) e.putInt(4, screen);
        s.send(e);
    }

    static String nz(String v) {
        return v == null ? "" : v.trim();
    }

    /** Sends now, or holds until the account logs in. */
    void deliver(Account a, Codec f) {
        if (a.session != null) {
            a.session.send(f);
        } else {
            a.held.add(f);
        }
    }

    void notice(Account a, String text, String link) {
        if (a.session != null) a.session.send(new Codec(802).put(4, text).put(5, link));
    }

    void alert(Account a, String text, String link) {
        Store.Alert al = new Store.Alert(store.newId(), text, link);
        a.alerts.add(al);
        if (a.alerts.size() > 50) a.alerts.remove(0);
        if (a.session != null && a.session.alertsOpen) a.session.send(alertFrame(al));
    }

    /** The count of a's unread mails (803) to its session, after a mail came or was read. */
    void unreadMails(Account a) {
        if (a.session != null) a.session.send(new Codec(803).putInt(1, pages.unread(a)));
    }

    private Codec alertFrame(Store.Alert al) {
        // the app offers "Open link" on every alert: one without a page of its own opens the home page
        return new Codec(801).put(1, al.text).put(2, al.link != null ? al.link : pages.url("c=home&a=main"));
    }

    /** A user named by username, or by the display name of one of me's contacts. */
    Account resolveUser(Account me, String name) {
        if (name == null || name.isEmpty()) return null;
        Account a = store.account(name);
        if (a != null) return a;
        for (Contact c : me.contacts) {
            if (name.equalsIgnoreCase(c.name) && !c.username.isEmpty()) return store.account(c.username);
        }
        return null;
    }

    static byte[] bytes(List<Integer> v) {
        byte[] b = new byte[v.size()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (int) v.get(i);
        return b;
    }

    // ------------------------------------------------------------------ connection and account

    private void hello(Session s, Codec f) {
        if (f.str(3) != null) s.language = f.str(3);
        Store.log(s.label() + " hello: client " + f.str(1) + ", " + f.str(2) + ", " + f.str(3)
                + (f.has(4) ? ", transport " + f.i(4, 0) : ""));
        for (String line : f.strs(5)) Store.log(s.label() + " connection log: " + line);
        s.send(new Codec(2).putInt(1, KEEP_ALIVE_SECONDS).putLong(2, s.id).putByte(3, 1));
    }

    private void login(Session s, Codec f) {
        String user = nz(f.str(1)).toLowerCase(Locale.ROOT);
        String password = f.str(2) == null ? "" : f.str(2);
        int failures = store.failedLogins.getOrDefault(user, 0);
        if (failures >= 3 && !s.captchaOk) {
            challenge(s, "Too many wrong passwords for " + user + ". Type the code in the picture.");
            return;
        }
        Account a = store.account(user);
        if (a == null || !a.password.equals(password)) {
            store.failedLogins.put(user, failures + 1);
            s.captchaOk = false;
            error(s, 200, 401, a == null ? "There is no account named " + user + "." : "The password is wrong.", 12);
            return;
        }
        store.failedLogins.remove(user);
        if (s.account != null && s.account != a) signOff(s.account);
        if (a.session != null && a.session != s) {
            Session old = a.session;
            old.send(new Codec(802).put(4, "You have signed in from another place."));
            old.send(new Codec(300));
            old.account = null;
            a.session = null;
            old.close();
        }
        int presence = f.i(3, Store.ONLINE);
        a.presence = presence == Store.AWAY || presence == Store.BUSY || presence == Store.OFFLINE ? presence : Store.ONLINE;
        if (f.str(4) != null) a.lang = f.str(4);
        s.account = a;
        a.session = s;
        boolean first = a.lastLogin == 0;
        a.lastLogin = System.currentTimeMillis();
        Store.log(a.name + " logged in (" + s.label() + ")");

        for (ImService sv : store.services.values()) {
            s.send(serviceFrame(a, sv));
            s.send(new Codec(303).putByte(1, sv.id).put(2, Images.serviceIcon(sv.name, 0))
                    .put(4, Images.serviceIcon(sv.name, 1)).put(5, Images.serviceIcon(sv.name, 2))
                    .put(6, Images.serviceIcon(sv.name, 3)));
        }
        Codec config = new Codec(0).put(5, pages.url("c=home&a=main"));
        Codec ok = new Codec(201).putInt(1, a.uid).putLong(2, s.id).put(3, config.toBytes())
                .put(4, pages.web + "/img/").putByte(5, a.activated ? 1 : 0).put(8, a.mobile)
                .put(11, pages.url("c=email&a=home")).put(12, pages.web + "/sites/");
        if (first) ok.put(6, "Welcome, " + a.name + "! Add your friends by username from the contact list menu.");
        int unread = pages.unread(a);
        if (unread > 0) ok.put(9, unread + " new mail").put(10, pages.url("c=email&a=home"));
        ok.putInt(13, unread);
        s.send(ok);
        contactList(s, a);
        emoticonLists(s);
        for (Request r : a.requests) s.send(requestFrame(r));
        for (Codec h : a.held) s.send(h);
        a.held.clear();
        presenceChanged(a);
        for (Account w : store.accounts.values()) {
            if (w.lookouts.contains(a.name) && a.authorised.contains(w.name) && a.presence != Store.OFFLINE) {
                alert(w, a.name + " is online now.", pages.url("c=profile&a=home&username=" + a.name));
                // a server message (414 kind 2) from that contact: variant 1 = the app's "notice from contact" title
                if (w.session != null) w.session.send(new Codec(414).putInt(1, store.newId()).putByte(2, 2).put(3, a.name)
                        .put(4, a.name + " is online now.").putByte(6, 1));
            }
        }
    }

    private void logout(Session s) {
        Account a = s.account;
        signOff(a);
        s.account = null;
        s.send(new Codec(300));
        s.close();
        if (s.http) store.httpSessions.remove(s.id);
    }

    /** The account goes offline: rooms and group chats are left, watchers see it offline. */
    private void signOff(Account a) {
        Store.log(a.name + " logged out");
        for (Room r : new ArrayList<>(store.rooms.values())) {
            if (r.members.contains(a.name)) leaveRoom(a, r.name, false);
        }
        for (GroupChat g : new ArrayList<>(store.groupChats.values())) {
            if (g.members.contains(a.name)) leaveGroupChat(a, g.id, false);
        }
        for (ImAccount im : a.im.values()) im.signedIn = false;
        a.session = null;
        presenceChanged(a);
    }

    private void activate(Session s, Account me, Codec f) {
        String code = nz(f.str(1));
        if (me.activated) {
            s.send(new Codec(204).put(1, "Your account is already activated."));
        } else if (me.activationCode != null && me.activationCode.equals(code)) {
            me.activated = true;
            me.activationCode = null;
            s.send(new Codec(204));
            Store.log(me.name + " activated");
        } else {
            error(s, 204, 403, "The activation code is wrong. Ask for a new one if needed.", -1);
        }
    }

    private void resendCode(Session s, Codec f) {
        String mobile = nz(f.str(1));
        if (Store.digits(mobile).length() < 5) {
            error(s, 205, 400, "Please enter your mobile number with the country code.", -1);
            return;
        }
        Account a = s.account;
        if (a == null) a = store.accountByMobile(mobile);
        if (a == null) {
            error(s, 205, 404, "No account uses the number " + mobile + ".", -1);
            return;
        }
        if (a.activated) {
            s.send(new Codec(205).put(1, "The account " + a.name + " is already activated."));
            return;
        }
        Account other = store.accountByMobile(mobile);
        if (other != null && other != a) {
            error(s, 205, 409, "The number " + mobile + " belongs to another account.", -1);
            return;
        }
        a.mobile = mobile;
        a.activationCode = Store.newCode(4);
        Store.sms(mobile, "Your activation code for " + a.name + " is " + a.activationCode);
        s.send(new Codec(205).put(1, "A new activation code was sent to " + mobile + "."));
    }

    /** 212 names no username (the app checked it with the username page): a token and a captcha. */
    private void startRegistration(Session s, Codec f) {
        String name = f.has(1) ? nz(f.str(1)).toLowerCase(Locale.ROOT) : s.checkedUsername;
        Registration r = new Registration(name, Long.toHexString(Store.RANDOM.nextLong()));
        r.captcha = Store.newCode(5);
        store.registrations.put(r.token, r);
        Store.trace("captcha " + r.token + " = " + r.captcha);
        // 3 prefills the mobile-number field of the form (the app draws a "+" before it)
        s.send(new Codec(212).put(1, r.token).put(2, Images.captcha(r.captcha)).put(3, ""));
    }

    private void register(Session s, Codec f) {
        String user = nz(f.str(1)).toLowerCase(Locale.ROOT);
        String password = f.str(2) == null ? "" : f.str(2);
        String mobile = nz(f.str(3));
        Registration r = store.registrations.get(nz(f.str(4)));
        if (r == null) {
            error(s, 207, 400, "The sign-up has expired. Please choose your username again.", -1);
            return;
        }
        if (!r.captchaPassed && !nz(f.str(5)).equals(r.captcha)) {
            r.captcha = Store.newCode(5);
            Store.trace("captcha " + r.token + " = " + r.captcha);
            s.send(new Codec(211).put(1, r.token).put(2, Images.captcha(r.captcha))
                    .put(3, "The code did not match the picture. Type the code in this picture."));
            return;
        }
        r.captchaPassed = true;
        String bad = Store.validUsername(user);
        if (bad != null) {
            error(s, 207, 400, "The username " + user + " cannot be used: " + bad + ".", -1);
            return;
        }
        if (store.account(user) != null) {
            error(s, 207, 409, "The username " + user + " was taken meanwhile. Try " + String.join(", ", store.suggestions(user)) + ".", -1);
            return;
        }
        if (password.length() < 6) {
            error(s, 207, 400, "The password must have at least 6 characters.", -1);
            return;
        }
        if (Store.digits(mobile).length() < 5) {
            error(s, 207, 400, "Please enter your mobile number with the country code.", -1);
            return;
        }
        if (store.accountByMobile(mobile) != null) {
            error(s, 207, 409, "The number " + mobile + " already has an account. Use the password reminder.", -1);
            return;
        }
        Account a = store.createAccount(user, password, mobile);
        a.activationCode = Store.newCode(4);
        store.registrations.remove(r.token);
        Store.log("account " + a.name + " created");
        Store.sms(mobile, "Your activation code for " + a.name + " is " + a.activationCode);
        s.send(new Codec(207).put(1, a.name).put(2, "Your account " + a.name + " is created. Log in; the activation code was sent to " + mobile + "."));
    }

    /** A captcha for a session that failed to log in too often. */
    private void challenge(Session s, String text) {
        String token = Long.toHexString(Store.RANDOM.nextLong());
        String code = Store.newCode(5);
        store.captchas.put(token, code);
        Store.trace("captcha " + token + " = " + code);
        s.send(new Codec(211).put(1, token).put(2, Images.captcha(code)).put(3, text));
    }

    private void captchaAnswer(Session s, Codec f) {
        String token = nz(f.str(1)), code = nz(f.str(2));
        Registration r = store.registrations.get(token);
        if (r != null) {
            if (code.equals(r.captcha)) {
                r.captchaPassed = true;
                s.send(new Codec(208));
            } else {
                r.captcha = Store.newCode(5);
                Store.trace("captcha " + token + " = " + r.captcha);
                s.send(new Codec(211).put(1, token).put(2, Images.captcha(r.captcha)).put(3, "Wrong code. Try this picture."));
            }
            return;
        }
        String expected = store.captchas.remove(token);
        if (expected != null && expected.equals(code)) {
            s.captchaOk = true;
            s.send(new Codec(208));
        } else {
            challenge(s, "Wrong code. Try this picture.");
        }
    }

    private void passwordReminder(Session s, Codec f) {
        String mobile = nz(f.str(1));
        Account a = store.accountByMobile(mobile);
        if (a == null) {
            error(s, 209, 404, "No account uses the number " + mobile + ".", -1);
            return;
        }
        Store.sms(a.mobile, "Your password for " + a.name + " is " + a.password);
        s.send(new Codec(209).put(1, "Your password was sent to " + a.mobile + "."));
    }

    private void inviteBySms(Session s, Codec f) {
        String mobile = nz(f.str(1)), name = nz(f.str(2));
        if (Store.digits(mobile).length() < 5) {
            error(s, 210, 400, "Please enter the mobile number with the country code.", -1);
            return;
        }
        Store.sms(mobile, name + " invites you to chat. Get the app and sign up"
                + (s.account != null ? ", then add " + s.account.name + " as a friend." : "."));
        store.reports.add("invitation to " + mobile + " from " + name);
        s.send(new Codec(210).put(1, "Your invitation was sent to " + mobile + "."));
    }

    private void help(Session s, Codec f) {
        int topic = f.i(1, 1);
        String text;
        if (topic == 5) {
            text = "Choose a password of at least 6 characters and enter your mobile number with the country code."
                    + " We send an activation code to that number. Type the code in the picture to show you are a person.";
        } else {
            int online = 0;
            for (Account a : store.accounts.values()) if (a.online()) online++;
            text = "This server has " + store.accounts.size() + " accounts (" + online + " online) and "
                    + store.rooms.size() + " chat rooms. Add friends by username, chat in rooms, and open the"
                    + " site pages from the menu.";
        }
        s.send(new Codec(960).put(1, text));
    }

    // ------------------------------------------------------------------ IM gateways (stand-in)

    Codec serviceFrame(Account a, ImService sv) {
        ImAccount im = a.im.get(sv.id);
        int state = im == null ? 0 : im.signedIn ? 2 : 1;
        return new Codec(301).putByte(1, sv.id).put(2, sv.name).putByte(3, sv.imType).putByte(4, state);
    }

    private void imSignIn(Session s, Account me, int sid) {
        ImService sv = store.service(sid);
        ImAccount im = sv == null ? null : me.im.get(sid);
        if (im == null) {
            error(s, 206, 404, sv == null ? "Unknown service." : "Set up your " + sv.name + " account first.", -1);
            return;
        }
        im.signedIn = true;
        s.send(serviceFrame(me, sv));
        for (Contact c : me.contacts) {
            if (c.imAccounts.containsKey(sv.id)) {
                s.send(contactFrame(me, c));
                Codec p = presenceFrame(me, c);
                if (p != null) s.send(p);
            }
        }
        presenceChanged(me);
    }

    private void imSignOut(Session s, Account me, int sid) {
        ImService sv = store.service(sid);
        ImAccount im = sv == null ? null : me.im.get(sid);
        if (im == null) {
            error(s, 302, 404, "No such account.", -1);
            return;
        }
        im.signedIn = false;
        s.send(serviceFrame(me, sv));
        presenceChanged(me);
    }

    private void imRemove(Session s, Account me, int sid) {
        ImService sv = store.service(sid);
        if (sv == null || me.im.remove(sid) == null) {
            error(s, 906, 404, "No such account.", -1);
            return;
        }
        s.send(serviceFrame(me, sv));
        presenceChanged(me);
    }

    /** Set up from the site page: the service becomes available to sign in. */
    void imSetUp(Account me, ImService sv, String login, String password) {
        ImAccount im = me.im.get(sv.id);
        if (im == null) {
            im = new ImAccount(sv.id, login, password);
            me.im.put(sv.id, im);
        } else {
            im.login = login;
            im.password = password;
        }
        if (me.session != null) me.session.send(serviceFrame(me, sv));
    }

    /** Presence of an outside account: a local user signed in to that service with that login. */
    int imPresence(int serviceId, String login) {
        Account a = imOwner(serviceId, login);
        return a == null ? Store.OFFLINE : a.shownPresence();
    }

    /** The local user signed in to that service with that login, or null (stand-in network). */
    Account imOwner(int serviceId, String login) {
        for (Account a : store.accounts.values()) {
            ImAccount im = a.im.get(serviceId);
            if (im != null && im.signedIn && im.login.equalsIgnoreCase(login)) return a;
        }
        return null;
    }

    // ------------------------------------------------------------------ contacts and presence

    /**
     * Record fields (Record.java, PROTOCOL.md): 4 name, 1 phone, 57 username, 58 presence, 2 status
     * line, 91 picture path, 93 service id, 94/95 outside accounts.
     */
    Codec contactFrame(Account owner, Contact c) {
        Codec r = new Codec(402).putInt(53, c.id).putInt(54, c.groupId).put(4, c.title());
        if (!c.mobile.isEmpty()) r.put(1, c.mobile);
        Account o = c.username.isEmpty() ? null : store.account(c.username);
        if (o != null) {
            int p = o.authorised.contains(owner.name) ? o.shownPresence() : Store.OFFLINE;
            r.put(57, o.name).putInt(58, p).put(2, o.status).put(91, picturePath(o));
        }
        if (!c.imAccounts.isEmpty()) {
            List<String> ids = new ArrayList<>(), logins = new ArrayList<>();
            for (Map.Entry<Integer, String> e : c.imAccounts.entrySet()) {
                ids.add(e.getKey().toString());
                logins.add(e.getValue());
            }
            r.put(94, ids).put(95, logins);
        }
        if (c.serviceId != 1) r.putInt(93, c.serviceId);
        return r;
    }

    static String picturePath(Account a) {
        return a.avatar.isEmpty() ? "u/" + a.name : a.avatar;
    }

    /** 403 for one contact of owner, or null when it has no presence to show. */
    Codec presenceFrame(Account owner, Contact c) {
        Account o = c.username.isEmpty() ? null : store.account(c.username);
        int own = o == null ? -1 : o.authorised.contains(owner.name) ? o.shownPresence() : Store.OFFLINE;
        List<Integer> types = new ArrayList<>(), states = new ArrayList<>();
        for (Map.Entry<Integer, String> e : c.imAccounts.entrySet()) {
            types.add(e.getKey());
            states.add(imPresence(e.getKey(), e.getValue()));
        }
        if (own == -1 && types.isEmpty()) return null;
        Codec p = new Codec(403).putInt(1, c.id).putInt(4, own);
        if (!types.isEmpty()) p.put(2, bytes(types)).put(3, bytes(states));
        return p;
    }

    /** Does owner's contact c show something of account x? */
    private boolean refersTo(Contact c, Account x) {
        if (x.name.equalsIgnoreCase(c.username)) return true;
        for (Map.Entry<Integer, String> e : c.imAccounts.entrySet()) {
            ImAccount im = x.im.get(e.getKey());
            if (im != null && im.login.equalsIgnoreCase(e.getValue())) return true;
        }
        return false;
    }

    /** Pushes x's presence to every logged-in account that lists x. */
    void presenceChanged(Account x) {
        for (Account w : store.accounts.values()) {
            if (w.session == null || w == x) continue;
            for (Contact c : w.contacts) {
                if (!refersTo(c, x)) continue;
                Codec p = presenceFrame(w, c);
                if (p != null) w.session.send(p);
            }
        }
    }

    /** Status message or picture changed: the watchers get the contact again. */
    void contactChanged(Account x) {
        for (Account w : store.accounts.values()) {
            if (w.session == null || w == x) continue;
            Contact c = w.contactByUser(x.name);
            if (c != null && x.authorised.contains(w.name)) w.session.send(contactFrame(w, c));
        }
    }

    private void setPresence(Account me, int presence) {
        me.presence = presence == Store.AWAY || presence == Store.BUSY || presence == Store.OFFLINE ? presence : Store.ONLINE;
        presenceChanged(me);
    }

    /** 401 for a group; 70 = 1 while it holds contacts (only empty groups can be deleted). */
    Codec groupFrame(Account a, Store.Group g) {
        boolean used = false;
        for (Contact c : a.contacts) used |= c.groupId == g.id;
        return new Codec(401).putInt(53, g.id).put(55, g.name).putInt(70, used ? 1 : 0);
    }

    void contactList(Session s, Account a) {
        for (Store.Group g : a.groups) s.send(groupFrame(a, g));
        for (Contact c : a.contacts) s.send(contactFrame(a, c));
        s.send(new Codec(416));
        for (Contact c : a.contacts) {
            Codec p = presenceFrame(a, c);
            if (p != null) s.send(p);
        }
    }

    private int groupOrZero(Account me, int gid) {
        return me.group(gid) != null ? gid : 0;
    }

    private void addContact(Session s, Account me, Codec f) {
        String name = nz(f.str(1)), mobile = nz(f.str(2)), user = nz(f.str(3));
        int serviceId = f.i(4, 1);
        int gid = groupOrZero(me, f.i(5, 0));
        if (serviceId <= 1 && !user.isEmpty()) {
            Account o = store.account(user);
            if (o == null) {
                error(s, 404, 404, "There is no user named " + user + ".", -1);
                return;
            }
            if (o == me) {
                error(s, 404, 400, "You cannot add yourself.", -1);
                return;
            }
            Contact c = me.contactByUser(o.name);
            boolean existed = c != null;
            if (c == null) {
                c = new Contact(store.newId());
                c.username = o.name;
                me.contacts.add(c);
            }
            c.groupId = gid;
            if (!name.isEmpty()) c.name = name;
            if (!mobile.isEmpty()) c.mobile = mobile;
            c.hideNumber = f.i(6, 0) == 1;
            s.send(contactFrame(me, c));
            if (!existed || !o.authorised.contains(me.name)) sendFriendRequest(me, o);
            return;
        }
        if (serviceId > 1) {
            ImService sv = store.service(serviceId);
            if (sv == null || user.isEmpty()) {
                error(s, 404, 400, "Choose a network and enter the contact's account name.", -1);
                return;
            }
            ImAccount mine = me.im.get(sv.id);
            if (mine == null || !mine.signedIn) {
                error(s, 404, 400, "Sign in to " + sv.name + " first.", -1);
                return;
            }
            Contact c = new Contact(store.newId());
            c.serviceId = sv.id;
            c.name = name.isEmpty() ? user : name;
            c.imAccounts.put(sv.id, user);
            c.groupId = gid;
            me.contacts.add(c);
            s.send(contactFrame(me, c));
            Codec p = presenceFrame(me, c);
            if (p != null) s.send(p);
            return;
        }
        if (name.isEmpty() || Store.digits(mobile).length() < 3) {
            error(s, 404, 400, "Enter a name and a mobile number.", -1);
            return;
        }
        Contact c = new Contact(store.newId());
        c.name = name;
        c.mobile = mobile;
        c.groupId = gid;
        c.hideNumber = f.i(6, 0) == 1;
        me.contacts.add(c);
        s.send(contactFrame(me, c));
    }

    private void addGroup(Session s, Account me, String name) {
        name = nz(name);
        if (name.isEmpty()) {
            error(s, 405, 400, "The group needs a name.", -1);
            return;
        }
        for (Store.Group g : me.groups) {
            if (g.name.equalsIgnoreCase(name)) {
                error(s, 405, 409, "You already have a group named " + name + ".", -1);
                return;
            }
        }
        Store.Group g = new Store.Group(store.newId(), name);
        me.groups.add(g);
        s.send(new Codec(401).putInt(53, g.id).put(55, g.name).putInt(70, 0));
    }

    private void renameGroup(Session s, Account me, String name, int gid) {
        Store.Group g = me.group(gid);
        if (g == null || nz(name).isEmpty()) {
            error(s, 407, 404, "No such group.", -1);
            return;
        }
        g.name = nz(name);
        s.send(groupFrame(me, g));
    }

    private void removeGroup(Session s, Account me, int gid) {
        Store.Group g = me.group(gid);
        if (g == null) {
            error(s, 409, 404, "No such group.", -1);
            return;
        }
        me.groups.remove(g);
        s.send(new Codec(409).putInt(1, gid));
        for (Contact c : me.contacts) {
            if (c.groupId == gid) {
                c.groupId = 0;
                s.send(contactFrame(me, c));
            }
        }
    }

    private void removeContact(Session s, Account me, int cid) {
        Contact c = me.contact(cid);
        if (c == null) {
            error(s, 406, 404, "No such contact.", -1);
            return;
        }
        me.contacts.remove(c);
        s.send(new Codec(406).putInt(1, cid));
        for (Store.Group g : me.groups) if (g.id == c.groupId) s.send(groupFrame(me, g));
        Account o = c.username.isEmpty() ? null : store.account(c.username);
        if (o != null && me.authorised.remove(o.name)) {
            // o no longer sees me
            Contact back = o.contactByUser(me.name);
            if (back != null && o.session != null) {
                Codec p = presenceFrame(o, back);
                if (p != null) o.session.send(p);
            }
        }
    }

    private void moveContact(Session s, Account me, int cid, int gid) {
        Contact c = me.contact(cid);
        if (c == null) {
            error(s, 408, 404, "No such contact.", -1);
            return;
        }
        c.groupId = groupOrZero(me, gid);
        s.send(contactFrame(me, c));
        for (Store.Group g : me.groups) s.send(groupFrame(me, g));
    }

    private void editContact(Session s, Account me, Codec f) {
        Contact c = me.contact(f.i(6, -1));
        if (c == null) {
            error(s, 410, 404, "No such contact.", -1);
            return;
        }
        if (!nz(f.str(1)).isEmpty()) c.name = nz(f.str(1));
        c.mobile = nz(f.str(2));
        c.groupId = groupOrZero(me, f.i(7, c.groupId));
        List<String> logins = f.strs(4), types = f.strs(5);
        c.imAccounts.clear();
        for (int i = 0; i < Math.min(logins.size(), types.size()); i++) {
            try {
                int sid = Integer.parseInt(types.get(i).trim());
                if (store.service(sid) != null && !logins.get(i).trim().isEmpty()) c.imAccounts.put(sid, logins.get(i).trim());
            } catch (NumberFormatException e) {
                // not a service id
            }
        }
        s.send(contactFrame(me, c));
        Codec p = presenceFrame(me, c);
        if (p != null) s.send(p);
    }

    private Codec requestFrame(Request r) {
        return new Codec(414).putInt(1, r.id).putByte(2, 1).put(3, r.from).put(4, r.text)
                .put(5, pages.url("c=profile&a=home&username=" + r.from)).putByte(6, 2);
    }

    /** 417 / 710: ask target to become friends (the contact is added to me's list first). */
    private void friendRequest(Session s, Account me, String user, int request) {
        Account o = store.account(nz(user));
        if (o == null || o == me) {
            error(s, request, 404, o == null ? "There is no user named " + user + "." : "You cannot add yourself.", -1);
            return;
        }
        Contact c = me.contactByUser(o.name);
        if (c == null) {
            c = new Contact(store.newId());
            c.username = o.name;
            me.contacts.add(c);
            s.send(contactFrame(me, c));
        }
        if (o.authorised.contains(me.name)) {
            notice(me, o.name + " is already your friend.", null);
            return;
        }
        sendFriendRequest(me, o);
        notice(me, o.authorised.contains(me.name) ? "You and " + o.name + " are friends now."
                : "Your friend request was sent to " + o.name + ".", null);
    }

    void sendFriendRequest(Account from, Account to) {
        if (to.blocked.contains(from.name)) return;
        for (Request r : to.requests) if (r.kind == 1 && r.from.equals(from.name)) return;
        for (Request r : from.requests) {
            if (r.kind == 1 && r.from.equals(to.name)) {
                // both asked: that is a yes to the other's request
                from.requests.remove(r);
                befriend(from, to);
                return;
            }
        }
        Request r = new Request(store.newId(), 1, from.name, from.name + " wants to add you as a friend.", null);
        to.requests.add(r);
        if (to.session != null) to.session.send(requestFrame(r));
    }

    private void answerRequest(Session s, Account me, boolean accept, int id) {
        Request r = null;
        for (Iterator<Request> it = me.requests.iterator(); it.hasNext();) {
            Request q = it.next();
            if (q.id == id) {
                r = q;
                it.remove();
            }
        }
        if (r == null) {
            error(s, 418, 404, "That request is no longer open.", -1);
            return;
        }
        Account from = store.account(r.from);
        if (from == null) return;
        if (r.kind == 1) {
            if (accept) {
                befriend(me, from);
            } else {
                alert(from, me.name + " declined your friend request.", null);
            }
        }
    }

    /** me says yes to from: each lists the other and sees the other's presence. */
    private void befriend(Account me, Account from) {
        me.authorised.add(from.name);
        Contact mine = store.makeFriends(me, from, null);
        from.requests.removeIf(q -> q.kind == 1 && q.from.equals(me.name));
        if (me.session != null) {
            me.session.send(contactFrame(me, mine));
            Codec p = presenceFrame(me, mine);
            if (p != null) me.session.send(p);
        }
        Contact theirs = from.contactByUser(me.name);
        if (theirs != null && from.session != null) {
            from.session.send(contactFrame(from, theirs));
            Codec p = presenceFrame(from, theirs);
            if (p != null) from.session.send(p);
        }
        alert(from, me.name + " accepted your friend request.", pages.url("c=profile&a=home&username=" + me.name));
    }

    // ------------------------------------------------------------------ pictures and emoticons

    private void avatar(Session s, Codec f) {
        String user = nz(f.str(1));
        Account a = store.account(user);
        int w = f.i(2, 32), h = f.i(3, 32);
        byte[] png = a == null ? Images.avatar(user, Math.min(w, h)) : pictureOf(a, w, h);
        s.send(new Codec(924).put(1, user).put(2, png));
    }

    byte[] pictureOf(Account a, int w, int h) {
        if (a.avatar.startsWith("p")) {
            try {
                Store.Upload u = store.uploads.get(Integer.parseInt(a.avatar.substring(1)));
                if (u != null) return Images.scaled(u.data, w, h);
            } catch (NumberFormatException e) {
                // not an upload path
            }
        }
        return Images.avatar(a.name, Math.min(w, h));
    }

    private void emoticonLists(Session s) {
        StringBuilder primary = new StringBuilder(), secondary = new StringBuilder();
        for (Store.Emoticon e : store.emoticons.values()) {
            (e.category.equals("basic") ? primary : secondary).append(e.key).append(' ');
        }
        s.send(new Codec(941).put(1, primary.toString().trim()).put(2, secondary.toString().trim()));
    }

    private void emoticons(Session s, Codec f) {
        int kind = f.i(2, 0);
        for (String key : nz(f.str(1)).split(" ")) {
            Store.Emoticon e = store.emoticons.get(key);
            if (e == null) continue;
            s.send(new Codec(940).putInt(1, kind).put(2, e.key).put(3, e.name).put(4, e.category).put(5, Images.emoticon(e.name)));
        }
        s.send(new Codec(942));
    }

    // ------------------------------------------------------------------ private chat

    private void privateMessage(Session s, Account me, Codec f) {
        int imType = f.i(1, 1);
        String to = nz(f.str(2));
        int ctype = f.i(6, 1);
        if (imType == 2) {
            error(s, 500, 402, "The SMS to " + to + " was not sent: SMS are paid and your credit is " + Pages.money(me.credit) + ".", -1);
            return;
        }
        Account target;
        // an IM type of no outside network (e.g. 9 from the app's screen 8) is the own network
        ImService outside = imType > 2 ? store.serviceByType(imType) : null;
        if (outside != null) {
            ImAccount mine = me.im.get(outside.id);
            if (mine == null || !mine.signedIn) {
                error(s, 500, 400, "Sign in to " + outside.name + " first.", -1);
                return;
            }
            target = imOwner(outside.id, to);
            if (target == null) {
                error(s, 500, 404, to + " is not online on " + outside.name + ".", -1);
                return;
            }
        } else {
            Contact c = me.contact(f.i(3, -1));
            if (c != null && c.username.isEmpty() && c.imAccounts.isEmpty()) {
                error(s, 500, 402, c.title() + " is a phone contact: messages to phones are SMS, which are paid, and your credit is "
                        + Pages.money(me.credit) + ".", -1);
                return;
            }
            target = c != null && !c.username.isEmpty() ? store.account(c.username) : resolveUser(me, to);
            if (target == null) {
                error(s, 500, 404, "There is no user named " + to + ".", -1);
                return;
            }
        }
        if (target.blocked.contains(me.name) || "friends".equals(target.settings.get("chat_privacy")) && !target.authorised.contains(me.name)) {
            error(s, 500, 403, target.name + " does not accept messages from you.", -1);
            return;
        }
        String from = outside != null ? me.im.get(outside.id).login : me.name;
        byte[] data = f.bytes(5);
        if (ctype == 2 && data != null) store.addUpload(me.name, data, 2);
        Contact back = outside != null ? null : target.contactByUser(me.name);
        Codec out = new Codec(500).putShort(1, outside != null ? imType : 1).put(2, from).putInt(3, back == null ? -1 : back.id)
                .put(4, f.str(4)).put(5, data).putShort(6, ctype).putInt(7, f.i(7, -1)).put(8, s.style);
        me.messagesSent++;
        deliver(target, out);
    }

    // ------------------------------------------------------------------ uploads

    private void upload(Session s, Account me, Codec f) {
        byte[] data = f.bytes(2);
        int target = f.i(4, 0);
        if (data == null || data.length == 0) {
            error(s, 510, 400, "The upload was empty.", -1);
            return;
        }
        Store.Upload u = store.addUpload(me.name, data, target == 1 ? 1 : 0);
        Store.log(me.name + " uploaded " + data.length + " bytes (" + u.contentType + ") as " + u.path());
        if (target == 1) {
            me.avatar = "p" + u.id;
            s.send(new Codec(510).putByte(1, 1).put(2, me.avatar));
            contactChanged(me);
            return;
        }
        String url = pages.url("c=photo&a=uploaded&id=" + u.id + "&mode=" + f.i(3, 1));
        Response r = pages.render(me, url, null);
        Codec reply = new Codec(923).putByte(1, 0).put(2, url).putInt(3, r.status).put(4, r.body).put(5, r.contentType).putInt(6, 0);
        if (f.has(9)) reply.put(9, f.bytes(9));
        s.send(reply);
    }

    // ------------------------------------------------------------------ pages, images, languages

    private void fetch(Session s, Codec f) {
        int kind = f.i(1, 0), purpose = f.i(4, 0);
        String url = nz(f.str(2));
        Response r = kind == 1 ? pages.image(url) : pages.render(s.account, url, f.has(3) ? nz(f.str(3)) : null);
        if (url.contains("c=registration_api") && new String(r.body, StandardCharsets.UTF_8).equals("[]")) {
            s.checkedUsername = nz(Pages.query(url).get("username")).toLowerCase(Locale.ROOT);
        }
        Codec reply = new Codec(923).putByte(1, kind).put(2, url).putInt(3, r.status).put(4, r.body)
                .put(5, r.contentType).putInt(6, purpose);
        if (f.has(9)) reply.put(9, f.bytes(9));
        s.send(reply);
    }

    /** HTTP GET/POST straight to the server (a desktop browser, or a fetch outside the frames). */
    Response fetchDirect(String target, byte[] post) {
        String url = pages.web + target;
        if (target.startsWith("/img/")) return pages.image(url);
        return pages.render(null, url, post == null ? null : new String(post, StandardCharsets.UTF_8));
    }

    private void languageList(Session s) {
        List<String> names = new ArrayList<>(), codes = new ArrayList<>(), links = new ArrayList<>();
        for (Store.Language l : store.languages.values()) {
            names.add(l.name);
            codes.add(l.code);
            links.add(pages.web + "/sites/resources/language/v4.6/" + l.code);
        }
        s.send(new Codec(950).put(1, names).put(2, codes).put(3, links));
    }

    private void languagePack(Session s, Codec f) {
        String link = nz(f.str(1));
        String code = link.substring(link.lastIndexOf('/') + 1);
        Store.Language l = store.languages.get(code);
        if (l == null || l.file == null) {
            error(s, 951, 404, l == null ? "No language pack " + code + " on this server." : code + " is built into the app.", -1);
            return;
        }
        try {
            s.send(new Codec(951).put(1, Files.readAllBytes(l.file)));
        } catch (IOException e) {
            error(s, 951, 500, "The language pack " + code + " cannot be read.", -1);
        }
    }

    // ------------------------------------------------------------------ chat rooms

    private void categories(Session s, Account me) {
        s.send(new Codec(713).putInt(1, store.favouritesCategory()).put(2, "Favourites")
                .putByte(3, store.roomsIn(store.favouritesCategory(), me.name).size() > ROOM_PAGE ? 1 : 0));
        for (Store.Category c : store.categories.values()) {
            s.send(new Codec(713).putInt(1, c.id).put(2, c.name).putByte(3, store.roomsIn(c.id, me.name).size() > ROOM_PAGE ? 1 : 0));
        }
        s.send(new Codec(715));
    }

    private void roomList(Session s, Account me, int cat, boolean fromStart) {
        int page = fromStart ? 0 : s.roomPages.getOrDefault(cat, 0) + 1;
        List<Room> all = store.roomsIn(cat, me.name);
        int from = Math.min(page * ROOM_PAGE, all.size());
        int to = Math.min(from + ROOM_PAGE, all.size());
        s.roomPages.put(cat, page);
        List<String> names = new ArrayList<>(), counts = new ArrayList<>();
        List<Integer> favourite = new ArrayList<>();
        for (Room r : all.subList(from, to)) {
            names.add(r.name);
            counts.add(r.members.size() + "/" + r.maxUsers);
            favourite.add(me.favouriteRooms.stream().anyMatch(n -> n.equalsIgnoreCase(r.name)) ? 1 : 0);
        }
        s.send(new Codec(716).putInt(1, cat).put(2, names).put(3, counts).putByte(4, to < all.size() ? 1 : 0)
                .put(5, bytes(favourite)).putByte(6, fromStart ? 1 : 0));
    }

    void joinRoom(Session s, Account me, String name, boolean quiet) {
        Room r = store.room(nz(name));
        if (r == null) {
            error(s, 700, 404, "There is no chat room named " + name + ".", -1);
            return;
        }
        Long until = r.kickedUntil.get(me.name);
        if (until != null && until > System.currentTimeMillis()) {
            error(s, 700, 403, "You were kicked from " + r.name + ". Try again in a few minutes.", -1);
            return;
        }
        if (r.banned.contains(me.name)) {
            error(s, 700, 403, "You are banned from " + r.name + ".", -1);
            return;
        }
        if (!r.members.contains(me.name) && r.members.size() >= r.maxUsers) {
            error(s, 700, 403, r.name + " is full.", -1);
            return;
        }
        boolean fresh = r.members.add(me.name);
        int group = 0; // the community group the room belongs to, if any
        for (Store.Community c : store.communities.values()) if (c.rooms.contains(r.name)) group = c.id;
        s.send(roomMenuRows(group));
        s.send(new Codec(700).put(1, r.name).put(2, r.topic).put(3, new ArrayList<>(r.members)).putByte(4, quiet ? 1 : 0).putInt(5, group));
        if (fresh) roomEvent(r, me.name, 1, me.name + " has entered", me);
    }

    /**
     * The extra rows of a room's chat menu (980, list 9), sent before the join reply: "add room to
     * group" (text 380, after the room set-up row) while the room belongs to no community group;
     * none for a group's room, whose chat menu offers the group's pages instead.
     */
    private static Codec roomMenuRows(int group) {
        Codec rows = new Codec(980).putByte(1, 9);
        // 13: the row after the room set-up row (text 358) in the menu of a room without a group
        return group != 0 ? rows : rows.put(2, List.of("380")).put(3, new byte[] {13});
    }

    private void roomEvent(Room r, String user, int event, String text, Account except) {
        Codec e = new Codec(703).put(1, r.name).put(2, user).putByte(3, event).putInt(4, 3).put(5, text);
        for (String m : r.members) {
            Account a = store.account(m);
            if (a != null && a != except && a.session != null) a.session.send(e);
        }
        remember(r, "* " + text);
    }

    private static void remember(Room r, String line) {
        r.recent.add(line);
        if (r.recent.size() > 20) r.recent.remove(0);
    }

    private void leaveRoom(Account me, String name, boolean reply) {
        Room r = store.room(nz(name));
        if (reply && me.session != null) me.session.send(new Codec(704).put(1, r == null ? nz(name) : r.name));
        if (r == null || !r.members.remove(me.name)) return;
        roomEvent(r, me.name, 0, me.name + " has left", me);
    }

    private void favourite(Session s, Account me, String name, boolean add) {
        Room r = store.room(nz(name));
        if (r == null) {
            error(s, add ? 705 : 708, 404, "There is no chat room named " + name + ".", -1);
            return;
        }
        if (add) {
            me.favouriteRooms.add(r.name);
        } else {
            me.favouriteRooms.removeIf(n -> n.equalsIgnoreCase(r.name));
        }
        s.send(new Codec(add ? 705 : 708).put(1, r.name));
    }

    private void participants(Session s, String name) {
        Room r = store.room(nz(name));
        if (r == null) {
            error(s, 707, 404, "There is no chat room named " + name + ".", -1);
            return;
        }
        s.send(new Codec(707).put(1, r.name).put(2, new ArrayList<>(r.members)));
    }

    /** kick (706) or mute / unmute (709): owner and moderators only. */
    private void moderate(Session s, Account me, String user, String roomName, boolean kick) {
        int req = kick ? 706 : 709;
        Room r = store.room(nz(roomName));
        Account target = store.account(nz(user));
        if (r == null || target == null || !r.members.contains(target.name)) {
            error(s, req, 404, nz(user) + " is not in " + nz(roomName) + ".", -1);
            return;
        }
        if (!r.moderators.contains(me.name)) {
            error(s, req, 403, "Only the owner and moderators of " + r.name + " can " + (kick ? "kick." : "mute."), -1);
            return;
        }
        if (r.moderators.contains(target.name) && !r.owner.equals(me.name)) {
            error(s, req, 403, target.name + " is a moderator.", -1);
            return;
        }
        if (kick) {
            roomEvent(r, target.name, 2, target.name + " was kicked by " + me.name, null);
            r.members.remove(target.name);
            r.kickedUntil.put(target.name, System.currentTimeMillis() + KICK_MS);
        } else if (r.muted.add(target.name)) {
            roomEvent(r, target.name, 3, target.name + " was muted by " + me.name, null);
        } else {
            r.muted.remove(target.name);
            roomEvent(r, target.name, 3, target.name + " may talk again", null);
        }
    }

    /** 702: a message to a room (chatType 3) or a group chat (2), sent to everyone else in it. */
    private void chatMessage(Session s, Account me, Codec f) {
        int chatType = f.i(4, 3);
        String where = nz(f.str(2));
        String text = f.str(3);
        List<Account> to = new ArrayList<>();
        String name;
        if (chatType == 2) {
            GroupChat g = store.groupChats.get(where);
            if (g == null || !g.members.contains(me.name)) {
                error(s, 702, 404, "You are not in that group chat.", -1);
                return;
            }
            name = g.id;
            for (String m : g.members) to.add(store.account(m));
        } else {
            Room r = store.room(where);
            if (r == null || !r.members.contains(me.name)) {
                error(s, 702, 404, "You are not in the room " + where + ". Join it first.", -1);
                return;
            }
            if (r.muted.contains(me.name)) {
                error(s, 702, 403, "You are muted in " + r.name + ".", -1);
                return;
            }
            name = r.name;
            for (String m : r.members) to.add(store.account(m));
            if (text != null && text.startsWith("/")) {
                String out = command(r, me, text);
                if (out == null) {
                    error(s, 702, 400, "Unknown command. Commands: /me action, /roll, /topic.", -1);
                    return;
                }
                for (Account a : to) {
                    if (a != null && a.session != null) a.session.send(roomLine(f, name, me, chatType, out, s.style));
                }
                return;
            }
            if (text != null) remember(r, me.name + ": " + text);
        }
        me.messagesSent++;
        if (f.i(6, 1) == 2 && f.bytes(5) != null) store.addUpload(me.name, f.bytes(5), 2);
        for (Account a : to) {
            if (a != null && a != me && a.session != null) a.session.send(roomLine(f, name, me, chatType, text, s.style));
        }
    }

    private static Codec roomLine(Codec f, String where, Account from, int chatType, String text, String style) {
        return new Codec(702).putShort(1, f.i(1, 1)).put(2, where).put(3, from.name).putInt(4, chatType)
                .put(5, f.bytes(5)).putShort(6, f.i(6, 1)).putInt(7, f.i(7, -1)).put(8, text).put(9, style);
    }

    /** Room commands: the line everyone (the sender too) sees, or null when unknown. */
    private String command(Room r, Account me, String text) {
        String[] p = text.substring(1).split(" ", 2);
        String arg = p.length > 1 ? p[1].trim() : "";
        switch (p[0].toLowerCase(Locale.ROOT)) {
            case "me":
                remember(r, "* " + me.name + " " + arg);
                return "* " + me.name + " " + arg;
            case "roll": {
                int sides = 6;
                try {
                    if (!arg.isEmpty()) sides = Math.max(2, Math.min(1000, Integer.parseInt(arg)));
                } catch (NumberFormatException e) {
                    // default die
                }
                String line = "* " + me.name + " rolls " + (1 + Store.RANDOM.nextInt(sides)) + " (1-" + sides + ")";
                remember(r, line);
                return line;
            }
            case "topic":
                if (arg.isEmpty()) return "* Topic: " + r.topic;
                if (!r.moderators.contains(me.name)) return "* Only the owner and moderators can change the topic.";
                r.topic = arg;
                remember(r, "* " + me.name + " set the topic: " + arg);
                return "* " + me.name + " set the topic: " + arg;
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ group chats

    private void invite(Session s, Account me, Codec f) {
        String gid = f.str(3);
        int serviceId = f.i(4, 1);
        Account invitee = resolveUser(me, nz(f.str(2)));
        if (invitee == null) {
            error(s, 750, 404, "There is no user named " + nz(f.str(2)) + ".", -1);
            return;
        }
        if (invitee.session == null) {
            error(s, 750, 404, invitee.name + " is not online.", -1);
            return;
        }
        GroupChat g = gid == null ? null : store.groupChats.get(gid);
        if (g == null) {
            Account partner = resolveUser(me, nz(f.str(1)));
            g = store.newGroupChat(me.name + "'s group chat", serviceId);
            g.members.add(me.name);
            if (partner != null && partner != me) g.members.add(partner.name);
        } else if (!g.members.contains(me.name)) {
            error(s, 750, 403, "You are not in that group chat.", -1);
            return;
        }
        boolean fresh = g.members.add(invitee.name);
        String title = String.join(", ", g.members);
        Codec out = new Codec(750).put(1, g.id).put(2, title).put(3, new ArrayList<>(g.members)).putByte(4, g.serviceId);
        for (String m : g.members) {
            Account a = store.account(m);
            if (a != null && a.session != null) a.session.send(out);
        }
        if (fresh) groupEvent(g, invitee.name, 1, me.name + " invited " + invitee.name, null);
    }

    private void groupEvent(GroupChat g, String user, int event, String text, Account except) {
        Codec e = new Codec(703).put(1, g.id).put(2, user).putByte(3, event).putInt(4, 2).put(5, text);
        for (String m : g.members) {
            Account a = store.account(m);
            if (a != null && a != except && a.session != null) a.session.send(e);
        }
    }

    private void groupMembers(Session s, String gid) {
        GroupChat g = store.groupChats.get(nz(gid));
        if (g == null) {
            error(s, 754, 404, "That group chat has ended.", -1);
            return;
        }
        s.send(new Codec(754).put(1, g.id).put(2, new ArrayList<>(g.members)));
    }

    private void leaveGroupChat(Account me, String gid, boolean reply) {
        GroupChat g = store.groupChats.get(nz(gid));
        if (reply && me.session != null) me.session.send(new Codec(755).put(1, nz(gid)));
        if (g == null || !g.members.remove(me.name)) return;
        groupEvent(g, me.name, 0, me.name + " has left", me);
        if (g.members.isEmpty()) store.groupChats.remove(g.id);
    }

    // ------------------------------------------------------------------ alerts

    private void alertsTab(Session s, Account me, boolean open) {
        s.alertsOpen = open;
        if (open) {
            // oldest first: the app puts each alert it gets at the top of the tab
            for (int i = 0; i < me.alerts.size(); i++) s.send(alertFrame(me.alerts.get(i)));
        }
    }
}
