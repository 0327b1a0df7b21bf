package com.zoho.livechat.android.country;

import com.zoho.livechat.android.model.Agent;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reads the departments of the app's channel configuration.
 */
public class DepartmentUtils {

    /**
     * The departments of the given channel, or of the stored one when channel is null, in the
     * server's order; with onlyAvailable, those that can take a chat now.
     */
    public static ArrayList<Agent> getDepartments(boolean onlyAvailable, Hashtable channel) {
        ArrayList<Agent> departments = new ArrayList<>();
        ArrayList list = (ArrayList) (channel == null ? ChatUtils.getChannel() : channel).get("departments");
        if (list != null) {
            for (Object item : list) {
                Agent agent = new Agent((Hashtable) item);
                if (!onlyAvailable || agent.canTakeChat()) {
                    departments.add(agent);
                }
            }
        }
        return departments;
    }

    /**
     * The department of that id, or null.
     */
    public static Agent getDepartment(String departmentId) {
        for (Agent department : getDepartments(false, null)) {
            if (department.getAgentId().equals(departmentId)) {
                return department;
            }
        }
        return null;
    }

}
