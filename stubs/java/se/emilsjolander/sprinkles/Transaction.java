// Replacement for Sprinkles' Transaction (se.emilsjolander.sprinkles): a transaction on the shared database handle,
// so queries and saves made on the same thread while it is open belong to it.
package se.emilsjolander.sprinkles;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class Transaction {

    private final SQLiteDatabase db;
    private boolean successful;

    public Transaction() {
        db = Sprinkles.getDatabase();
        db.beginTransaction();
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    /** Commits when marked successful, otherwise rolls back. */
    public void finish() {
        if (successful) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();
    }

    /** A null where deletes every row. */
    public int delete(String table, String where) {
        return db.delete(table, where, null);
    }

    /** A null where updates every row. */
    public int update(String table, ContentValues values, String where) {
        return db.update(table, values, where, null);
    }
}
