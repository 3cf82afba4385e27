package com.zenmenia;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class SwipegameFilterTest {

    private static String window(int age) {
        Profile p = new Profile();
        p.setAge(String.valueOf(age));
        SwipegameFilter f = new SwipegameFilter(p);
        return f.minAge + "-" + f.maxAge + "/" + f.maxDistance;
    }

    @Test
    public void aProfilesWindowIsTenYearsAroundItsAgeClampedTo18And65() {
        assertEquals("25-35/15", window(30));
        assertEquals("19-29/15", window(24));
        assertEquals("18-28/15", window(23));
        assertEquals("18-28/15", window(18));
        assertEquals("54-64/15", window(59));
        assertEquals("55-65/15", window(60));
        assertEquals("55-65/15", window(80));
    }

    @Test
    public void filtersAreEqualOnlyWhenAllThreeValuesMatch() {
        SwipegameFilter f = new SwipegameFilter();
        assertEquals("18-36/15", f.minAge + "-" + f.maxAge + "/" + f.maxDistance);
        SwipegameFilter copy = new SwipegameFilter(f);
        assertEquals(f, copy);
        copy.maxDistance = 16;
        assertNotEquals(f, copy);
        copy = new SwipegameFilter(f);
        copy.minAge = 19;
        assertNotEquals(f, copy);
        copy = new SwipegameFilter(f);
        copy.maxAge = 35;
        assertNotEquals(f, copy);
        assertFalse(f.equals(null));
        SwipegameFilter ofNothing = new SwipegameFilter((SwipegameFilter) null);
        assertEquals("0-0/0", ofNothing.minAge + "-" + ofNothing.maxAge + "/" + ofNothing.maxDistance);
    }
}
