/*
 * OrmLite maps this generated-image record through its annotated fields. Extending AiContent lets
 * an error message travel with it without being stored. Fields are read and written through
 * accessors. id is filled by the database, and groupId can be read but has no setter here. Unlike
 * Conversation, it does not implement DisplayItem.
 */
package chat.myassistant.model;

import android.graphics.Bitmap;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One generated image, stored in the `image` table. path is the content Uri of the saved copy,
 * url the server's address and remoteId the server's iid. The bitmap is held in memory only.
 */
@DatabaseTable(tableName = "image")
public class Image extends AiContent {

    /**
     * Assigned by OrmLite on insert; 0 before that.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String prompt;
    @DatabaseField
    private Date createdOn;
    @DatabaseField
    private int status;
    @DatabaseField
    private String source;
    @DatabaseField
    private int groupId;
    /**
     * Reads 0 until the server's iid is set; ShareUtils sends it as iid together with prompt and
     * url.
     */
    @DatabaseField
    private int remoteId;
    @DatabaseField
    private String url;
    /**
     * ShareUtils passes this string to Uri.parse when sharing the image, so it must hold a Uri
     * string rather than a bare file path.
     */
    @DatabaseField
    private String path;
    private transient Bitmap bitmap;

    public Image() {
        // Required by OrmLite
    }

    public int getId() {
        return id;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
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

    public int getGroupId() {
        return groupId;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
