package sdk.core.api;

/**
 * Settings of the SDK's screens that the app's configuration chooses.
 */
public class SdkSettings {

    /** The tabs of the home screen. */
    public enum Tab {
        Conversations, Articles
    }

}
