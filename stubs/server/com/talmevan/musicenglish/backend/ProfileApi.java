/* Part of the backend replacement (see Backend.java): a user's profile, languages and avatar. */
package com.talmevan.musicenglish.backend;

import com.google.gson.Gson;

import java.util.Map;

final class ProfileApi {
    /** The app's NewAvatar: a PNG as Gson's array of signed bytes, and the user id as a string. */
    static final class NewAvatar {
        byte[] avatar;
        String id;
    }

    private ProfileApi() {
    }

    static void register() {
        Store store = Backend.STORE;
        JointApi.on("load_profile", call -> {
            Store.User user = store.users.get(Long.parseLong(call.text().trim()));
            if (user == null) return null;
            Map<String, Object> json = JointApi.user(user);
            json.put("gender", user.gender);
            json.put("age", user.age);
            json.put("location", user.location);
            json.put("music", user.music);
            json.put("message", user.message);
            json.put("speaking", user.speaking);
            json.put("learning", user.learning);
            json.put("songs", user.songs);
            return JointApi.json(json);
        });
        JointApi.on("save_profile", call -> {
            Store.User user = store.users.get(Long.parseLong(call.text().trim()));
            if (user == null) return null;
            user.nickname = call.param("nickname");
            String gender = call.param("gender");
            user.gender = (byte) (gender.equals("Male") ? 0 : gender.equals("Female") ? 1 : -1);
            user.age = call.param("age").isEmpty() ? 0 : Byte.parseByte(call.param("age"));
            user.location = call.param("country");
            user.music = call.param("preferences");
            user.message = call.param("free");
            return Backend.Reply.text("ok");
        });
        JointApi.on("save_languages", call -> {
            Store.User user = store.users.get(Long.parseLong(call.text().trim()));
            if (user == null) return null;
            user.speaking = call.param("speaking");
            user.learning = call.param("learning");
            return Backend.Reply.text("ok");
        });
        JointApi.on("upload_avatar", call -> {
            NewAvatar upload = new Gson().fromJson(call.text(), NewAvatar.class);
            Store.User user = store.users.get(Long.parseLong(upload.id));
            if (user == null) return null;
            String key = "avatar" + store.newId();
            store.blobs.put(key, upload.avatar);
            user.avatar = key;
            return Backend.Reply.text(key);
        });
    }
}
