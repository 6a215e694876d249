/*
 * Removes a conversation from the database by its id through the DbManager singleton; a null
 * conversation is ignored.
 */
package chat.myassistant.utils;

import chat.myassistant.db.DbManager;
import chat.myassistant.model.Conversation;

public class DataUtils {
    public static void deleteConversation(Conversation conversation) {
        if (conversation != null) {
            DbManager.getInstance().deleteConversation(conversation.getId());
        }
    }
}
