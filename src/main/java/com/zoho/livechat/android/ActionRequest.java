package com.zoho.livechat.android;

/**
 * A client action that a visitor started from a bot card, as the host app's handler gets it: the
 * card item's id (a product or image, or null), the button's name and label, and the action's
 * registered name.
 */
public class ActionRequest {

    public final String id, name, label, clientActionName;

    public ActionRequest(String id, String name, String label, String clientActionName) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.clientActionName = clientActionName;
    }

}
