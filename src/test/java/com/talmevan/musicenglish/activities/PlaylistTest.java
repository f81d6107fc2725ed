/*
 * Exercises the playlist browser reached from the player's menu. It covers folder listing, search,
 * the recycle bin with restore, delete for good and empty, moving songs and folders, creating and
 * renaming folders, and MP3 preview in the file picker. Rows are read from the static
 * PlaylistActivity.adapter_playlist. After each action that reloads the list, the tests wait with
 * loaded until the latest dialog has closed. Selection and context actions go through list.mMode,
 * and confirmations go through a DeleteActivity that leads back to the list. Moves are checked
 * both on disk and in the database path of the song.
 */
package com.talmevan.musicenglish.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;

import com.talmevan.musicenglish.AppTestSupport;
import com.talmevan.musicenglish.helpers.GetSome;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The playlist browser: folders, search, recycle bin, moving, renaming and creating folders. */
public class PlaylistTest extends SongsTestBase {
    /**
     * Row text of the demo song, which exists on every fresh start.
     */
    private static final String DEMO = "Rob Johnson - Ain't Doin' Nothin'";
    /**
     * Current playlist screen, replaced when a test comes back from another activity.
     */
    private PlaylistActivity list;

    /** From the start screen to the player, then its playlist menu item. */
    private void openPlaylist(StartActivity start) throws Exception {
        click(start, R.id.btn_single);
        SingleActivity player = next(start);
        // The playlist opens from the player's show_list menu item. Its first load is waited out
        // before any row is read.
        shadowOf(player).clickMenuItem(R.id.show_list);
        list = next(player);
        loaded();
    }

    private void loaded() throws Exception {
        // Waits until the latest dialog is no longer showing, so rows are read only after that
        // point.
        AppTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // The adapter is static, so the rows are those of whichever list filled it last.
        for (int i = 0; i < PlaylistActivity.adapter_playlist.getCount(); i++) {
            rows.add(PlaylistActivity.adapter_playlist.getItem(i).getPrimary());
        }
        return rows;
    }

    private void open(String row) throws Exception {
        tap(list, R.id.list_playlist, row);
        loaded();
    }

    private void search(String query) {
        ((SearchView) list.mMenu.findItem(R.id.search).getActionView()).setQuery(query, false);
        idle();
    }

    /** Long-press selection of rows, then one of the context actions. */
    private void act(int action, String... rows) {
        ListView lv = (ListView) list.findViewById(R.id.list_playlist);
        // Every named row is checked before any action runs, so a single action applies to all of
        // them together.
        for (String row : rows) lv.setItemChecked(find(lv, row), true);
        idle();
        // The action item must report that it was handled.
        assertTrue(list.mMode.getMenu().performIdentifierAction(action, 0));
        idle();
    }

    private void confirm() throws Exception {
        DeleteActivity dialog = next(list);
        click(dialog, R.id.btn_ok);
        back(list, dialog);
        loaded();
    }

    /** In the folder chooser that a move opened: from the top into `folder`, then select it. */
    private void choose(ChoosePlaylistActivity folders, String folder) throws Exception {
        // btn_top comes first, so the folder name is looked up at the root whatever folder the
        // chooser was showing.
        click(folders, R.id.btn_top);
        tap(folders, R.id.list_playlist, folder);
        click(folders, R.id.btn_select);
        back(list, folders);
        loaded();
    }

    private void rename(String folder, String name) throws Exception {
        act(R.id.rename, folder);
        CreateFolderActivity rename = next(list);
        // The rename screen opens prefilled with the current folder name.
        assertEquals(folder, text(rename, R.id.et_folder));
        type(rename, R.id.et_folder, name);
        click(rename, R.id.btn_ok);
        back(list, rename);
        loaded();
    }

    private void emptyBin(String row) throws Exception {
        ListView lv = (ListView) list.findViewById(R.id.list_playlist);
        // The bin row's own button empties the bin, after confirmation.
        assertTrue(row(lv, find(lv, row)).findViewById(R.id.btn_playlist).performClick());
        confirm();
    }

    /** Resources (database cursors) opened on a path through `method` ("Class.method") and never closed. */
    private static int leaks(String method) {
        int count = 0;
        // Each CloseGuard error carries the stack of where a resource was opened. It counts once
        // if any frame's Class.method ends with the given text, so
        // "DBAdapter.getFirstNotRecycledSong" matches a frame of
        // pkg.DBAdapter.getFirstNotRecycledSong whatever the package. An inner class needs its $
        // form, as in PlaylistActivity$LoadingSongsTask.
        for (Throwable opened : ShadowCloseGuard.getErrors()) {
            for (StackTraceElement frame : opened.getStackTrace()) {
                if ((frame.getClassName() + "." + frame.getMethodName()).endsWith(method)) {
                    count++;
                    // Stops at the first matching frame, so one leak is not counted twice when
                    // several frames match.
                    break;
                }
            }
        }
        return count;
    }

    private static void preview(ListView files, String name) {
        assertTrue(row(files, find(files, name)).findViewById(R.id.btn_play).performClick());
    }

    @Test
    public void browsesFoldersSearchesAndOpensASong() throws Exception {
        StartActivity start = start();
        song(root() + "/Rock", "Ann Bell", "Cold Tea", "Cold tea at noon");
        new File(root() + "/Rock/Live").mkdirs();
        song(root(), "Zed Fox", "Old Road", "Old road home");
        openPlaylist(start);
        // Folders come first, then songs as "Artist - Title", then the bin row with its item
        // count. Live sits inside Rock and is not listed at the top.
        assertEquals(Arrays.asList("Rock", DEMO, "Zed Fox - Old Road", "RecycleBin (0)"), rows());
        // Filling the list must leave no database cursor open on these paths.
        assertEquals(0, leaks("DBAdapter.getNotRecycledSongsAmount"));
        assertEquals(0, leaks("PlaylistActivity$LoadingSongsTask.doInBackground"));
        open("Rock");
        assertEquals(Arrays.asList("Live", "Ann Bell - Cold Tea"), rows());
        // The path label is shown relative to storage, starting at /MusicEnglish.
        assertEquals("/MusicEnglish/Rock", text(list, R.id.path_label));
        click(list, R.id.btn_up);
        loaded();
        assertEquals(4, rows().size());
        open("RecycleBin");
        click(list, R.id.btn_up);
        loaded();

        // Search looks inside folders and ignores case. "c" finds Rock and Cold Tea inside it,
        // "co" leaves only Cold Tea, and going back to "c" brings Rock back. "ol" matches "Cold"
        // and "Old", so no narrowing from "col" remains.
        search("c");
        assertEquals(Arrays.asList("Rock", "Ann Bell - Cold Tea"), rows());
        search("co");
        assertEquals(Arrays.asList("Ann Bell - Cold Tea"), rows());
        search("c");
        assertEquals(Arrays.asList("Rock", "Ann Bell - Cold Tea"), rows());
        search("col");
        search("ol");
        assertEquals(Arrays.asList("Ann Bell - Cold Tea", "Zed Fox - Old Road"), rows());
        // The empty query restores the normal view of the current folder with its four rows.
        search("");
        loaded();
        assertEquals(4, rows().size());

        open("Zed Fox - Old Road");
        SingleActivity player = next(list);
        assertEquals("ZED FOX - OLD ROAD", text(player, R.id.tv_title));
        // Back from a player opened in the list returns to the list with the same rows.
        player.onBackPressed();
        list = next(player);
        loaded();
        assertEquals(4, rows().size());
    }

    @Test
    public void recycleBinRestoresDeletesForGoodAndEmpties() throws Exception {
        StartActivity start = start();
        long tea = song(root(), "Ann Bell", "Cold Tea", "Cold tea at noon");
        long road = song(root() + "/Rock", "Zed Fox", "Old Road", "Old road home");
        long boat = song(root(), "Kim Lee", "Small Boat", "Small boat");
        openPlaylist(start);
        // Cancelling the confirmation leaves the song in place.
        act(R.id.move_to_recycle, "Kim Lee - Small Boat");
        DeleteActivity cancelled = next(list);
        click(cancelled, R.id.btn_cancel);
        back(list, cancelled);
        // A song and a folder are binned together, and the bin row then counts 2.
        act(R.id.move_to_recycle, "Ann Bell - Cold Tea", "Rock");
        confirm();
        assertEquals(Arrays.asList("Kim Lee - Small Boat", DEMO, "RecycleBin (2)"), rows());
        String bin = GetSome.getRecycleDirectory();
        // A binned folder keeps its content under the same relative path in the bin directory, and
        // the song's database path follows it.
        assertTrue(new File(bin + "/Rock/Zed Fox - Old Road.mp3").isFile());
        assertEquals(bin + "/Rock/Zed Fox - Old Road.mp3", db.getSongById(road).getString(1));

        open("RecycleBin");
        assertEquals(Arrays.asList("Rock", "Ann Bell - Cold Tea"), rows());
        // The bin offers no add_folder item.
        assertNull(list.mMenu.findItem(R.id.add_folder));
        act(R.id.restore, "Ann Bell - Cold Tea");
        loaded();
        // Restore returns the song to its path before binning.
        assertEquals(root() + "/Ann Bell - Cold Tea.mp3", db.getSongById(tea).getString(1));
        // Delete for good removes the song row, its lyric lines, and the folder on disk.
        act(R.id.remove_from_recycle, "Rock");
        confirm();
        assertEquals(0, rows().size());
        assertEquals(0, db.getSongById(road).getCount());
        assertEquals(0, db.getLinesTextBySong(road).getCount());
        assertFalse(new File(bin + "/Rock").exists());

        click(list, R.id.btn_up);
        loaded();
        act(R.id.move_to_recycle, "Kim Lee - Small Boat");
        confirm();
        emptyBin("RecycleBin (1)");
        assertEquals(Arrays.asList("Ann Bell - Cold Tea", DEMO, "RecycleBin (0)"), rows());
        assertEquals(0, db.getSongById(boat).getCount());
        // Emptying the bin leaves the bin directory with no entries.
        assertEquals(0, new File(bin).list().length);

        // Binning the demo succeeds. Binning the last remaining song is refused with the
        // you_must_have_at_least toast, and it stays listed.
        act(R.id.move_to_recycle, DEMO);
        confirm();
        act(R.id.move_to_recycle, "Ann Bell - Cold Tea");
        confirm();
        assertEquals(list.getString(R.string.you_must_have_at_least), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Ann Bell - Cold Tea", "RecycleBin (1)"), rows());
    }

    @Test
    public void createsFoldersMovesASongAndRenamesAFolder() throws Exception {
        StartActivity start = start();
        long road = song(root(), "Zed Fox", "Old Road", "Old road home");
        new File(root() + "/Rock").mkdirs();
        openPlaylist(start);
        for (int i = 0; i < 2; i++) {
            shadowOf(list).clickMenuItem(R.id.add_folder);
            CreateFolderActivity create = next(list);
            type(create, R.id.et_folder, "Jazz");
            click(create, R.id.btn_ok);
            // On the second pass the name Jazz already exists. Creation fails with a toast and the
            // screen is cancelled.
            if (i == 1) {
                assertEquals(list.getString(R.string.unable_to_create_folder), ShadowToast.getTextOfLatestToast());
                click(create, R.id.btn_cancel);
            }
            back(list, create);
            loaded();
        }
        assertEquals(Arrays.asList("Jazz", "Rock", DEMO, "Zed Fox - Old Road", "RecycleBin (0)"), rows());

        act(R.id.moveto, "Zed Fox - Old Road");
        ChoosePlaylistActivity folders = next(list);
        // Rock is deleted on disk while the chooser is open. Tapping it still opens its path, and
        // choose then starts again from the top.
        assertTrue(new File(root() + "/Rock").delete());
        tap(folders, R.id.list_playlist, "Rock");
        assertEquals("/MusicEnglish/Rock", text(folders, R.id.path_label));
        choose(folders, "Jazz");
        assertEquals(root() + "/Jazz/Zed Fox - Old Road.mp3", db.getSongById(road).getString(1));
        assertTrue(new File(root() + "/Jazz/Zed Fox - Old Road.mp3").isFile());

        // Renaming a folder moves both the file and the database path of each song inside it.
        rename("Jazz", "Blues");
        assertEquals(Arrays.asList("Blues", DEMO, "RecycleBin (0)"), rows());
        assertEquals(root() + "/Blues/Zed Fox - Old Road.mp3", db.getSongById(road).getString(1));
        assertTrue(new File(root() + "/Blues/Zed Fox - Old Road.mp3").isFile());
    }

    @Test
    public void demoComesBackWithItsLinesAfterItWasDeleted() throws Exception {
        StartActivity start = start();
        new File(root() + "/Rock").mkdirs();
        openPlaylist(start);
        // The demo is moved into Rock, and Rock is binned and then emptied. The demo's file and
        // row are then gone.
        act(R.id.moveto, DEMO);
        choose(next(list), "Rock");
        act(R.id.move_to_recycle, "Rock");
        confirm();
        emptyBin("RecycleBin (1)");
        // Once the device is fresh again, the demo must be back with all 28 lines, and opening it
        // must leave no cursor open.
        AppTestSupport.freshDevice(null);
        start = start();
        click(start, R.id.btn_single);
        SingleActivity player = next(start);
        assertEquals("ROB JOHNSON - AIN'T DOIN' NOTHIN'", text(player, R.id.tv_title));
        assertEquals(0, leaks("DBAdapter.getFirstNotRecycledSong"));
        assertEquals(28, ((ListView) player.findViewById(R.id.list_lyrics)).getAdapter().getCount());
    }

    /** Rename, move, bin and delete for good of a folder leave the songs beside it whose names start with its name. */
    @Test
    public void folderJobsLeaveSongsNamedLikeTheFolder() throws Exception {
        StartActivity start = start();
        new File(root() + "/Lark").mkdirs();
        new File(root() + "/Jazz").mkdirs();
        long morning = song(root(), "Lark", "Morning Song", "Morning");
        long evening = song(root(), "Wren", "Evening Song", "Evening");
        openPlaylist(start);
        // Renaming the folder Lark must leave the song file "Lark - Morning Song" beside it
        // untouched.
        rename("Lark", "Wren");
        assertEquals(root() + "/Lark - Morning Song.mp3", db.getSongById(morning).getString(1));
        // The folder Wren and the song "Wren - Evening Song" are moved together, and each keeps
        // its own name.
        act(R.id.moveto, "Wren", "Wren - Evening Song");
        choose(next(list), "Jazz");
        assertTrue(new File(root() + "/Jazz/Wren - Evening Song.mp3").isFile());
        open("Jazz");
        act(R.id.move_to_recycle, "Wren", "Wren - Evening Song");
        confirm();
        String bin = GetSome.getRecycleDirectory();
        // The binned song lands at the bin root, not under the Wren folder.
        assertTrue(new File(bin + "/Wren - Evening Song.mp3").isFile());

        click(list, R.id.btn_up);
        loaded();
        open("RecycleBin");
        // Deleting the Wren folder for good leaves the song of a similar name in the bin.
        act(R.id.remove_from_recycle, "Wren");
        confirm();
        assertEquals(Arrays.asList("Wren - Evening Song"), rows());
        act(R.id.restore, "Wren - Evening Song");
        loaded();
        // Restore brings the song back to Jazz, where it was binned from.
        assertEquals(root() + "/Jazz/Wren - Evening Song.mp3", db.getSongById(evening).getString(1));
    }

    /** Paths are taken literally: ( ) and $ in folder names. */
    @Test
    public void foldersWithBracketsAndDollarsMoveAndComeBackFromTheBin() throws Exception {
        StartActivity start = start();
        long tea = song(root() + "/Best (90s)/Disco/Live (2019)", "Ann Bell", "Cold Tea", "Cold tea at noon");
        new File(root() + "/Cash $tash").mkdirs();
        openPlaylist(start);
        open("Best (90s)");
        // Binning Disco, a nested folder whose names contain parentheses, and then restoring it
        // must give back the exact original path.
        act(R.id.move_to_recycle, "Disco");
        confirm();
        click(list, R.id.btn_up);
        loaded();
        open("RecycleBin");
        act(R.id.restore, "Disco");
        loaded();
        String path = root() + "/Best (90s)/Disco/Live (2019)/Ann Bell - Cold Tea.mp3";
        assertEquals(path, db.getSongById(tea).getString(1));
        assertTrue(new File(path).isFile());

        click(list, R.id.btn_up);
        loaded();
        open("Best (90s)");
        open("Disco");
        act(R.id.moveto, "Live (2019)");
        // The $ in the target folder name appears unchanged in the stored path.
        choose(next(list), "Cash $tash");
        assertEquals(root() + "/Cash $tash/Live (2019)/Ann Bell - Cold Tea.mp3", db.getSongById(tea).getString(1));
    }

    /** Previewing another MP3 in the file picker, while one plays or after it was paused, releases the player before. */
    @Test
    public void filePreviewReleasesThePlayerItReplaces() throws Exception {
        start();
        mp3(root() + "/a.mp3", null, null);
        mp3(root() + "/b.mp3", null, null);
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records the shadow of each created MediaPlayer in creation order, so players.get(0)
        // belongs to the first preview.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        FilepickerActivity picker = open(FilepickerActivity.class, new Intent().putExtra("type", ".mp3"));
        tap(picker, R.id.list_files, "MusicEnglish");
        ListView files = (ListView) picker.findViewById(R.id.list_files);
        preview(files, "a.mp3");
        preview(files, "b.mp3");
        // Previewing b.mp3 while a.mp3 plays ends the first player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // Pressing b.mp3 again pauses it. Previewing a.mp3 next must still end that second player.
        preview(files, "b.mp3");
        preview(files, "a.mp3");
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }
}
