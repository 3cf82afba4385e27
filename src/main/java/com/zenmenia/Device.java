/*
 * Holds a device id and os; only id has a getter, nothing sets either.
 */
package com.zenmenia;

public class Device {
    private String id;
    private String os;

    public String getId() {
        return id;
    }

}
