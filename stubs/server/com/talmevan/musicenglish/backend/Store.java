/* Part of the backend replacement (see Backend.java): the state it keeps in memory. */
package com.talmevan.musicenglish.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class Store {
    /** A user of Joint, found or created by e-mail (check_user); the profile fields are those of the app's AdvancedUser. */
    public static final class User {
        public long id;
        public String email;
        public String nickname = "";
        public String avatar;
        public byte gender = -1;
        public byte age;
        public String location = "";
        public String music;
        public String message;
        public String speaking = "";
        public String learning = "";
        public final List<Song> songs = new ArrayList<Song>();
    }

    /** An entry of a user's song list (add_song_list), as the app's jsonhelpers.Song. */
    public static final class Song {
        public String artistTitle;
        public String language1;
        public String language2;
        public boolean joint;
    }

    /**
     * Something one user sent another, as the app's jsonhelpers.Event: a buddy-chat message (send type 0, 1 with a file,
     * an invitation), or an offer (2) and the messages of its chat (3, 4, with the offer's id in `offer`).
     */
    public static final class Event {
        public long id;
        public byte type;
        public long sender;
        public long receiver;
        public long date;
        public String text;
        public boolean isNew = true;
        public boolean isInvite;
        public boolean isMessage = true;
        public String blobKey;
        public String blobText;
        public long offer;
        /** For an offer-chat message: its arrival has been shown on the receiver's offer row (load_events type 0). */
        public boolean listed;
    }

    /**
     * The song of an offer: its title "Artist - Title" and original lines (synchronize_entire_song), and each side's
     * translation list, one entry per line (refresh_translations).
     */
    public static final class OfferSong {
        public String title;
        public List<String> lines = new ArrayList<String>();
        public List<String> host = new ArrayList<String>();
        public List<String> guest = new ArrayList<String>();
    }

    /** Two users who are buddies (friend) or between whom an invitation waits (user1 invited user2). */
    public static final class Relation {
        public long user1;
        public long user2;
        public boolean friend;
    }

    public final Map<Long, User> users = new LinkedHashMap<Long, User>();
    /** Uploaded bytes (attachments, avatars) under URL-safe keys. */
    public final Map<String, byte[]> blobs = new LinkedHashMap<String, byte[]>();
    public final List<Event> events = new ArrayList<Event>();
    public final List<Relation> relations = new ArrayList<Relation>();
    /** Lyrics the server holds, by "artist@!@!@title", lines joined with "\n" (songs data file; synchronize_entire_song adds offered songs). */
    public final Map<String, String> lyrics = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Offer id to the offered song. */
    public final Map<Long, OfferSong> offerSongs = new LinkedHashMap<Long, OfferSong>();
    private long nextId = 1;

    public synchronized long newId() {
        return nextId++;
    }

    public synchronized User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equals(email)) return user;
        }
        User user = new User();
        user.id = newId();
        user.email = email;
        user.nickname = email.replaceAll("@.*", "").replaceAll("[^a-zA-Z0-9 ]", "");
        users.put(user.id, user);
        return user;
    }

    public synchronized Relation relation(long a, long b) {
        for (Relation relation : relations) {
            if (relation.user1 == a && relation.user2 == b || relation.user1 == b && relation.user2 == a) return relation;
        }
        return null;
    }

    /** Now, in the app's date form: yyMMddHHmmss, UTC. */
    public static long now() {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return Long.parseLong(format.format(new Date()));
    }

}
