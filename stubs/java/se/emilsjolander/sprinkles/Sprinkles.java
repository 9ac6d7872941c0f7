// Replacement for the Sprinkles ORM (se.emilsjolander.sprinkles) over android.database.sqlite: holds the one
// database handle that models, queries and transactions share, and runs migrations.
package se.emilsjolander.sprinkles;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Sprinkles {

    private static Sprinkles instance;

    private final Context context;
    private final String databaseName;
    private final SQLiteOpenHelper helper;

    private Sprinkles(Context context, String databaseName, int version) {
        this.context = context.getApplicationContext();
        this.databaseName = databaseName;
        this.helper = new SQLiteOpenHelper(context.getApplicationContext(), databaseName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables come from the migrations the app runs with execMigration
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Opens the database; calling it again with the same name and application keeps the open handle.
     */
    public static synchronized Sprinkles init(Context context, String databaseName, int version) {
        if (instance == null || !instance.databaseName.equals(databaseName)
                || instance.context != context.getApplicationContext()) {
            if (instance != null) {
                instance.helper.close();
            }
            instance = new Sprinkles(context, databaseName, version);
        }
        return instance;
    }

    public static synchronized Sprinkles getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Sprinkles.init has not been called");
        }
        return instance;
    }

    /**
     * Runs the migration's statements right away, in one transaction.
     */
    public void execMigration(Migration migration) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (String sql : migration.statements) {
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    static SQLiteDatabase getDatabase() {
        return getInstance().helper.getWritableDatabase();
    }
}
