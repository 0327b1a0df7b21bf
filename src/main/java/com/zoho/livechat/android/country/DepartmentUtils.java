package com.zoho.livechat.android.country;

import com.zoho.livechat.android.model.DepartmentItem;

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
    public static ArrayList<DepartmentItem> getDepartments(boolean onlyAvailable, Hashtable channel) {
        ArrayList<DepartmentItem> departments = new ArrayList<>();
        ArrayList list = (ArrayList) (channel == null ? ChatUtils.getChannel() : channel).get("departments");
        if (list != null) {
            for (Object item : list) {
                DepartmentItem department = new DepartmentItem((Hashtable) item);
                if (!onlyAvailable || department.canTakeChat()) {
                    departments.add(department);
                }
            }
        }
        return departments;
    }

    /**
     * The department of that id, or null.
     */
    public static DepartmentItem getDepartment(String departmentId) {
        for (DepartmentItem department : getDepartments(false, null)) {
            if (department.getId().equals(departmentId)) {
                return department;
            }
        }
        return null;
    }

}
