// Replacement for Sprinkles' CursorList (se.emilsjolander.sprinkles): the rows of a ManyQuery, read in full when
// the query runs so the cursor is already closed.
package se.emilsjolander.sprinkles;

import java.util.ArrayList;
import java.util.List;

public class CursorList<T extends Model> {

    private final List<T> rows;

    CursorList(List<T> rows) {
        this.rows = rows;
    }

    /** A new list the caller may change; empty when there were no rows. */
    public List<T> asList() {
        return new ArrayList<T>(rows);
    }
}
