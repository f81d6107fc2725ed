/*
 * Drives the song form end to end. Each test opens the add or edit form from the player's menu and
 * fills it through the file picker, lyrics sources, folder chooser and language spinners. After
 * saving, it checks the player title, the files on disk, and the song and line rows in the
 * database. The helpers chain screens in the order the app opens them, so each expects the
 * previous screen to have just started the next one.
 */
package com.talmevan.musicenglish.activities;

import static android.content.Context.CLIPBOARD_SERVICE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.talmevan.musicenglish.AppTestSupport;
import com.talmevan.musicenglish.helpers.GetSome;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Adding and editing a song, and the lyrics sources. */
public class AddSongTest extends SongsTestBase {
    /**
     * This is the Download folder on the SD card, where the tests put the mp3 and text files that
     * the picker shows.
     */
    private static String downloads() {
        return GetSome.getSDCard() + "/Download";
    }

    /** From the start screen to the player (on song `step` of the root folder), then one of its menu items. */
    private AddSongActivity fromPlayer(StartActivity start, int step, int menuItem) throws Exception {
        click(start, R.id.btn_single);
        SingleActivity player = next(start);
        // Each next press starts a new player activity, so player is replaced by the one just
        // started before the next press or the menu click.
        for (int i = 0; i < step; i++) {
            click(player, R.id.btn_next);
            player = next(player);
        }
        shadowOf(player).clickMenuItem(menuItem);
        return next(player);
    }

    private void pickFile(Activity parent, String name) throws Exception {
        FilepickerActivity picker = next(parent);
        // The picker opens in Download only if its path label already ends there; otherwise it
        // steps into Download first, so a second pick in one test works either way.
        if (!text(picker, R.id.path_label).endsWith("/Download")) tap(picker, R.id.list_files, "Download");
        tap(picker, R.id.list_files, name);
        back(parent, picker);
    }

    /**
     * Set by lyricsFrom and needed by saveLyrics to route the result back, so saveLyrics must
     * follow a lyricsFrom in the same test.
     */
    private AddLyricsActivity sources;

    /** Opens the lyrics sources and takes `source` (a label); returns the lyrics editor it opened. */
    private HandwriteActivity lyricsFrom(AddSongActivity add, int source) throws Exception {
        click(add, R.id.btn_lyrics);
        sources = next(add);
        // The option is found by its label text, so source must be a string id shown in the
        // sources list.
        tap(sources, R.id.list_add, add.getString(source));
        return next(sources);
    }

    /** Saves the editor's lyrics back through the sources screen to the song form. */
    private void saveLyrics(AddSongActivity add, HandwriteActivity editor) {
        click(editor, R.id.btn_save);
        // The editor returns to the sources screen first and then to the form, the reverse of the
        // order they were opened in.
        back(sources, editor);
        back(add, sources);
    }

    private static void append(HandwriteActivity editor, int at, String text) {
        EditText lyrics = (EditText) editor.findViewById(R.id.et_handwrite);
        // The cursor is placed at the insertion point before inserting, as when typing there.
        lyrics.setSelection(at);
        lyrics.getText().insert(at, text);
    }

    private ChoosePlaylistActivity newFolder(Activity parent, String name) throws Exception {
        click(parent, R.id.btn_playlist);
        ChoosePlaylistActivity folders = next(parent);
        click(folders, R.id.btn_add_folder);
        CreateFolderActivity create = next(folders);
        type(create, R.id.et_folder, name);
        click(create, R.id.btn_ok);
        back(folders, create);
        // After the folder is created it is tapped in the list, leaving the chooser inside it for
        // the caller to select it or go up.
        tap(folders, R.id.list_playlist, name);
        return folders;
    }

    private static void language2(Activity form, String language) {
        Spinner spinner = (Spinner) form.findViewById(R.id.sp_language2);
        // The spinner is set by the language name's position in its adapter; getPosition returns
        // -1 for a name not in the list.
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(language));
    }

    private SingleActivity saved(AddSongActivity add) throws Exception {
        // Saving finishes in the background, so the form is polled until it has started the
        // player.
        AppTestSupport.waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        return next(add);
    }

    @Test
    public void addsAnMp3WithFoundLyricsToANewFolderTranslated() throws Exception {
        StartActivity start = start();
        mp3(downloads() + "/track02.mp3", "Tom Alder", "Blue Kettle Morning");
        mp3(downloads() + "/someone - paper lanterns.mp3", null, null);
        AddSongActivity add = fromPlayer(start, 0, R.id.add_song);
        // Song details stay dimmed at alpha 0.3 until a song file is picked.
        assertEquals(0.3f, add.findViewById(R.id.rl_artist).getAlpha(), 0);

        click(add, R.id.btn_song_file);
        FilepickerActivity picker = next(add);
        tap(picker, R.id.list_files, "Download");
        ListView files = (ListView) picker.findViewById(R.id.list_files);
        // The play button shows the file's tag artist and title. The untagged file below shows
        // only the " - " separator.
        assertTrue(row(files, find(files, "track02.mp3")).findViewById(R.id.btn_play).performClick());
        assertEquals("Tom Alder - Blue Kettle Morning", text(picker, R.id.tv_artist_title));
        assertTrue(row(files, find(files, "someone - paper lanterns.mp3")).findViewById(R.id.btn_play).performClick());
        assertEquals(" - ", text(picker, R.id.tv_artist_title));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.seekbar).getVisibility());
        tap(picker, R.id.list_files, "track02.mp3");
        back(add, picker);
        assertEquals("Tom Alder", text(add, R.id.et_artist));
        assertEquals("Blue Kettle Morning", text(add, R.id.et_song));
        assertEquals(1f, add.findViewById(R.id.rl_artist).getAlpha(), 0);
        click(add, R.id.btn_song_file);
        pickFile(add, "someone - paper lanterns.mp3");
        // Picking the untagged file overrides the first file's tags: its name "someone - paper
        // lanterns" is split at " - " into a capitalised artist and title.
        assertEquals("Someone", text(add, R.id.et_artist));
        assertEquals("Paper Lanterns", text(add, R.id.et_song));

        HandwriteActivity editor = lyricsFrom(add, R.string.auto_search);
        // Auto search runs off the main thread and ends by opening a chooser with the two matches,
        // so the editor is polled for it.
        AppTestSupport.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        ChooseSongActivity choose = next(editor);
        assertEquals(2, ((ListView) choose.findViewById(R.id.lv_songs)).getAdapter().getCount());
        tap(choose, R.id.lv_songs, "Mira Vale - Paper Lanterns");
        // Choosing a match closes the chooser at once. The lyrics reach the editor later, hence
        // the wait.
        assertTrue(choose.isFinishing());
        AppTestSupport.waitFor(() -> !text(editor, R.id.et_handwrite).isEmpty());
        assertTrue(text(editor, R.id.et_handwrite).startsWith("We light the paper lanterns\n"));
        saveLyrics(add, editor);

        ChoosePlaylistActivity folders = newFolder(add, "Evening");
        // Going up and tapping Evening again checks that the new folder is listed before it is
        // selected.
        click(folders, R.id.btn_up);
        tap(folders, R.id.list_playlist, "Evening");
        click(folders, R.id.btn_select);
        back(add, folders);
        assertEquals("/MusicEnglish/Evening", text(add, R.id.btn_playlist));
        language2(add, "Russian");
        ((CheckBox) add.findViewById(R.id.cb_google_translate)).setChecked(true);
        click(add, R.id.btn_save);
        SingleActivity player = saved(add);

        // The player shows the title in upper case. The file is moved into the chosen folder and
        // named "Artist - Title.mp3".
        assertEquals("SOMEONE - PAPER LANTERNS", text(player, R.id.tv_title));
        assertTrue(new File(root() + "/Evening/Someone - Paper Lanterns.mp3").isFile());
        Cursor song = db.getSongById(player.songId);
        // Column 6 holds the two song languages joined by "%".
        assertEquals("English%Russian", song.getString(6));
        // Each line row is text, translation, start and end. New lyrics start with zero timings.
        assertArrayEquals(new String[] {"We light the paper lanterns", "мы свет бумажные фонари", "0", "0"}, line(player.songId, 0));
        // The empty lyrics line is stored as its own row with empty text and translation, one of
        // the five rows.
        assertArrayEquals(new String[] {"", "", "0", "0"}, line(player.songId, 2));
        assertEquals(5, db.getLinesTextBySong(player.songId).getCount());
    }

    @Test
    public void editKeepsTimingsOfKeptLinesMovesTheFileAndTranslatesAgain() throws Exception {
        StartActivity start = start();
        // Each line is given as text||end time in ms, with an empty line between the second and
        // third.
        long id = song(root(), "Tom Alder", "Blue Kettle Morning", "The kettle sings a blue song||2000",
                "The morning window is open||4000", "", "I drink my tea and wait for you||8000");
        AddSongActivity edit = fromPlayer(start, 1, R.id.edit_song);
        assertEquals("Tom Alder", text(edit, R.id.et_artist));
        HandwriteActivity editor = lyricsFrom(edit, R.string.manual_edit);
        // A new line after the first splits the first line's 0–2000 span: the old line gets 0–1000
        // and the new one 1000–2000, as asserted below.
        append(editor, "The kettle sings a blue song".length(), "\nThe kettle is new");
        // This newline lands just before "The morning window is open", adding an empty line. The
        // kept lines move to indices 3 and 5 with their timings unchanged.
        append(editor, "The kettle sings a blue song\nThe kettle is new\n".length(), "\n");
        saveLyrics(edit, editor);
        assertFalse(edit.findViewById(R.id.btn_karaoke).isEnabled());

        ChoosePlaylistActivity folders = newFolder(edit, "Tea");
        click(folders, R.id.btn_select);
        back(edit, folders);
        type(edit, R.id.et_song, "Blue Kettle Evening");
        language2(edit, "German");
        // When a stored song is saved with translation on, the app asks for confirmation first;
        // see saveTranslatedOver.
        saveTranslatedOver(edit);

        String path = root() + "/Tea/Tom Alder - Blue Kettle Evening.mp3";
        assertTrue(new File(path).isFile());
        // The renamed file moves into Tea, and nothing is left under the old name.
        assertFalse(new File(root() + "/Tom Alder - Blue Kettle Morning.mp3").exists());
        Cursor song = db.getSongById(id);
        // Columns 1, 2 and 6 hold the file path, the title and the languages.
        assertEquals(path + "|Blue Kettle Evening|English%German", song.getString(1) + "|" + song.getString(2) + "|" + song.getString(6));
        assertArrayEquals(new String[] {"0", "1000"}, times(id, 0));
        assertArrayEquals(new String[] {"1000", "2000"}, times(id, 1));
        assertArrayEquals(new String[] {"The morning window is open", "The Morgen Fenster ist offen", "2000", "4000"}, line(id, 3));
        assertArrayEquals(new String[] {"I drink my tea and wait for you", "ich trinke meinen Tee und warte auf dich", "4000", "8000"}, line(id, 5));
    }

    /** Saves an edited song with a machine translation, confirming that it replaces the stored one. */
    private void saveTranslatedOver(AddSongActivity edit) throws Exception {
        ((CheckBox) edit.findViewById(R.id.cb_google_translate)).setChecked(true);
        click(edit, R.id.btn_save);
        // Saving first opens a confirmation screen. Confirming returns to the form, which then
        // saves in the background.
        DeleteActivity overwrite = next(edit);
        click(overwrite, R.id.btn_ok);
        back(edit, overwrite);
        saved(edit);
    }

    private String[] times(long id, int number) {
        String[] line = line(id, number);
        // Only the start and end columns of a line row.
        return new String[] {line[2], line[3]};
    }

    @Test
    public void takesLyricsFromCopiedWebTextAFileAndTyping() throws Exception {
        StartActivity start = start();
        mp3(downloads() + "/Nobody_Nothing Here.mp3", null, null);
        Files.write(Paths.get(downloads(), "words.txt"), "Line from a file\nSecond file line".getBytes());
        AddSongActivity add = fromPlayer(start, 0, R.id.add_song);
        click(add, R.id.btn_song_file);
        pickFile(add, "Nobody_Nothing Here.mp3");
        // An underscore in the file name also separates the artist from the title.
        assertEquals("Nobody", text(add, R.id.et_artist));

        HandwriteActivity editor = lyricsFrom(add, R.string.google_search);
        WebActivity web = next(editor);
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(CLIPBOARD_SERVICE);
        // A copied link is not taken as lyrics: the web screen stays open.
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("http://example.org/lyrics")));
        idle();
        assertFalse(web.isFinishing());
        // Copied plain text closes the web screen. The editor then breaks the joined "webAnd"
        // before the capital letter, giving two lines.
        clipboard.setPrimaryClip(ClipData.newPlainText("lyrics", "Copied from the webAnd one more line"));
        idle();
        back(editor, web);
        destroy(web);
        // This copy happens after the web screen is destroyed and must not change its result,
        // which keeps the first copied text.
        clipboard.setPrimaryClip(ClipData.newPlainText("lyrics", "Copied later"));
        idle();
        assertEquals("Copied from the webAnd one more line", shadowOf(web).getResultIntent().getStringExtra("copied_text"));
        assertEquals("Copied from the web\nAnd one more line", text(editor, R.id.et_handwrite));
        saveLyrics(add, editor);

        editor = lyricsFrom(add, R.string.from_file);
        pickFile(editor, "words.txt");
        assertEquals("Line from a file\nSecond file line", text(editor, R.id.et_handwrite));
        saveLyrics(add, editor);

        HandwriteActivity search = lyricsFrom(add, R.string.auto_search);
        // No lyrics are found for this song, so the search editor closes itself and the sources
        // screen shows a not-found question.
        AppTestSupport.waitFor(search::isFinishing);
        back(sources, search);
        DeleteActivity notFound = next(sources);
        assertEquals(add.getString(R.string.lyrics_hasnt_been_found), text(notFound, R.id.tv_question));
        click(notFound, R.id.btn_ok);
        back(sources, notFound);
        ListView options = (ListView) sources.findViewById(R.id.list_add);
        // After the failed search the sources list holds three options, with manual edit first.
        assertEquals(3, options.getAdapter().getCount());
        assertEquals(add.getString(R.string.manual_edit), ((UniversalListItem) options.getAdapter().getItem(0)).getPrimary());
        tap(sources, R.id.list_add, add.getString(R.string.manual_edit));
        editor = next(sources);
        // The typed line is appended after the lyrics already in the editor, which came from the
        // file.
        append(editor, text(editor, R.id.et_handwrite).length(), "\nTyped by hand");
        saveLyrics(add, editor);

        click(add, R.id.btn_save);
        SingleActivity player = saved(add);
        assertEquals("NOBODY - NOTHING HERE", text(player, R.id.tv_title));
        // The file's lyrics replaced the web ones, and the typed line follows them as the third
        // and last row.
        assertEquals("Typed by hand", line(player.songId, 2)[0]);
        assertEquals(3, db.getLinesTextBySong(player.songId).getCount());
    }

    @Test
    public void typingAfterACancelledSourceKeepsTheSpaces() throws Exception {
        StartActivity start = start();
        mp3(downloads() + "/Gulls.mp3", "Kim Lee", "Gulls");
        AddSongActivity add = fromPlayer(start, 0, R.id.add_song);
        click(add, R.id.btn_song_file);
        pickFile(add, "Gulls.mp3");
        HandwriteActivity editor = lyricsFrom(add, R.string.from_file);
        FilepickerActivity picker = next(editor);
        // Backing out of the picker cancels the from-file source, so the editor is saved
        // unchanged.
        picker.onBackPressed();
        back(editor, picker);
        saveLyrics(add, editor);
        editor = lyricsFrom(add, R.string.manual_edit);
        append(editor, 0, "Gulls  call");
        append(editor, 11, "\n");
        // The double space and the trailing newline typed after the cancelled source are both kept
        // in the editor.
        assertEquals("Gulls  call\n", text(editor, R.id.et_handwrite));
        saveLyrics(add, editor);
        click(add, R.id.btn_save);
        // The stored line keeps the double space, and the trailing newline adds no text to it.
        assertEquals("Gulls  call", line(saved(add).songId, 0)[0]);
    }

    @Test
    public void editSaysWhenTheFileCannotMoveRenamesToAFreeNameAndTranslatesCyrillic() throws Exception {
        StartActivity start = start();
        song(root(), "Ann Bell", "Cold Tea", "Cold tea at noon");
        long id = song(root(), "Ann Bell", "Warm Tea", "Холодный чай", "чай");
        // Two next presses reach the Warm Tea song, whose id is checked below.
        AddSongActivity edit = fromPlayer(start, 2, R.id.edit_song);
        HandwriteActivity editor = lyricsFrom(edit, R.string.manual_edit);
        append(editor, "Холодный чай".length(), "\nхолодный");
        saveLyrics(edit, editor);
        type(edit, R.id.et_artist, "AC/DC");
        click(edit, R.id.btn_save);
        // A slash in the artist leaves the file unable to move, so saving shows only the toast and
        // opens no player.
        AppTestSupport.waitFor(() -> edit.getString(R.string.unable_to_move_files).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(edit).peekNextStartedActivity());

        type(edit, R.id.et_artist, "Ann Bell");
        type(edit, R.id.et_song, "Cold Tea");
        Spinner first = (Spinner) edit.findViewById(R.id.sp_language1);
        first.setSelection(((ArrayAdapter<String>) first.getAdapter()).getPosition("Russian"));
        language2(edit, "English");
        saveTranslatedOver(edit);
        // Cold Tea's file already exists, so the edited song gets the free name with "(1)" before
        // the extension, and the other file stays.
        assertEquals(root() + "/Ann Bell - Cold Tea(1).mp3", db.getSongById(id).getString(1));
        assertTrue(new File(root() + "/Ann Bell - Cold Tea.mp3").isFile());
        assertEquals("cold tea", line(id, 0)[1]);
        assertEquals("холодный|чай", line(id, 1)[0] + "|" + line(id, 2)[0]);
    }

    @Test
    public void lyricsOfAJointSongOnlyShowAMessage() throws Exception {
        StartActivity start = start();
        // Setting the song's offers makes it a joint song, whose lyrics the form will not open for
        // editing.
        db.updateSongOffers(song(root(), "Ann Bell", "Cold Tea", "Cold tea at noon"), ",7,");
        AddSongActivity edit = fromPlayer(start, 1, R.id.edit_song);
        click(edit, R.id.btn_lyrics);
        OkDialogActivity message = next(edit);
        // Instead of the sources screen, the form opens only a message, which closes on OK.
        assertEquals(edit.getString(R.string.you_cant_edit), text(message, R.id.tv_message));
        click(message, R.id.btn_ok);
        assertTrue(message.isFinishing());
    }
}
