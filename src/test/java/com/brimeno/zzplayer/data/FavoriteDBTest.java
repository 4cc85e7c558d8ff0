/*
 * Checks the favorites store through its static helpers: switching a video toggles it in and out,
 * and adding past MAX_FAVORITE_COUNT keeps the table at that size by dropping the oldest row.
 */
package com.brimeno.zzplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brimeno.zzplayer.vo.FavoriteVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoriteDBTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static FavoriteVideo video(String url) {
        FavoriteVideo v = new FavoriteVideo();
        v.setUrl(url);
        v.setTitle("t " + url);
        v.setType("online");
        return v;
    }

    @Test
    public void switchAddsThenRemoves() {
        FavoriteVideo v = video("http://example.test/v1");
        // switchFavorite returns true when it adds the video and false when it removes it.
        assertTrue(FavoriteDB.switchFavorite(context, v));
        assertTrue(FavoriteDB.isFavorite(context, v));
        assertFalse(FavoriteDB.switchFavorite(context, v));
        assertFalse(FavoriteDB.isFavorite(context, v));
    }

    @Test
    public void tableIsCappedAtMaxDroppingTheOldest() {
        SQLiteDatabase db = FavoriteDB.getSQLiteOpenHelper(context).getWritableDatabase();
        // The table is filled to the cap straight through SQL in one transaction, with urls u0, u1
        // and so on, so u0 is the oldest row.
        db.beginTransaction();
        for (int i = 0; i < FavoriteDB.MAX_FAVORITE_COUNT; i++) {
            db.execSQL("insert into favorite (title, url, type) values (?, ?, ?)",
                    new Object[] { "t" + i, "u" + i, "online" });
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // One more row pushes past the cap; the count stays at MAX and the first inserted url, u0,
        // is gone while the new one is kept.
        FavoriteDB.updateFavorite(context, video("newest"));
        assertEquals(FavoriteDB.MAX_FAVORITE_COUNT, FavoriteDB.getFavoriteCount(context));
        assertFalse(FavoriteDB.isFavorite(context, video("u0")));
        assertTrue(FavoriteDB.isFavorite(context, video("newest")));
    }
}
