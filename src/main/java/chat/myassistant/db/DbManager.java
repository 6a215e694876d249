/*
 * Process-wide access point for saving, querying and deleting conversations, images and documents,
 * built on the DAOs that DbHelper exposes. init must run once with a Context before getInstance
 * returns anything but null, and later init calls keep the first instance. Every method catches
 * its database exception and prints it, then returns an empty list, 0 or nothing, so a failure
 * looks the same as having no data. The list and count reads consider only rows whose status
 * column equals 2.
 */
package chat.myassistant.db;

import android.content.Context;
import android.util.Log;

import chat.myassistant.model.Conversation;
import chat.myassistant.model.Document;
import chat.myassistant.model.Image;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DbManager {

    private static final String TAG = "DbManager";

    /**
     * Null until init runs, then fixed for the life of the process.
     */
    private static DbManager instance;
    private final DbHelper helper;

    public static void init(Context context) {
        // A second call, even with a different Context, is ignored and the first helper stays in
        // use.
        if (instance == null) {
            instance = new DbManager(context);
        }
    }

    public static DbManager getInstance() {
        return instance;
    }

    private DbManager(Context context) {
        helper = new DbHelper(context);
    }

    /**
     * Sorts by groupId descending and takes the first row, so the result is the highest groupId
     * over all conversations regardless of status. It is 0 when the table is empty or the query
     * fails.
     */
    public int getMaxConversationGroupId() {
        Conversation conversation = null;
        try {
            QueryBuilder<Conversation, Integer> queryBuilder = helper.getConversationsDao().queryBuilder();
            queryBuilder.orderBy("groupId", false);
            conversation = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (conversation != null) ? conversation.getGroupId() : 0;
    }

    /**
     * Returns the highest groupId among all documents, or 0 when there is no document or the query
     * fails.
     */
    public int getMaxDocumentGroupId() {
        Document doc = null;
        try {
            QueryBuilder<Document, Integer> queryBuilder = helper.getDocumentsDao().queryBuilder();
            queryBuilder.orderBy("groupId", false);
            doc = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (doc != null) ? doc.getGroupId() : 0;
    }

    /**
     * createOrUpdate inserts when the object's id is not stored yet and updates the row otherwise.
     * A null argument is ignored, and a failure is only printed.
     */
    public void persistConversation(Conversation conversation) {
        if (conversation != null) {
            try {
                helper.getConversationsDao().createOrUpdate(conversation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads every status-2 conversation newest first and keeps the first one seen per groupId.
     * LinkedHashMap preserves insertion order, so the result holds each group's newest
     * conversation, with groups ordered by latest activity. Example: rows (g1, 10:05), (g2,
     * 10:03), (g1, 10:01) give [g1 at 10:05, g2 at 10:03].
     */
    public List<Conversation> getHistoryConversations() {
        List<Conversation> conversations = getConversations(-1, -1, false);
        Map<Integer, Conversation> grouped = new LinkedHashMap<>();
        for (Conversation c : conversations) {
            if (!grouped.containsKey(c.getGroupId())) {
                grouped.put(c.getGroupId(), c);
            }
        }
        return new ArrayList<>(grouped.values());
    }

    /**
     * A negative groupId drops the group filter, and a limit of 0 or less returns every match.
     * With isAscending false, the first rows are the most recent ones.
     */
    public List<Conversation> getConversations(long limit, int groupId, boolean isAscending) {
        List<Conversation> list = new ArrayList<>();
        try {
            QueryBuilder<Conversation, Integer> queryBuilder = helper.getConversationsDao().queryBuilder();
            Where<Conversation, Integer> where = queryBuilder.where();
            where.eq("status", 2);
            if (groupId >= 0) {
                where.and().eq("groupId", groupId);
            }
            queryBuilder.orderBy("createdOn", isAscending);
            if (limit > 0) {
                queryBuilder.limit(limit);
            }
            list.addAll(queryBuilder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void deleteConversationsByGroup(int groupId) {
        try {
            DeleteBuilder<Conversation, Integer> deleteBuilder = helper.getConversationsDao().deleteBuilder();
            // Matches on groupId alone, so rows of any status in that group are removed; the log
            // shows how many rows were deleted.
            deleteBuilder.where().eq("groupId", groupId);
            Log.d(TAG, "deleteConversationsByGroup: " + deleteBuilder.delete());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteConversation(int id) {
        try {
            DeleteBuilder<Conversation, Integer> deleteBuilder = helper.getConversationsDao().deleteBuilder();
            // Deletes by primary key. An unknown id removes nothing and logs 0.
            deleteBuilder.where().eq("id", id);
            Log.d(TAG, "deleteConversation: " + deleteBuilder.delete());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void persistImage(Image image) {
        if (image != null) {
            try {
                helper.getImagesDao().createOrUpdate(image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Newest status-2 images first, with at most limit rows when limit is positive.
     */
    public List<Image> getImages(long limit) {
        List<Image> list = new ArrayList<>();
        try {
            QueryBuilder<Image, Integer> queryBuilder = helper.getImagesDao().queryBuilder();
            Where<Image, Integer> where = queryBuilder.where();
            where.eq("status", 2);
            queryBuilder.orderBy("createdOn", false);
            if (limit > 0) {
                queryBuilder.limit(limit);
            }
            list.addAll(queryBuilder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void deleteImage(int id) {
        try {
            DeleteBuilder<Image, Integer> deleteBuilder = helper.getImagesDao().deleteBuilder();
            deleteBuilder.where().eq("id", id);
            Log.d(TAG, "deleteImage: " + deleteBuilder.delete());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same filtering as getConversations.
     */
    public List<Document> getDocuments(long limit, int groupId, boolean isAscending) {
        List<Document> list = new ArrayList<>();
        try {
            QueryBuilder<Document, Integer> queryBuilder = helper.getDocumentsDao().queryBuilder();
            Where<Document, Integer> where = queryBuilder.where();
            where.eq("status", 2);
            queryBuilder.orderBy("createdOn", isAscending);
            if (limit > 0) {
                queryBuilder.limit(limit);
            }
            // The group condition is added after ordering and limit are set; the builder composes
            // the SQL only when query runs, so this order produces the same statement.
            if (groupId >= 0) {
                where.and().eq("groupId", groupId);
            }
            list.addAll(queryBuilder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void deleteDocument(int id) {
        try {
            DeleteBuilder<Document, Integer> deleteBuilder = helper.getDocumentsDao().deleteBuilder();
            deleteBuilder.where().eq("id", id);
            Log.d(TAG, "deleteDocument: " + deleteBuilder.delete());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void persistDocument(Document document) {
        if (document != null) {
            try {
                helper.getDocumentsDao().createOrUpdate(document);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts status-2 conversations created at or after date. countOf returns a long, which is
     * narrowed to int.
     */
    public int getConversationCount(Date date) {
        int count = 0;
        try {
            QueryBuilder<Conversation, Integer> queryBuilder = helper.getConversationsDao().queryBuilder();
            Where<Conversation, Integer> where = queryBuilder.where();
            where.eq("status", 2);
            where.and().ge("createdOn", date);
            count = (int) queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }
}
