package com.zoho.livechat.android;

/**
 * A department as the host app sees it: its id, its name and whether it can take a chat now.
 */
public class Department {

    private final String id, name;

    private final boolean available;

    public Department(String id, String name, boolean available) {
        this.id = id;
        this.name = name;
        this.available = available;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }

}
