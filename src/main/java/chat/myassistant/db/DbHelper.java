/*
 * Opens the app's SQLite database through ORMLite, creates the conversation, image and document
 * tables on first open, and adds columns with raw ALTER TABLE statements when an older schema
 * version is opened. The three DAOs are created on first request and cached in fields. The upgrade
 * helpers here and DbManager both reach the tables through these getters. Failures during create
 * or upgrade are rethrown unchecked, so they propagate out of the framework's open call.
 */
package chat.myassistant.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import chat.myassistant.model.Conversation;
import chat.myassistant.model.Document;
import chat.myassistant.model.Image;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DbHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DbHelper";

    /**
     * Raising this number makes the framework call onUpgrade with the stored version as
     * oldVersion, so the chain there needs a branch that adds whatever new columns the schema
     * gets.
     */
    private static final int DB_VERSION = 6;
    private static final String DATABASE_NAME = "chatassistant.sql";

    private Dao<Conversation, Integer> conversationsDao;
    private Dao<Image, Integer> imagesDao;
    private Dao<Document, Integer> documentsDao;

    /**
     * Package-private, so it is constructed from within this package, as DbManager does.
     */
    DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
        Log.d(TAG, "DbHelper()");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, Conversation.class);
            TableUtils.createTableIfNotExists(connectionSource, Image.class);
            TableUtils.createTableIfNotExists(connectionSource, Document.class);
        } catch (SQLException e) {
            // onCreate cannot declare the checked SQLException, so it is wrapped and the failure
            // escapes the open call instead of leaving missing tables behind silently.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // createTableIfNotExists does nothing for a table that exists, so this guarantees the
            // image and document tables after any upgrade without disturbing existing ones.
            TableUtils.createTableIfNotExists(connectionSource, Image.class);
            TableUtils.createTableIfNotExists(connectionSource, Document.class);

            // Each branch lists the complete set of additions for that starting version and runs
            // it in one pass, with no fall-through between branches; oldVersion 3, for example,
            // adds groupId and remoteId to conversation and remoteId to image. An ALTER TABLE for
            // a column that already exists raises an SQL error, which the catch below turns into a
            // failed open.
            if (oldVersion == 1) {
                addAidToConversation();
                addGroupIdToConversation();
                addRemoteIdToConversation();
            } else if (oldVersion == 2) {
                addAidToConversation();
                addGroupIdToConversation();
                addRemoteIdToConversation();
                addRemoteIdToImage();
            } else if (oldVersion == 3) {
                addGroupIdToConversation();
                addRemoteIdToConversation();
                addRemoteIdToImage();
            } else if (oldVersion == 4) {
                addDataToDocument();
                addRemoteIdToConversation();
                addRemoteIdToImage();
            } else if (oldVersion == 5) {
                addRemoteIdToConversation();
                addRemoteIdToImage();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void addDataToDocument() throws SQLException {
        Log.d(TAG, "addDataToDocument()");
        String sql = "ALTER TABLE `document` ADD COLUMN data STRING;";
        // executeRaw runs the statement as given on the DAO's connection and returns no rows.
        getDocumentsDao().executeRaw(sql);
    }

    private void addAidToConversation() throws SQLException {
        Log.d(TAG, "addAidToConversation()");
        // DEFAULT 0 gives every existing row the value 0 instead of NULL in the new column.
        String sql = "ALTER TABLE `conversation` ADD COLUMN  aid INTEGER DEFAULT 0;";
        getConversationsDao().executeRaw(sql);
    }

    private void addGroupIdToConversation() throws SQLException {
        Log.d(TAG, "addGroupIdToConversation()");
        String sql = "ALTER TABLE `conversation` ADD COLUMN  groupId INTEGER DEFAULT 0;";
        getConversationsDao().executeRaw(sql);
    }

    private void addRemoteIdToConversation() throws SQLException {
        Log.d(TAG, "addRemoteIdToConversation()");
        String sql = "ALTER TABLE `conversation` ADD COLUMN  remoteId INTEGER DEFAULT 0;";
        getConversationsDao().executeRaw(sql);
    }

    private void addRemoteIdToImage() throws SQLException {
        Log.d(TAG, "addRemoteIdToImage()");
        String sql = "ALTER TABLE `image` ADD COLUMN  remoteId INTEGER DEFAULT 0;";
        getImagesDao().executeRaw(sql);
    }

    /**
     * Creates the DAO on the first call and caches it. If getDao throws, the trace is printed,
     * null is returned, and the next call tries again.
     */
    Dao<Conversation, Integer> getConversationsDao() {
        if (conversationsDao == null) {
            try {
                conversationsDao = getDao(Conversation.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return conversationsDao;
    }

    /**
     * Same lazy create-and-cache pattern as getConversationsDao, returning null after a failed
     * getDao.
     */
    Dao<Image, Integer> getImagesDao() {
        if (imagesDao == null) {
            try {
                imagesDao = getDao(Image.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return imagesDao;
    }

    /**
     * Same lazy create-and-cache pattern, for the document table.
     */
    Dao<Document, Integer> getDocumentsDao() {
        if (documentsDao == null) {
            try {
                documentsDao = getDao(Document.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return documentsDao;
    }
}
