/*
 * Completion callback for background tasks; the int names which task finished, and returnValue
 * carries its result.
 */
package chat.myassistant.task;

public interface TaskCallback {
    public static final int TYPE_HTTP_CALL = 1;
    public static final int TASK_API_CALL = 2;
    public static final int TASK_GENERATE_PDF = 3;
    public static final int TASK_UPLOAD_DOCUMENT = 4;
    public void onTaskCompleted(int taskId, Object returnValue);
}
