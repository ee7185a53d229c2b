/*
 * Exercises DBFarmer, which stores plain beans in SQLite tables named after the class's full name
 * with dots turned into underscores, one column for each getter and setter pair. Every call takes
 * a Context and opens the database whose name was last given to the static setDBName, so tearDown
 * restores the default name and tests don't read each other's files. The tests cover saving
 * (insert, or update by id), lookups, updates and deletes by column, saving lists in a
 * transaction, adding columns, dropping tables and deleting the whole database.
 */
package com.galronor.database;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import tech.caldania.model.Article;

@RunWith(RobolectricTestRunner.class)
public class DBFarmerTest {
    /**
     * The table DBFarmer uses for Article, needed for raw SQL in findBySQL.
     */
    private static final String T = "tech_caldania_model_Article";
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Has no id property, so its rows can be saved and listed but never found by id.
     */
    public static class Note {
        private String name;
        private boolean done;
        private double score;
        public String getName() { return name; }
        public void setName(String n) { name = n; }
        public boolean isDone() { return done; }
        public void setDone(boolean d) { done = d; }
        public double getScore() { return score; }
        public void setScore(double s) { score = s; }
    }

    /**
     * Its key is an Integer rather than an int; label has a getter but no setter, so it gets no
     * column.
     */
    public static class Tag {
        private Integer id;
        private String name;
        private String label = "no setter, no column";
        public Integer getId() { return id; }
        public void setId(Integer i) { id = i; }
        public String getName() { return name; }
        public void setName(String n) { name = n; }
        public String getLabel() { return label; }
    }

    /**
     * The fixed time, larger than an int can hold, checks that longs survive the round trip.
     */
    private static Article art(int id, String title) {
        Article a = new Article();
        a.setId(id);
        a.setTitle(title);
        a.setTime(1234567890123L);
        return a;
    }

    private List<Article> all() {
        return DBFarmer.findAll(c, Article.class);
    }

    @After
    public void tearDown() {
        DBFarmer.setDBName("DBFarmer.db");
    }

    @Test
    public void saveFindUpdateDelete() {
        DBFarmer.save(c, art(5, "one"));
        Article a = DBFarmer.find(c, 5, Article.class);
        assertEquals("one", a.getTitle());
        assertEquals(1234567890123L, a.getTime());
        // A field that was never set reads back as the string "null", not as null.
        assertEquals("null", a.getContent());
        // Saving again with id 5 updates that row, so the table still has one row.
        DBFarmer.save(c, art(5, "two"));
        assertEquals(1, all().size());
        assertEquals("two", DBFarmer.<Article>find(c, 5, Article.class).getTitle());
        // Ignores the bean's id and inserts a new row, which takes the next id, 6.
        DBFarmer.saveForceInsert(c, art(5, "two"));
        List<Article> l = DBFarmer.findBySQL(c, Article.class, "select * from " + T + " where title = 'two' order by id");
        assertEquals(2, l.size());
        assertEquals(6, l.get(1).getId());
        assertEquals(1, DBFarmer.findAllByItem(c, Article.class, "id", "6").size());
        // Rewrites only the row whose id column is "6"; row 5 keeps "two".
        DBFarmer.updateByItem(c, "id", "6", art(6, "three"));
        assertEquals("three", DBFarmer.<Article>find(c, 6, Article.class).getTitle());
        assertEquals("two", DBFarmer.<Article>find(c, 5, Article.class).getTitle());
        DBFarmer.deleteById(c, Article.class, 5);
        assertNull(DBFarmer.find(c, 5, Article.class));
        DBFarmer.deleteByItem(c, Article.class, "title", "three");
        assertTrue(all().isEmpty());
        DBFarmer.save(c, art(7, "x"));
        DBFarmer.deleteAll(c, Article.class);
        assertTrue(all().isEmpty());
    }

    @Test
    public void saveListByTransactionInsertsAndUpdates() {
        DBFarmer.save(c, art(1, "old"));
        // In one transaction, id 1 is updated and ids 2 and 3 are inserted; a null list afterwards
        // changes nothing.
        DBFarmer.saveListByTransaction(c, Arrays.asList(art(1, "new"), art(2, "b"), art(3, "c")));
        List<Article> l = DBFarmer.findBySQL(c, Article.class, "select * from " + T + " order by id");
        assertEquals(3, l.size());
        assertEquals("new", l.get(0).getTitle());
        assertEquals("c", l.get(2).getTitle());
        DBFarmer.saveListByTransaction(c, null);
        assertEquals(3, all().size());
    }

    @Test
    public void newBeansGetRowsOfTheirOwn() {
        // an int key still 0 and an Integer key still null mark new beans
        DBFarmer.save(c, art(0, "a"));
        // Each save with id 0 inserts, giving two rows.
        DBFarmer.save(c, art(0, "b"));
        assertEquals(2, all().size());
        Tag t = new Tag();
        t.setName("t");
        DBFarmer.save(c, t);
        // Saving the same Tag object again inserts a second row, id 2, rather than updating the
        // first.
        DBFarmer.save(c, t);
        List<Tag> tags = DBFarmer.findAll(c, Tag.class);
        assertEquals(2, tags.size());
        assertEquals(Integer.valueOf(2), tags.get(1).getId());
        assertEquals("t", tags.get(1).getName());
        // a list that fails part way is rolled back and leaves the database usable
        try {
            // art(0, "c") is inserted before the null element throws, so only the rollback keeps
            // it out: afterwards "d" is the third row.
            DBFarmer.saveListByTransaction(c, Arrays.asList(art(0, "c"), null));
            fail();
        } catch (NullPointerException e) {
        }
        DBFarmer.save(c, art(0, "d"));
        assertEquals(3, all().size());
        assertEquals("d", all().get(2).getTitle());
    }

    @Test
    public void beanWithoutIdIsKeptButNotFoundById() {
        Note n = new Note();
        n.setName("it's");
        n.setDone(true);
        n.setScore(2.5);
        DBFarmer.save(c, n);
        DBFarmer.save(c, n);
        List<Note> l = DBFarmer.findAll(c, Note.class);
        assertEquals(2, l.size());
        assertEquals("it's", l.get(1).getName());
        assertTrue(l.get(1).isDone());
        assertEquals(2.5, l.get(1).getScore(), 0);
        // Lookup by id finds nothing for a bean without an id property.
        assertNull(DBFarmer.find(c, 1, Note.class));
    }

    @Test
    public void columnsAndTables() {
        // Returns false when the column had to be added, filling existing rows with the given
        // default, and true when it already exists, in which case the default is not applied.
        // Before any save the call also returns false.
        assertFalse(DBFarmer.checkAndAddTableItem(c, Article.class, "extra", "it's"));
        DBFarmer.save(c, art(1, "a"));
        assertFalse(DBFarmer.checkAndAddTableItem(c, Article.class, "extra", "it's"));
        assertTrue(DBFarmer.checkAndAddTableItem(c, Article.class, "extra", "x"));
        // Aliasing the new column as title reads it through the Article bean, showing it still
        // holds "it's" rather than "x".
        List<Article> l = DBFarmer.findBySQL(c, Article.class, "select extra as title from " + T);
        assertEquals("it's", l.get(0).getTitle());
        // Dropping works by class or by table name, a second drop of the same table does not
        // throw, and reads from a dropped table give an empty list.
        DBFarmer.dropTable(c, Article.class);
        assertTrue(all().isEmpty());
        DBFarmer.dropTable(c, T);
        assertTrue(DBFarmer.findAllByItem(c, Article.class, "id", "1").isEmpty());
    }

    @Test
    public void dbNameAndClearAll() {
        // Each name is its own database file; clearAll deletes the file of the current name, and
        // reads afterwards come back empty.
        DBFarmer.setDBName("other.db");
        DBFarmer.save(c, art(1, "a"));
        assertTrue(c.getDatabasePath("other.db").exists());
        DBFarmer.setDBName("DBFarmer.db");
        assertTrue(all().isEmpty());
        DBFarmer.setDBName("other.db");
        assertEquals(1, all().size());
        DBFarmer.clearAll(c);
        assertFalse(c.getDatabasePath("other.db").exists());
        assertTrue(all().isEmpty());
    }
}
