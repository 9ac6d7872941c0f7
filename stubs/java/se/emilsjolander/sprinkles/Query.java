// Replacement for Sprinkles' Query (se.emilsjolander.sprinkles): raw SQL over a model's table. The args are
// bound as parameters, numbers as numbers and the rest as text.
package se.emilsjolander.sprinkles;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.util.ArrayList;
import java.util.List;

public final class Query {

    private Query() {
    }

    public static <T extends Model> OneQuery<T> one(Class<T> clazz, String sql, Object... args) {
        return new OneQuery<T>(clazz, sql, args);
    }

    public static <T extends Model> ManyQuery<T> many(Class<T> clazz, String sql, Object... args) {
        return new ManyQuery<T>(clazz, sql, args);
    }

    /** Runs the query and maps at most max rows (all when max < 0) to models; the cursor is closed. */
    static <T extends Model> List<T> load(Class<T> clazz, String sql, final Object[] args, int max) {
        ModelInfo info = ModelInfo.from(clazz);
        Cursor cursor = Sprinkles.getDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                bind(query, args);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
        List<T> result = new ArrayList<T>();
        try {
            while ((max < 0 || result.size() < max) && cursor.moveToNext()) {
                T model = ModelInfo.newInstance(clazz);
                info.fill(model, cursor);
                result.add(model);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static void bind(SQLiteQuery query, Object[] args) {
        if (args == null) return;
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            int index = i + 1;
            if (a == null) {
                query.bindNull(index);
            } else if (a instanceof Long || a instanceof Integer || a instanceof Short || a instanceof Byte) {
                query.bindLong(index, ((Number) a).longValue());
            } else if (a instanceof Boolean) {
                query.bindLong(index, ((Boolean) a) ? 1 : 0);
            } else if (a instanceof Double || a instanceof Float) {
                query.bindDouble(index, ((Number) a).doubleValue());
            } else if (a instanceof byte[]) {
                query.bindBlob(index, (byte[]) a);
            } else {
                query.bindString(index, a.toString());
            }
        }
    }
}
