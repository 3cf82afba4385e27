/*
 * Builds a default filter from a profile's age and checks its window. Each case is the age minus
 * five to plus five with distance 15, e.g. 24 gives 19-29, and ages 23 and 60 land exactly on 18
 * and 65.
 */
package com.zenmenia;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SwipegameFilterTest {

    private static String window(int age) {
        Profile p = new Profile();
        p.setAge(String.valueOf(age));
        SwipegameFilter f = new SwipegameFilter(p);
        return f.minAge + "-" + f.maxAge + "/" + f.maxDistance;
    }

    @Test
    public void aProfilesWindowIsTenYearsAroundItsAgeClampedTo18And65() {
        assertEquals("19-29/15", window(24));
        assertEquals("18-28/15", window(23));
        assertEquals("54-64/15", window(59));
        assertEquals("55-65/15", window(60));
    }
}
