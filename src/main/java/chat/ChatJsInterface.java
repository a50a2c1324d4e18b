package chat;

import arb.angel.activities.MainActivity;

/** The object that the chat page reaches as {@code AndroidChatJS}. */
public final class ChatJsInterface {
    /**
     * The activity this object was built for, set once at construction.
     */
    public final MainActivity activity;

    public ChatJsInterface(MainActivity activity) {
        this.activity = activity;
    }
}
