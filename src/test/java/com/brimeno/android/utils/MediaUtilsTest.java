/*
 * Checks that MediaUtils.deleteVideos deletes each file and counts it, and removes its MediaStore
 * row, when the file is deleted or already gone; a file that cannot be deleted keeps its row and
 * is not counted. Rows are matched by id when MediaInfo items are given and by data path when
 * plain paths are given. MediaStoreThumbProvider records each delete as its selection followed by
 * the argument.
 */
package com.brimeno.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.brimeno.android.data.MediaStoreThumbProvider;
import com.brimeno.android.vo.MediaInfo;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
    static MediaInfo media(int id, File file) {
        MediaInfo item = new MediaInfo();
        item.setId(id);
        item.setDataPath(file.getPath());
        return item;
    }

    @Test
    public void deletedOrMissingFilesLoseTheirMediaStoreRowAndCount() throws Exception {
        MediaStoreThumbProvider.deletes.clear();
        Context context = RuntimeEnvironment.getApplication();
        // Registers the recording provider under the "media" authority so that MediaStore deletes
        // reach it.
        Robolectric.setupContentProvider(MediaStoreThumbProvider.class, "media");
        File dir = context.getCacheDir();
        File present = new File(dir, "a.mp4");
        present.createNewFile();
        File locked = new File(dir, "b.mp4");
        // File.delete cannot remove a non-empty directory, so this acts as a video whose deletion
        // fails.
        locked.mkdir();
        new File(locked, "inside").createNewFile();

        assertEquals(2, MediaUtils.deleteVideos(context, media(1, present), media(2, new File(dir, "gone.mp4")),
                media(3, locked)));
        assertFalse(present.exists());
        assertEquals(Arrays.asList("_id = ? 1", "_id = ? 2"), MediaStoreThumbProvider.deletes);

        MediaStoreThumbProvider.deletes.clear();
        assertEquals(1, MediaUtils.deleteVideos(context, locked.getPath(), new File(dir, "gone.mp4").getPath()));
        assertEquals(Arrays.asList("_data = ? " + new File(dir, "gone.mp4").getPath()), MediaStoreThumbProvider.deletes);
        // With a null context nothing is counted, although a missing file was counted above.
        assertEquals(0, MediaUtils.deleteVideos(null, present.getPath()));
    }
}
