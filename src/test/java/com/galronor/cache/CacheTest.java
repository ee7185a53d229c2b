/*
 * Exercises the key-value cache, which keeps each entry both in the static bundle
 * Cache.mCacheBundle and in the DBCache table opened through DataBaseOpenHelper. Writes and
 * lookups finish on their own time, so every check writes and then polls the table or the lookup
 * callback until the result appears. Clearing the bundle, before each test and partway through
 * them, forces lookups to fall back to the database and refill memory.
 */
package com.galronor.cache;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.caldania.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;
    private String[] got;

    @Before
    public void setUp() {
        // The bundle is static and outlives a test, so it must be emptied here or entries left by
        // earlier tests would answer lookups.
        Cache.mCacheBundle.clear();
        db = new DataBaseOpenHelper(c).getReadableDatabase();
    }

    /**
     * Resets got first so the poll ends only on this lookup's callback; the callback hands back
     * the key, which must match the one asked for, and the value, which is null for a missing key.
     */
    private String find(String key) throws Exception {
        got = null;
        Cache.findCache(c, key, (k, v) -> got = new String[]{k, v});
        TestSupport.waitFor(() -> got != null);
        assertEquals(key, got[0]);
        return got[1];
    }

    private void putAndWait(String key, String value) throws Exception {
        Cache.putCache(c, key, value);
        // Rows hold the value with each single quote replaced by the marker, so the poll must
        // search for that form: "a 'b'" is stored as "a [<《--》>]b[<《--》>]".
        TestSupport.waitFor(() -> DatabaseUtils.longForQuery(db,
                "select count(*) from DBCache where DataValue = ?", new String[]{value.replace("'", "[<《--》>]")}) > 0);
    }

    @Test
    public void putAndFindThroughMemoryAndDatabase() throws Exception {
        putAndWait("it's", "a 'b'");
        // Memory also holds the escaped key and value, while find returns the value with its
        // quotes restored.
        assertEquals("a [<《--》>]b[<《--》>]", Cache.mCacheBundle.getString("it[<《--》>]s"));
        assertEquals("a 'b'", find("it's"));
        Cache.mCacheBundle.clear();
        // With memory empty, the value comes from the DBCache row, and the lookup puts the entry
        // back into the bundle.
        assertEquals("a 'b'", find("it's"));
        assertTrue(Cache.mCacheBundle.containsKey("it[<《--》>]s"));
        putAndWait("it's", "new");
        // A second write to the same key replaces its row instead of adding one.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "DBCache"));
        Cache.mCacheBundle.clear();
        assertEquals("new", find("it's"));
    }

    @Test
    public void memoryClearedAtFiftyDatabaseKeeps() throws Exception {
        // Puts k0 through k50, 51 entries; a bundle size of 1 shows memory was emptied on reaching
        // fifty, leaving only k50, while k0 is still found in the database.
        for (int i = 0; i <= 50; i++) putAndWait("k" + i, "v" + i);
        assertEquals(1, Cache.mCacheBundle.size());
        assertEquals("v0", find("k0"));
    }

    @Test
    public void writesAtOnceKeepEveryKeyInOneRow() throws Exception {
        for (int i = 0; i < 20; i++) {
            Cache.putCache(c, "k" + i, "v" + i);
            Cache.putCache(c, "same", "v" + i);
        }
        TestSupport.waitFor(() -> DatabaseUtils.queryNumEntries(db, "DBCache", "DataKey like 'k%'") == 20
                && DatabaseUtils.queryNumEntries(db, "DBCache", "DataKey = 'same'") > 0);
        // Twenty "k" keys plus "same" make 21 entries in memory, and the twenty overlapping writes
        // to "same" still leave a single row.
        assertEquals(21, Cache.mCacheBundle.size());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "DBCache", "DataKey = 'same'"));
    }

    @Test
    public void missingKeyGivesNull() throws Exception {
        assertNull(find("nothing"));
    }
}
