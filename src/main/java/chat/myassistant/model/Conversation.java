/*
 * OrmLite maps this chat turn through its annotated fields. Extending AiContent lets an error
 * message travel with the turn without being stored. Implementing DisplayItem and Serializable
 * lets it be listed beside documents and passed whole. Every field has a getter and a setter,
 * except id, which the database fills.
 */
package chat.myassistant.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * One chat turn, a question and its answer, stored in the `conversation` table. Column names are
 * the field names. Status 0 is pending, 1 failed and 2 answered; remoteId is the server's qid.
 */
@DatabaseTable(tableName = "conversation")
public class Conversation extends AiContent implements DisplayItem, Serializable {

    /**
     * OrmLite assigns the key when the row is inserted, so a new object reads 0 until then; there
     * is no setter.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String question;
    @DatabaseField
    private String answer;
    @DatabaseField
    private int aid;
    @DatabaseField
    private Date createdOn;
    /**
     * The chat group this turn belongs to; Document and Image carry the same column.
     */
    @DatabaseField
    private int groupId;
    /**
     * A fresh object starts at 0, the pending state, until setStatus changes it.
     */
    @DatabaseField
    private int status;
    @DatabaseField
    private String source;
    @DatabaseField
    private String engine;
    /**
     * Reads 0 until the server's qid is set; ShareUtils sends it as qid for answered turns only.
     */
    @DatabaseField
    private int remoteId;

    /**
     * OrmLite builds the empty object first, then fills the fields from a row.
     */
    public Conversation() {
        // Required by OrmLite
    }

    public int getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    /**
     * DisplayItem's accessor; returns null if setCreatedOn was never called.
     */
    @Override
    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
    }
}
