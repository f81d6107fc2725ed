/* Part of the backend replacement (see Backend.java): offers and their chats, attachments, the joint translation exchange, e-mail lookup. */
package com.talmevan.musicenglish.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class OffersApi {
    private static final Store STORE = Backend.STORE;

    private OffersApi() {
    }

    static void register() {
        JointApi.on("upload", OffersApi::upload);
        JointApi.on("upload?blob", call -> {
            byte[] file = STORE.blobs.get(call.param("blob"));
            return file == null ? null : new Backend.Reply(file).header("size", Integer.toString(file.length));
        });
        JointApi.on("synchronize_entire_song", call -> {
            JsonObject body = JsonParser.parseString(call.text()).getAsJsonObject();
            long id = Long.parseLong(body.get("string").getAsString());
            Store.OfferSong song = song(id);
            song.title = offer(id).text;
            song.lines = strings(body);
            String[] artistTitle = song.title.split(" - ", 2);
            STORE.lyrics.put(artistTitle[0] + SongsApi.SEPARATOR + artistTitle[1], String.join("\n", song.lines));
            return Backend.Reply.text("");
        });
        JointApi.on("download_lyrics", call -> Backend.Reply.plain(String.join("\n", song(Long.parseLong(call.param("idoffer"))).lines)));
        JointApi.on("refresh_translations", OffersApi::refreshTranslations);
        JointApi.on("get_email", call -> Backend.Reply.plain(STORE.users.get(Long.parseLong(call.param("id"))).email));
    }

    /** send_event type 2 made `offer` from "myId%hisId%title%greeting": it keeps the title, and the greeting opens its chat. */
    static Backend.Reply offer(Store.Event offer) {
        String[] text = offer.text.split("%", 2);
        offer.text = text[0];
        offer.isMessage = false;
        say(offer, offer.sender, text[1]);
        return Backend.Reply.text(Long.toString(offer.id));
    }

    /**
     * The offers between the pair for `me`, oldest first, each with the digit of what waits for him in its chat
     * (2 a file, 1 a message, 0 nothing); with `fresh` only those he has not been shown yet: new to him, or with news.
     */
    static List<Map<String, Object>> offers(long me, long him, boolean fresh) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Store.Event offer : STORE.events) {
            if (offer.type != 2 || !(offer.sender == me && offer.receiver == him || offer.sender == him && offer.receiver == me)) continue;
            int digit = 0;
            boolean news = offer.isNew && offer.receiver == me;
            for (Store.Event message : STORE.events) {
                if (message.offer != offer.id || message.receiver != me || !message.isNew) continue;
                digit = Math.max(digit, message.type == 4 ? 2 : 1);
                news |= !message.listed;
                message.listed = true;
            }
            if (fresh && !news) continue;
            Map<String, Object> row = JointApi.event(offer, me);
            row.put("type", digit);
            rows.add(row);
        }
        return rows;
    }

    /**
     * The chat of offer `idoffer` for `me`: with status=0 the messages he has not read, oldest first; else a page of
     * at most amount+1, newest first, the last ones (type 3) or those before `date` (type 9).
     */
    static Backend.Reply chat(Backend.Call call, long me) {
        List<Store.Event> chat = new ArrayList<Store.Event>();
        for (Store.Event event : STORE.events) {
            if (event.offer == Long.parseLong(call.param("idoffer"))) chat.add(event);
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if ("0".equals(call.param("status"))) {
            for (Store.Event event : chat) {
                if (event.receiver == me && event.isNew) list.add(JointApi.event(event, me));
            }
        } else {
            Collections.reverse(chat);
            String before = call.param("date");
            for (Store.Event event : chat) {
                if ((before == null || event.date < Long.parseLong(before))
                        && list.size() <= Integer.parseInt(call.param("amount"))) list.add(JointApi.event(event, me));
            }
        }
        return list.isEmpty() ? Backend.Reply.text("no_messages") : JointApi.json(list);
    }

    /** Step 1 (body "givemeurl") gives the URL to post the file to; step 2 (that multipart POST) stores its one part. */
    private static Backend.Reply upload(Backend.Call call) {
        if (call.text().equals("givemeurl")) return Backend.Reply.text("http://" + call.host + "/upload?id=" + call.param("id") + "\n");
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        String boundary = body.substring(0, body.indexOf("\r\n"));
        int start = body.indexOf("\r\n\r\n") + 4;
        String key = "f" + STORE.newId();
        STORE.blobs.put(key, Arrays.copyOfRange(call.body, start, body.indexOf("\r\n" + boundary, start)));
        return Backend.Reply.text(key + "\n");
    }

    /**
     * Keeps one side's list (host or guest) of the offer named in `string`, "<id>" or "/<message>/<id>", where the
     * message goes into the offer's chat from that side; unless onlysave, answers the other side's list without the
     * entries of blank original lines, since the player has no rows for those.
     */
    private static Backend.Reply refreshTranslations(Backend.Call call) {
        JsonObject body = JsonParser.parseString(call.text()).getAsJsonObject();
        String string = body.get("string").getAsString();
        Store.Event offer = offer(Long.parseLong(string.substring(string.lastIndexOf('/') + 1)));
        Store.OfferSong song = song(offer.id);
        boolean host = Boolean.parseBoolean(call.param("host"));
        if (host) song.host = strings(body);
        else song.guest = strings(body);
        if (string.startsWith("/")) say(offer, host ? offer.sender : offer.receiver, string.substring(1, string.lastIndexOf('/')));
        if (Boolean.parseBoolean(call.param("onlysave"))) return Backend.Reply.text("");
        List<String> answer = new ArrayList<String>();
        List<String> other = host ? song.guest : song.host;
        for (int i = 0; i < other.size(); i++) {
            if (i >= song.lines.size() || !song.lines.get(i).trim().isEmpty()) answer.add(other.get(i));
        }
        return JointApi.json(answer);
    }

    /** Adds a message from `sender` to the other side of the offer into its chat, sent now and unread. */
    private static void say(Store.Event offer, long sender, String text) {
        Store.Event message = new Store.Event();
        message.id = STORE.newId();
        message.type = 3;
        message.offer = offer.id;
        message.sender = sender;
        message.receiver = sender == offer.sender ? offer.receiver : offer.sender;
        message.text = text;
        message.date = Store.now();
        STORE.events.add(message);
    }

    private static Store.Event offer(long id) {
        for (Store.Event event : STORE.events) {
            if (event.id == id && event.type == 2) return event;
        }
        return null;
    }

    private static Store.OfferSong song(long offer) {
        return STORE.offerSongs.computeIfAbsent(offer, id -> new Store.OfferSong());
    }

    private static List<String> strings(JsonObject body) {
        List<String> list = new ArrayList<String>();
        for (JsonElement line : body.getAsJsonArray("list")) list.add(line.getAsString());
        return list;
    }
}
