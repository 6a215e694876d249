package chat.myassistant.model;

/**
 * Base of the results an AI request produces (Conversation, Image). The error message is only
 * carried back to the screen and is never stored.
 */
public class AiContent {

    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
