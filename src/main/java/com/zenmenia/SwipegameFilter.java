/*
 * Serializable age and distance filter with three constructors: fixed defaults, ages derived from
 * a profile, and a copy. equals compares all three fields.
 */
package com.zenmenia;

import java.io.Serializable;

public class SwipegameFilter implements Serializable {
    public int minAge;
    public int maxAge;
    public int maxDistance;

    public SwipegameFilter(){
        minAge = 18;
        maxAge = 36;
        maxDistance = 15;
    }

    /**
     * Builds a ten-year age window around the profile's age, clamped at both ends. For example,
     * age 30 gives 25 to 35, age 20 gives 18 to 28, and age 62 gives 55 to 65; distance is always
     * 15.
     */
    public SwipegameFilter(Profile matching){
        maxDistance = 15;
        //if it is possible to subtract 5 and keep above 18
        if(matching.getAge()<=23){
            minAge=18;
            maxAge=28;
        }else if (matching.getAge()>=60){
            minAge=55;
            maxAge=65;
        }else{
            minAge = matching.getAge()-5;
            maxAge = matching.getAge()+5;
        }
    }

    /**
     * A null argument leaves minAge, maxAge and maxDistance all at 0.
     */
    public SwipegameFilter(SwipegameFilter filter){
        if(filter!=null){
            minAge = filter.minAge;
            maxAge = filter.maxAge;
            maxDistance = filter.maxDistance;
        }
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof SwipegameFilter) {
            SwipegameFilter other = (SwipegameFilter) o;
            if(other.maxDistance == maxDistance)
                if(other.minAge == minAge)
                    if(other.maxAge == maxAge)
                        return true;
        }

        return false;
    }
}
