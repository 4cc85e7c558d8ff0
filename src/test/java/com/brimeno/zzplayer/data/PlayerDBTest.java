/*
 * Exercises PlayerDB's static helpers against the app's real content providers, with media files
 * created under the app's files folder. The tests fix four rules. An update for a path already
 * stored keeps its thumbnail id and play position. Folders report their video counts, and files
 * gone from disk drop out. Title search matches word prefixes, and a stream video is inserted once
 * and then updated in place.
 */
package com.brimeno.zzplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data layer's rules, through the real content providers. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDBTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The file is really written, 300 bytes, because media whose file no longer exists are
     * dropped; folder, folder name and title all come from the file's path.
     */
    private PlayerDB.Media media(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[300]);
        }
        PlayerDB.Media m = new PlayerDB.Media();
        m.setData(file.getAbsolutePath());
        m.setFolder(file.getParent());
        m.setFolderName(file.getParentFile().getName());
        m.setTitle(file.getName());
        return m;
    }

    @Test
    public void upsertByPathKeepsThumbIdAndPosition() throws Exception {
        File f = new File(context.getFilesDir(), "movies/a.mp4");
        // updateMedia returns the stored record, whose thumb id is kept to compare after the
        // second update.
        PlayerDB.Media m = PlayerDB.updateMedia(context, media(f));
        String thumbId = m.getThumbId();
        PlayerDB.updatePlayPosition(context, f.getAbsolutePath(), 4200);

        PlayerDB.Media again = media(f);
        // A position of -1 on the second update leaves the stored 4200 in place, while the new
        // title replaces the old one.
        again.setPosition(-1);
        again.setTitle("renamed");
        PlayerDB.updateMedia(context, again);

        // A single row for the path shows the second update changed the existing row instead of
        // adding one.
        ArrayList list = PlayerDB.getMedias(context, f.getParent());
        assertEquals(1, list.size());
        PlayerDB.Media stored = (PlayerDB.Media) list.get(0);
        assertEquals(thumbId, stored.getThumbId());
        assertEquals(4200, stored.getPosition());
        assertEquals("renamed", stored.getTitle());
    }

    @Test
    public void foldersCountTheirVideosAndMissingFilesAreDropped() throws Exception {
        File dir1 = new File(context.getFilesDir(), "one"), dir2 = new File(context.getFilesDir(), "two");
        PlayerDB.updateMedia(context, media(new File(dir1, "a.mp4")));
        PlayerDB.updateMedia(context, media(new File(dir1, "b.mkv")));
        File gone = new File(dir2, "c.avi");
        PlayerDB.updateMedia(context, media(gone));

        // Each folder comes back as a map whose "folder" key holds the absolute path and "count"
        // its number of media: 2 for one, 1 for two.
        ArrayList folders = PlayerDB.getFolders(context);
        assertEquals(2, folders.size());
        for (Object o : folders) {
            Map map = (Map) o;
            assertEquals(map.get("folder").equals(dir1.getAbsolutePath()) ? 2 : 1, map.get("count"));
        }

        // With c.avi gone from disk, the query for its folder returns nothing and the folder list
        // shrinks to one.
        assertTrue(gone.delete());
        assertEquals(0, PlayerDB.getMedias(context, dir2.getAbsolutePath()).size());
        assertEquals(1, PlayerDB.getFolders(context).size());
    }

    @Test
    public void titleSearchMatchesTokensByPrefix() throws Exception {
        File dir = new File(context.getFilesDir(), "search");
        PlayerDB.updateMedia(context, media(new File(dir, "holiday beach.mp4")));
        PlayerDB.updateMedia(context, media(new File(dir, "birthday-2019.mp4")));

        // "beach" matches the second word of "holiday beach.mp4" and "birth" the start of
        // "birthday-2019"; "day" matches neither title although both contain it, since it starts
        // no word.
        ArrayList found = PlayerDB.queryMedias(context, "beach");
        assertEquals(1, found.size());
        assertEquals("holiday beach.mp4", ((PlayerDB.Media) found.get(0)).getTitle());
        assertEquals(1, PlayerDB.queryMedias(context, "birth").size());
        assertEquals(0, PlayerDB.queryMedias(context, "day").size());
        // A query with a hyphen in it still finds the whole title.
        assertEquals(1, PlayerDB.queryMedias(context, "birthday-2019").size());
    }

    @Test
    public void streamVideoInsertGivesTheNewIdAndUpdateChangesThatRow() {
        PlayerDB.StreamVideo video = new PlayerDB.StreamVideo();
        video.setUrl("http://example.test/a.mp4");
        video.setTitle("first");
        // Saving a new object returns 1 and sets its id; saving the same object again returns 2
        // and changes that row, so only one row remains.
        assertEquals(1, PlayerDB.updateStreamVideo(context, video));
        long id = video.getId();
        assertTrue(id > 0);

        video.setTitle("second");
        assertEquals(2, PlayerDB.updateStreamVideo(context, video));
        ArrayList all = PlayerDB.getOnlineVideos(context);
        assertEquals(1, all.size());
        PlayerDB.StreamVideo stored = (PlayerDB.StreamVideo) all.get(0);
        assertEquals(id, stored.getId());
        assertEquals("second", stored.getTitle());
    }
}
