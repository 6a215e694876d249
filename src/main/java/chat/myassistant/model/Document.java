package chat.myassistant.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A document attached to a chat group, stored in the `document` table. Its id is the server's
 * did, set after the upload, so it is not generated here. uri points to the content (a local file
 * for a web page, whose address is kept in data); status 0 is pending, 1 failed and 2 uploaded.
 */
@DatabaseTable(tableName = "document")
public class Document implements DisplayItem {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String mime;
    @DatabaseField
    private int groupId;
    @DatabaseField
    private int status;
    @DatabaseField
    private String uri;
    @DatabaseField
    private Date createdOn;
    @DatabaseField
    private int fileSize;
    @DatabaseField
    private String remoteName;
    @DatabaseField
    private String content;
    @DatabaseField
    private String data;

    public Document() {
        // Required by OrmLite
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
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

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Document{id=" + id + ", name=" + name + ", mime=" + mime + ", groupId=" + groupId
                + ", status=" + status + ", fileSize=" + fileSize + ", remoteName=" + remoteName + "}";
    }
}
