/*
 * Part of the backend replacement (see Backend.java): lyrics search and lyrics translation.
 * lyrics_autosearch looks in Store.lyrics (made-up songs from stubs/data/lyrics.txt, and songs uploaded with offers).
 * translate_lyrics is a plain stand-in, not a machine translator: word by word from the table in stubs/data/words.txt.
 */
package com.talmevan.musicenglish.backend;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SongsApi {
    static final String SEPARATOR = "@!@!@";
    /** "lang1>lang2" -> word -> translation ("" drops the word). */
    private static final Map<String, Map<String, String>> WORDS = new HashMap<String, Map<String, String>>();
    /** Translations made for lyrics found by autosearch, by "artist@!@!@title%lang1%lang2" (reused when cash=true). */
    private static final Map<String, String> TRANSLATIONS = new HashMap<String, String>();

    private SongsApi() {
    }

    static void register() throws Exception {
        for (Map.Entry<String, List<String>> song : sections("stubs/data/lyrics.txt").entrySet()) {
            Backend.STORE.lyrics.put(song.getKey(), String.join("\n", song.getValue()));
        }
        for (Map.Entry<String, List<String>> pair : sections("stubs/data/words.txt").entrySet()) {
            Map<String, String> table = new HashMap<String, String>();
            for (String line : pair.getValue()) {
                String[] parts = line.split(" ", 2);
                table.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
            WORDS.put(pair.getKey(), table);
        }
        Backend.register("lyrics_autosearch", SongsApi::autosearch);
        Backend.register("translate_lyrics", SongsApi::translate);
    }

    /** Lyrics of an exact artist/title match, else of the one song with that title, else "*" + the candidates, else "". */
    private static Backend.Reply autosearch(Backend.Call call) {
        String artist = call.param("artist").trim(), title = call.param("title").trim();
        List<String> found = new ArrayList<String>();
        synchronized (Backend.STORE.lyrics) {
            for (String key : Backend.STORE.lyrics.keySet()) {
                String[] song = key.split(SEPARATOR);
                if (song[0].equalsIgnoreCase(artist) && song[1].equalsIgnoreCase(title)) {
                    found.clear();
                    found.add(key);
                    break;
                }
                if (song[1].equalsIgnoreCase(title)) found.add(key);
            }
        }
        if (found.isEmpty()) return Backend.Reply.plain("");
        if (found.size() > 1) return Backend.Reply.plain("*" + new Gson().toJson(found));
        String[] song = found.get(0).split(SEPARATOR);
        return Backend.Reply.plain(Backend.STORE.lyrics.get(found.get(0))).header("artist", song[0]).header("title", song[1]);
    }

    /** One line out per line in (blank stays blank); the body comes as UTF-8 text. */
    private static Backend.Reply translate(Backend.Call call) {
        String key = call.param("artist") + SEPARATOR + call.param("title") + "%" + call.param("lang1") + "%" + call.param("lang2");
        boolean cash = Boolean.parseBoolean(call.param("cash"));
        synchronized (TRANSLATIONS) {
            if (cash && TRANSLATIONS.containsKey(key)) return Backend.Reply.plain(TRANSLATIONS.get(key));
        }
        Map<String, String> table = WORDS.getOrDefault(call.param("lang1") + ">" + call.param("lang2"), new HashMap<String, String>());
        List<String> out = new ArrayList<String>();
        for (String line : call.text().split("\n", -1)) {
            List<String> words = new ArrayList<String>();
            for (String word : line.trim().split("\\s+")) {
                String translated = table.getOrDefault(word.toLowerCase(), word);
                if (!translated.isEmpty()) words.add(translated);
            }
            out.add(String.join(" ", words));
        }
        String translation = String.join("\n", out);
        if (cash) {
            synchronized (TRANSLATIONS) {
                TRANSLATIONS.put(key, translation);
            }
        }
        return Backend.Reply.plain(translation);
    }

    /** A data file's sections: "== name" lines, each followed by its lines ("#" lines are comments). */
    private static Map<String, List<String>> sections(String path) throws Exception {
        Map<String, List<String>> sections = new LinkedHashMap<String, List<String>>();
        List<String> current = null;
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (line.startsWith("#")) continue;
            if (line.startsWith("== ")) sections.put(line.substring(3), current = new ArrayList<String>());
            else current.add(line);
        }
        return sections;
    }
}
