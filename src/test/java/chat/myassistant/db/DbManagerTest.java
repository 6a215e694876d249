/*
 * Exercises DbManager's SQLite storage through its singleton. It covers conversation queries by
 * group and status, documents kept under a given id, and opening a version-3 database file. The
 * conversation helper builds and persists each row, so createdOn, not insert order, sets the time
 * order the queries return. The upgrade test first writes an old schema and one row under the name
 * chatassistant.sql with plain SQLiteDatabase. It then persists and reads through DbManager,
 * expecting the new columns to work and the old row to remain.
 */
package chat.myassistant.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import chat.myassistant.AppTestSupport;
import chat.myassistant.model.Conversation;
import chat.myassistant.model.Document;
import chat.myassistant.model.Image;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbManagerTest extends AppTestSupport {

    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 3600 * 1000L;
    /**
     * Fixed once per test instance, so every row time is an exact offset from the same instant.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Only rows with status 2 are returned by the queries below; status 0 and 1 rows stay out of
     * every result shown.
     */
    private static Conversation conversation(int groupId, int status, long time, String question) {
        Conversation c = new Conversation();
        c.setGroupId(groupId);
        c.setStatus(status);
        c.setCreatedOn(new Date(time));
        c.setQuestion(question);
        DbManager.getInstance().persistConversation(c);
        return c;
    }

    /**
     * Joins the questions with spaces, so a whole result order is compared as one string.
     */
    private static String questions(List<Conversation> list) {
        StringBuilder sb = new StringBuilder();
        for (Conversation c : list) sb.append(c.getQuestion()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void conversationQueriesKeepOnlyCompletedRows() {
        DbManager db = DbManager.getInstance();
        conversation(2, 2, now - 7 * HOUR, "g2-7");
        conversation(1, 2, now - 8 * HOUR, "g1-8");
        conversation(2, 2, now - 5 * HOUR, "g2-5");
        conversation(1, 0, now - 1 * HOUR, "g1-pending");
        conversation(3, 2, now - 9 * HOUR, "g3-9");
        conversation(3, 1, now - 2 * HOUR, "g3-failed");

        // history: the latest completed row of each group, newest group first
        assertEquals("g2-5 g1-8 g3-9", questions(db.getHistoryConversations()));
        // All completed rows come newest first: 5, 7, 8 and 9 hours old.
        assertEquals("g2-5 g2-7 g1-8 g3-9", questions(db.getConversations(-1, -1, false)));
        // With group 2 and true, that group's rows come oldest first.
        assertEquals("g2-7 g2-5", questions(db.getConversations(-1, 2, true)));
        // With 2 as the first argument and no group, only the two newest completed rows come back.
        assertEquals("g2-5 g2-7", questions(db.getConversations(2, -1, false)));
        // Counting from exactly seven hours ago gives 2, g2-7 and g2-5, so the boundary row is
        // included and the newer pending and failed rows are not.
        assertEquals(2, db.getConversationCount(new Date(now - 7 * HOUR)));

        // every row of the group goes, the failed one too, so group 2 becomes the highest
        db.deleteConversationsByGroup(3);
        assertEquals(2, db.getMaxConversationGroupId());
        assertEquals("g2-5 g1-8", questions(db.getHistoryConversations()));
    }

    @Test
    public void documentKeepsServerId() {
        DbManager db = DbManager.getInstance();
        Document doc = new Document();
        // The id set before persisting is kept and read back as 57, and the max document group
        // becomes 4.
        doc.setId(57);
        doc.setName("a.pdf");
        doc.setGroupId(4);
        doc.setStatus(2);
        doc.setCreatedOn(new Date(now));
        db.persistDocument(doc);

        List<Document> docs = db.getDocuments(-1, 4, false);
        assertEquals(1, docs.size());
        assertEquals(57, docs.get(0).getId());
        assertEquals("a.pdf", docs.get(0).getName());
        assertEquals(4, db.getMaxDocumentGroupId());
        // A group with no documents gives an empty list.
        assertEquals(0, db.getDocuments(-1, 5, false).size());
    }

    @Test
    public void upgradeFromVersion3AddsColumns() {
        Context context = RuntimeEnvironment.getApplication();
        // Created under the database file name DbManager uses, with version 3 set so that
        // DbManager sees an older schema.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("chatassistant.sql"), null);
        old.execSQL("CREATE TABLE `conversation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `question` VARCHAR,"
                + " `answer` VARCHAR, `aid` INTEGER, `createdOn` VARCHAR, `status` INTEGER, `source` VARCHAR,"
                + " `engine` VARCHAR)");
        old.execSQL("CREATE TABLE `image` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `prompt` VARCHAR,"
                + " `createdOn` VARCHAR, `status` INTEGER, `source` VARCHAR, `groupId` INTEGER, `url` VARCHAR,"
                + " `path` VARCHAR)");
        // The old conversation row has no group column, and the assertion below finds it in group
        // 0.
        old.execSQL("INSERT INTO `conversation` (question, answer, aid, createdOn, status) VALUES (?, ?, ?, ?, ?)",
                new Object[]{"old", "kept", 1, "2020-01-01 10:00:00.000000", 2});
        old.setVersion(3);
        old.close();

        DbManager db = DbManager.getInstance();
        Conversation c = new Conversation();
        c.setQuestion("new");
        c.setAid(2);
        c.setGroupId(7);
        // groupId and remoteId are not in the version-3 conversation table, so reading them back
        // shows the columns were added.
        c.setRemoteId(99);
        c.setStatus(2);
        c.setCreatedOn(new Date(now));
        db.persistConversation(c);

        Conversation back = db.getConversations(-1, 7, false).get(0);
        assertEquals(2, back.getAid());
        assertEquals(99, back.getRemoteId());
        // the old row is kept, in group 0
        assertEquals("kept", db.getConversations(-1, 0, false).get(0).getAnswer());

        Image image = new Image();
        // remoteId is not in the version-3 image table either.
        image.setRemoteId(5);
        image.setStatus(2);
        image.setCreatedOn(new Date(now));
        db.persistImage(image);
        assertEquals(5, db.getImages(-1).get(0).getRemoteId());

        // The version-3 file has no document table, yet a document with a data value is stored and
        // read back.
        Document doc = new Document();
        doc.setId(3);
        doc.setStatus(2);
        doc.setData("https://example.org/");
        db.persistDocument(doc);
        assertEquals("https://example.org/", db.getDocuments(-1, -1, false).get(0).getData());
    }
}
