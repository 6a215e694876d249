/*
 * Plain holder of one persona's fields, filled through its setters. Only aid, name and description
 * can be read back through this class; uid and instruction are only written.
 */
package chat.myassistant.model;

/**
 * A persona the chat can take, read from raw/ai_characters. aid is sent with each question.
 */
public class AiCharacter {

    /**
     * Defaults to 0 until setAid runs.
     */
    private int aid;
    private int uid;
    private String name;
    private String description;
    private String instruction;

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }
}
