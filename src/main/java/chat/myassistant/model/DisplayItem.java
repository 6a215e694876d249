/*
 * Common type for anything that can report a creation date.
 */
package chat.myassistant.model;

import java.util.Date;

public interface DisplayItem {
    Date getCreatedOn();
}
