/*
 * Part of the backend replacement (see Backend.java): the English - Russian dictionary download, word translation and
 * web dictionary links, all from the small made-up word list stubs/data/dictionary.txt ("word - translation" per line).
 */
package com.talmevan.musicenglish.backend;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class WordsApi {
    private static final String LANGUAGE1 = "English";
    private static final String LANGUAGE2 = "Russian";

    private WordsApi() {
    }

    static void register() {
        Backend.register("upload?dict", call -> {
            if (!call.param("dict").equals(LANGUAGE1 + LANGUAGE2)) return null;
            byte[] zip = dictionary(call.param("dict"));
            return new Backend.Reply(zip).header("size", Integer.toString(zip.length));
        });
        Backend.register("translate_word", call -> Backend.Reply.text(translate(call.param("word"), call.param("lang1"), call.param("lang2"))));
        Backend.register("web_translation", call -> Backend.Reply.text("https://en.wiktionary.org/wiki/"
                + URLEncoder.encode(call.param("word").replace(' ', '_'), UTF_8) + "#" + call.param("language1")));
    }

    private static List<String> entries() throws IOException {
        List<String> entries = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get("stubs/data/dictionary.txt"), UTF_8)) {
            if (!line.startsWith("#") && line.contains(" - ")) entries.add(line);
        }
        return entries;
    }

    /** The translations of the word in the list, either way between the pair, joined by ", "; empty when unknown. */
    private static String translate(String word, String language1, String language2) throws IOException {
        List<String> found = new ArrayList<String>();
        for (String entry : entries()) {
            String[] sides = entry.split(" - ", 2);
            if (language1.equals(LANGUAGE1) && language2.equals(LANGUAGE2) && sides[0].equalsIgnoreCase(word)) found.add(sides[1]);
            if (language1.equals(LANGUAGE2) && language2.equals(LANGUAGE1) && sides[1].equalsIgnoreCase(word)) found.add(sides[0]);
        }
        return String.join(", ", found);
    }

    /**
     * The zip the app unpacks into its dictionary folder (abc.md 2.4): the entries sorted case-insensitively, one
     * block of byte offsets per lower-cased 4-character prefix in the index file (with an end line), and an indexation
     * file that sends every word to that one index file.
     */
    private static byte[] dictionary(String name) throws IOException {
        List<String> lines = entries();
        lines.sort(String.CASE_INSENSITIVE_ORDER);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        StringBuilder index = new StringBuilder();
        String block = null;
        for (String line : lines) {
            String key = line.toLowerCase().substring(0, 4);
            if (!key.equals(block)) index.append(key).append('_').append(text.size()).append('\n');
            block = key;
            text.write((line + "\n").getBytes(UTF_8));
        }
        index.append("~~~~_").append(text.size()).append('\n');
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            put(out, name, text.toByteArray());
            put(out, name + ".indexation", ("~~~~_" + name + ".idx\n").getBytes(UTF_8));
            put(out, name + ".idx", index.toString().getBytes(UTF_8));
        }
        return zip.toByteArray();
    }

    private static void put(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }
}
