package com.zoho.commons;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The client actions that bot cards started, for as long as the app runs: each entry maps a
 * message's key to its ActionState (pending, or finished with its result not yet shown).
 */
public class ActionStore {

    private static ArrayList<Hashtable> actions;

    /**
     * The stored entries, or null before any was saved.
     */
    public static synchronized ArrayList<Hashtable> getActions() {
        return actions;
    }

    public static synchronized void saveActions(ArrayList<Hashtable> list) {
        actions = list;
    }

}
