package com.zoho.livechat.android.model;

import com.zoho.livechat.android.country.ChatUtils;

import java.util.Hashtable;

public class DepartmentItem {

    private String name, id;
    private boolean available, engaged;
    private final int queueSize, currentQueueSize;

    public DepartmentItem(Hashtable department) {
        this.id = ChatUtils.getString(department.get("id"));
        this.name = ChatUtils.getString(department.get("name"));
        // Counts as available only when status is "available" or "true", ignoring case. Any other
        // status counts as unavailable.
        this.available = ChatUtils.getString(department.get("status")).equalsIgnoreCase("available") || ChatUtils.getString(department.get("status")).equalsIgnoreCase("true");
        this.engaged = ChatUtils.getBoolean(department.get("is_engaged"));
        this.queueSize = ChatUtils.getInteger(department.get("queue_size"));
        this.currentQueueSize = ChatUtils.getInteger(department.get("current_queue_size"));
    }

    private boolean isEngaged() {
        return engaged;
    }

    private boolean hasRoomInQueue() {
        return currentQueueSize < queueSize;
    }

    private boolean isAvailable() {
        return available;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * True when the department is free and available. With queueing enabled, room in the queue is
     * enough even when busy or away: queue size 5 with 4 queued has room, 5 with 5 has none.
     */
    public boolean canTakeChat() {
        return ((!isEngaged() && isAvailable()) || (ChatUtils.isQueueEnabled() && hasRoomInQueue()));
    }

}
