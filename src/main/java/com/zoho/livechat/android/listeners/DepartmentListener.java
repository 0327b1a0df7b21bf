package com.zoho.livechat.android.listeners;

import com.zoho.livechat.android.Department;

import java.util.ArrayList;

/**
 * The host app's callback for DepartmentPresenceTask.
 */
public interface DepartmentListener {

    void onSuccess(ArrayList<Department> departments);

}
