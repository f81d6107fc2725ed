/* Part of the backend replacement (see Backend.java): Joint users, buddies and chats. */
package com.talmevan.musicenglish.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers the Joint endpoints: users and their buddies, invitations and buddy chats, the user
 * search and each user's song list. Every handler runs under the lock on the one shared Store, so
 * changes made here are seen by OffersApi and the other APIs. Chat entries are Store events that
 * carry sender and receiver ids, a type and an unread flag. Events of type 2 are offers, and the
 * offer endpoints take them over. register must run before requests arrive, and Backend.start
 * calls it once.
 */
final class JointApi {
    private static final Store STORE = Backend.STORE;

    private JointApi() {
    }

    static void register() {
        on("check_user", JointApi::checkUser);
        on("check_for_new_joint", call -> {
            for (Store.Event event : STORE.events) {
                // The body is an e-mail address; the answer is "1" once any unread event is
                // addressed to the user with that address, else "0".
                if (event.isNew && STORE.users.get(event.receiver).email.equals(call.text())) return Backend.Reply.text("1");
            }
            return Backend.Reply.text("0");
        });
        on("load_events", JointApi::loadEvents);
        on("send_event", call -> {
            Store.Event event = new Store.Event();
            event.type = Byte.parseByte(call.param("type"));
            event.blobKey = call.param("blob");
            event.blobText = call.param("blobtext");
            // An offer is stored first with its whole "title%greeting" text; OffersApi.offer then
            // cuts that text and opens the offer's chat with the greeting.
            if (event.type == 2) return OffersApi.offer(add(event, call));
            // Any other event may belong to an offer's chat through idoffer; the reply is the new
            // event's id from STORE.newId.
            if (call.param("idoffer") != null) event.offer = Long.parseLong(call.param("idoffer"));
            return Backend.Reply.text(Long.toString(add(event, call).id));
        });
        on("set_event", call -> {
            for (Store.Event event : STORE.events) {
                // Marks as read each event whose id equals the number in the body; the reply is
                // empty.
                if (event.id == Long.parseLong(call.text())) event.isNew = false;
            }
            return Backend.Reply.text("");
        });
        on("send_invite", call -> {
            Store.Event event = new Store.Event();
            event.isInvite = true;
            add(event, call);
            // The invite adds a relation only when STORE.relation finds none for the pair, so
            // repeated invites keep a single relation.
            if (STORE.relation(event.sender, event.receiver) == null) {
                Store.Relation relation = new Store.Relation();
                relation.user1 = event.sender;
                relation.user2 = event.receiver;
                STORE.relations.add(relation);
            }
            return Backend.Reply.text("");
        });
        on("set_user_to_user", call -> {
            String[] ids = call.fields(2);
            long me = Long.parseLong(ids[0]);
            long him = Long.parseLong(ids[1]);
            Store.Relation relation = STORE.relation(me, him);
            // "accept" makes the pair buddies and any other result drops the relation; either way,
            // every event between them stops being an open invitation.
            if (call.param("result").equals("accept")) {
                relation.friend = true;
            } else {
                STORE.relations.remove(relation);
            }
            for (Store.Event event : between(me, him)) event.isInvite = false;
            return Backend.Reply.text("");
        });
        on("remove_buddies", call -> {
            // The body is JSON: "string" holds the caller's id and "list" the ids of the buddies
            // to drop.
            JsonObject body = JsonParser.parseString(call.text()).getAsJsonObject();
            for (JsonElement id : body.getAsJsonArray("list")) {
                STORE.relations.remove(STORE.relation(body.get("string").getAsLong(), id.getAsLong()));
            }
            return Backend.Reply.text("");
        });
        on("load_users", JointApi::loadUsers);
        on("load_avatars", call -> {
            // The body is the blob key; an unknown key gives null, which Backend answers with 404.
            byte[] image = STORE.blobs.get(call.text());
            return image == null ? null : new Backend.Reply(image);
        });
        on("add_song_list", call -> {
            Store.User user = STORE.users.get(Long.parseLong(call.text()));
            Store.Song song = null;
            // The title is matched exactly and the last match wins; without one, a new song is
            // appended, and the languages and joint flag are overwritten on each call.
            for (Store.Song listed : user.songs) {
                if (listed.artistTitle.equals(call.param("title"))) song = listed;
            }
            if (song == null) {
                song = new Store.Song();
                song.artistTitle = call.param("title");
                user.songs.add(song);
            }
            song.language1 = call.param("language1");
            song.language2 = call.param("language2");
            song.joint = Boolean.parseBoolean(call.param("joint"));
            return Backend.Reply.text("");
        });
    }

    /** Registers an endpoint that works on the store alone while it runs. */
    static void on(String name, Backend.Endpoint endpoint) {
        Backend.register(name, call -> {
            // The server runs handlers on a cached thread pool, so this lock keeps two requests
            // from changing the in-memory lists at the same time.
            synchronized (STORE) {
                return endpoint.handle(call);
            }
        });
    }

    /** The user (found or created by e-mail), and everyone he is a buddy of, has invited or been invited by, or talked with. */
    private static Backend.Reply checkUser(Backend.Call call) {
        Store.User me = STORE.userByEmail(call.text());
        List<Map<String, Object>> buddies = new ArrayList<Map<String, Object>>();
        for (Store.User other : STORE.users.values()) {
            Store.Relation relation = STORE.relation(me.id, other.id);
            List<Store.Event> events = between(me.id, other.id);
            // Users with neither a relation nor any event with the caller are left out, and so is
            // the caller himself.
            if (other == me || relation == null && events.isEmpty()) continue;
            Map<String, Object> buddy = user(other);
            buddy.put("friend", relation != null && relation.friend);
            // Events come oldest first, so the last pass leaves the newest date, text and kind;
            // types 0 and 1 count as messages (lastType 0), higher types as offers (lastType 1).
            for (Store.Event event : events) {
                buddy.put("lastDate", event.date);
                buddy.put("lastText", event.sender + "%" + event.text);
                buddy.put("lastType", event.type <= 1 ? 0 : 1);
                // The new flags are set once any unread event is addressed to the caller, and stay
                // set for later events.
                if (event.isNew && event.receiver == me.id) {
                    buddy.put(event.type <= 1 ? "newMsg" : "newOffer", true);
                    if (event.blobKey != null) buddy.put("newAtchmnt", true);
                }
            }
            buddies.add(buddy);
        }
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("user", user(me));
        response.put("buddies", buddies);
        return json(response);
    }

    /**
     * The buddy chat of a pair: with status=0 his unread messages, oldest first; else a page of at most amount+1
     * messages, newest first, the last ones (type 0) or those before `date` (type 6).
     */
    private static Backend.Reply loadEvents(Backend.Call call) {
        String[] ids = call.fields(2);
        long me = Long.parseLong(ids[0]);
        long him = Long.parseLong(ids[1]);
        if (call.param("idoffer") != null) return OffersApi.chat(call, me);
        List<Store.Event> chat = between(me, him);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // With status=0 the order is oldest first, and no amount or date limit applies.
        if ("0".equals(call.param("status"))) {
            for (Store.Event event : chat) {
                // Only types 0 and 1 are chat messages, so offers and their messages are skipped
                // here.
                if (event.type <= 1 && event.sender == him && event.isNew) list.add(event(event, me));
            }
        } else {
            Collections.reverse(chat);
            String before = call.param("date");
            for (Store.Event event : chat) {
                // The test runs before each add, so up to amount+1 events are taken: with amount
                // 10 the list stops at 11.
                if (event.type <= 1 && (before == null || event.date < Long.parseLong(before))
                        && list.size() <= Integer.parseInt(call.param("amount"))) list.add(event(event, me));
            }
        }
        // Offers are added only when no date is given, and with status=0 only those with something
        // fresh for the caller.
        if (call.param("date") == null) list.addAll(OffersApi.offers(me, him, "0".equals(call.param("status"))));
        // An empty result is the plain text "no_messages", not an empty JSON array.
        return list.isEmpty() ? Backend.Reply.text("no_messages") : json(list);
    }

    /** New users first, not yet buddies or invited, that the filter picks ("no", "nickname<name>" or gender%ages%countries%b1%b2). */
    private static Backend.Reply loadUsers(Backend.Call call) {
        Store.User me = STORE.users.get(Long.parseLong(call.param("id")));
        String filter = URLDecoder.decode(call.param("filter"), StandardCharsets.UTF_8);
        List<Store.User> found = new ArrayList<Store.User>();
        for (Store.User user : STORE.users.values()) {
            // Adding at the front reverses the order in which STORE.users yields them; users
            // already in a relation with the caller are skipped.
            if (user != me && STORE.relation(me.id, user.id) == null && matches(user, me, filter)) found.add(0, user);
        }
        int offset = Math.min(Integer.parseInt(call.param("offset")), found.size());
        // One row more than count is returned when there are enough: offset 20 and count 10 give
        // rows 20 to 30 of 40 found, or rows 20 to 24 of 25.
        int end = Math.min(offset + Integer.parseInt(call.param("count")) + 1, found.size());
        List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
        for (Store.User user : found.subList(offset, end)) {
            Map<String, Object> row = user(user);
            // The info field reads "age, location", for example "24, Spain".
            row.put("info", user.age + ", " + user.location);
            page.add(row);
        }
        return json(page);
    }

    private static boolean matches(Store.User user, Store.User me, String filter) {
        if (filter.equals("no")) return true;
        if (filter.startsWith("nickname")) {
            return user.nickname.toLowerCase().contains(URLDecoder.decode(filter.substring(8), StandardCharsets.UTF_8).toLowerCase());
        }
        // The parts are gender, age range, countries, and two flags. Example: "Male%18-25%Spain,
        // Italy%true%false" takes men from 18 to 25 in Spain or Italy who speak a language the
        // caller is learning.
        String[] f = filter.split("%", 5);
        return (f[0].equals("ALL") || user.gender == (f[0].equals("Male") ? 0 : 1))
                && (f[1].equals("ALL") || user.age >= Integer.parseInt(f[1].replaceAll("-.*", ""))
                        && user.age <= Integer.parseInt(f[1].replaceAll(".*-", "")))
                && (f[2].equals("ALL") || Arrays.asList(f[2].split(", ")).contains(user.location))
                && (f[3].equals("false") || shares(user.speaking, me.learning))
                && (f[4].equals("false") || shares(user.learning, me.speaking));
    }

    /** Whether two language lists ("English,German (Beginner)") name a language in common. */
    private static boolean shares(String languages, String others) {
        List<String> names = new ArrayList<String>();
        // Everything from the first space on is cut off, so "German (Beginner)" counts as
        // "German".
        for (String language : others.split(",")) names.add(language.replaceAll(" .*", ""));
        for (String language : languages.split(",")) {
            // Empty entries are skipped, so an empty list never shares a language with anything.
            if (!language.isEmpty() && names.contains(language.replaceAll(" .*", ""))) return true;
        }
        return false;
    }

    /** Stores an event from the body "senderId%receiverId%text", sent now and unread. */
    private static Store.Event add(Store.Event event, Backend.Call call) {
        // Splitting into three parts keeps any later '%' in the text: "5%7%a%b" stores the text
        // "a%b".
        String[] fields = call.fields(3);
        event.id = STORE.newId();
        event.sender = Long.parseLong(fields[0]);
        event.receiver = Long.parseLong(fields[1]);
        event.text = fields[2];
        event.date = Store.now();
        STORE.events.add(event);
        return event;
    }

    /** The events between two users, oldest first. */
    private static List<Store.Event> between(long a, long b) {
        List<Store.Event> events = new ArrayList<Store.Event>();
        for (Store.Event event : STORE.events) {
            // Both directions count, and the order is the order of STORE.events.
            if (event.sender == a && event.receiver == b || event.sender == b && event.receiver == a) events.add(event);
        }
        return events;
    }

    static Map<String, Object> user(Store.User user) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id_user", user.id);
        json.put("nickname", user.nickname);
        json.put("avatar", user.avatar);
        return json;
    }

    /** An event as the user `me` sees it: new and an open invitation only when it is addressed to him. */
    static Map<String, Object> event(Store.Event event, long me) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id_event", event.id);
        json.put("id_user1", event.sender);
        json.put("date", event.date);
        json.put("type", event.type);
        json.put("text", event.text);
        // The unread and invitation flags are true only for the receiver; the sender sees both as
        // false.
        json.put("isNew", event.isNew && event.receiver == me);
        json.put("isInvite", event.isInvite && event.receiver == me);
        json.put("isMessage", event.isMessage);
        json.put("blobKey", event.blobKey);
        json.put("blobText", event.blobText);
        return json;
    }

    static Backend.Reply json(Object value) {
        // Gson writes the maps in insertion order, because user and event build them as
        // LinkedHashMaps.
        return Backend.Reply.text(new Gson().toJson(value)).header("Content-Type", "application/json; charset=utf-8");
    }
}
