/*
 * Exercises the MySQL client, which sends SQL to an HTTP helper whose address comes from the
 * system property galronor.mysql.helper.url. execte hands back the raw reply; execteQuery hands
 * back one Bundle per row with every value as a string. Both answer on their own time, so exec and
 * query reset their flags and poll.
 */
package com.galronor.jdbc;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tech.caldania.TestSupport;
import tech.caldania.constant.Constant;

@RunWith(RobolectricTestRunner.class)
public class MySQLTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Points the client at the test database on the local host.
     */
    private final MySQL db = new MySQL("127.0.0.1", "farmer_test", "farmer", "farmer");
    private String done;
    private List<Bundle> rows;
    private boolean over;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
    }

    private void exec(List<String> sql) throws Exception {
        done = null;
        db.execte(c, sql, r -> done = r);
        TestSupport.waitFor(() -> done != null);
    }

    /**
     * over is kept apart from rows because a null list is itself a valid answer.
     */
    private void query(String sql) throws Exception {
        over = false;
        db.execteQuery(c, sql, r -> { rows = r; over = true; });
        TestSupport.waitFor(() -> over);
    }

    @Test
    public void executeAndQuery() throws Exception {
        String t = "note_" + System.nanoTime();
        exec(Arrays.asList("create table " + t + " (id int, name varchar(20))",
                "insert into " + t + " values (1, 'it''s'), (2, null)"));
        assertTrue(done, done.contains("\"status\":true"));
        query("select * from " + t + " order by id");
        assertEquals(2, rows.size());
        assertEquals("1", rows.get(0).getString("id"));
        assertEquals("it's", rows.get(0).getString("name"));
        // SQL NULL comes back as the string "null".
        assertEquals("null", rows.get(1).getString("name"));
        done = null;
        db.execte(c, "drop table " + t, r -> done = r);
        TestSupport.waitFor(() -> done != null);
        query("select * from " + t);
        // A query on a dropped table answers with a null list.
        assertNull(rows);
        // a reply that is not JSON still answers, with null
        rows = new ArrayList<>();
        // The client is built only after the property changes; finally puts the helper address
        // back for other tests.
        System.setProperty("galronor.mysql.helper.url", Constant.URL.BASE_URL + "no/such");
        try {
            over = false;
            new MySQL("127.0.0.1", "farmer_test", "farmer", "farmer").execteQuery(c, "select 1", r -> { rows = r; over = true; });
            TestSupport.waitFor(() -> over);
        } finally {
            System.setProperty("galronor.mysql.helper.url", Constant.URL.BASE_URL + "farmer/mysql.php");
        }
        assertNull(rows);
    }

    @Test
    public void noStatementSendsNothing() throws Exception {
        done = null;
        // An empty list only logs under the tag MySQL and never calls back; the sleep gives a
        // stray callback time to show up.
        db.execte(c, new ArrayList<String>(), r -> done = r);
        assertEquals("没有sql语句", ShadowLog.getLogsForTag("MySQL").get(0).msg);
        Thread.sleep(300);
        TestSupport.waitFor(() -> true);
        assertNull(done);
    }
}
