/*
 * Exercises SharePreference, a base class whose subclasses declare fields with getters and
 * setters. commit writes each field as a string into the SharedPreferences named after the
 * subclass's simple name, keyed by field name, and init reads them back, converting each by its
 * field type. Fields with nothing stored keep their initial values.
 */
package com.galronor.database;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharePreferenceTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Declares one field of each type the tests check; nick has a getter but no setter.
     */
    public static class Prefs extends SharePreference {
        private String name = "none";
        private int count;
        private long stamp;
        private boolean vip;
        private Boolean night;
        private double rate;
        private float zoom;
        private String nick = "nick";
        private Long visits;
        private short level;

        public Prefs(Context c) { super(c); }
        public String getName() { return name; }
        public void setName(String v) { name = v; }
        public int getCount() { return count; }
        public void setCount(int v) { count = v; }
        public long getStamp() { return stamp; }
        public void setStamp(long v) { stamp = v; }
        public boolean isVip() { return vip; }
        public void setVip(boolean v) { vip = v; }
        public Boolean getNight() { return night; }
        public void setNight(Boolean v) { night = v; }
        public double getRate() { return rate; }
        public void setRate(double v) { rate = v; }
        public float getZoom() { return zoom; }
        public void setZoom(float v) { zoom = v; }
        public String getNick() { return nick; }
        public Long getVisits() { return visits; }
        public void setVisits(Long v) { visits = v; }
        public short getLevel() { return level; }
        public void setLevel(short v) { level = v; }
    }

    @Test
    public void fieldsCommittedAndReadBackByType() {
        Prefs p = new Prefs(c);
        p.setName("Ann");
        p.setCount(42);
        p.setStamp(1234567890123L);
        p.setVip(true);
        p.setNight(true);
        p.setRate(2.5);
        p.setZoom(1.5f);
        p.commit();
        // Numbers are stored as strings under the field name: count 42 becomes "42" under "count".
        assertEquals("42", c.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("count", null));

        // A fresh instance gets every committed value back through init.
        Prefs q = new Prefs(c);
        q.init();
        assertEquals("Ann", q.getName());
        assertEquals(42, q.getCount());
        assertEquals(1234567890123L, q.getStamp());
        assertTrue(q.isVip());
        assertTrue(q.getNight());
        assertEquals(2.5, q.getRate(), 0);
        assertEquals(1.5f, q.getZoom(), 0);
    }

    @Test
    public void nothingSavedKeepsFieldValues() {
        Prefs p = new Prefs(c);
        // With nothing stored yet, init leaves the initial values: name "none", night null.
        p.init();
        assertEquals("none", p.getName());
        assertNull(p.getNight());
        p.setName(null);
        p.commit();
        // Writes nick straight into the store, bypassing commit.
        c.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("nick", "x").commit();
        // name and visits are null: nothing is stored for them; level, a short, is not read back
        Prefs q = new Prefs(c);
        q.init();
        assertEquals("none", q.getName());
        assertNull(q.getVisits());
        // The stored "x" is ignored because nick has no setter, so the initial value stays.
        assertEquals("nick", q.getNick());
    }
}
