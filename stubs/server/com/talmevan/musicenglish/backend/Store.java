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

    public final Map<Long, User> users = new LinkedHashMap<Long, User>();
    /** Uploaded bytes (attachments, avatars) under URL-safe keys. */
    public final Map<String, byte[]> blobs = new LinkedHashMap<String, byte[]>();
    /** Lyrics the server holds, by "artist@!@!@title", lines joined with "\n" (songs data file; synchronize_entire_song adds offered songs). */
    public final Map<String, String> lyrics = Collections.synchronizedMap(new LinkedHashMap<String, String>());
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
        users.put(user.id, user);
        return user;
    }

    /** Now, in the app's date form: yyMMddHHmmss, UTC. */
    public static long now() {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return Long.parseLong(format.format(new Date()));
    }

}
