package com.chat;

/**
 * A chat user as stored at users/<id>: id, name and the avatar url.
 */
public class FirebaseHookupsUser {
    public String id;
    public String name;
    public String avatar;

    public FirebaseHookupsUser() {
    }

    public FirebaseHookupsUser(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public FirebaseHookupsUser(String id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }
}
