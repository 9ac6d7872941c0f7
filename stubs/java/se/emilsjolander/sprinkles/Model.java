// Replacement for Sprinkles' Model (se.emilsjolander.sprinkles): the base of the app's table classes. save() is an
// insert-or-update by primary key that writes every @Column field (nulls included).
package se.emilsjolander.sprinkles;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class Model {

    public interface OnDeletedCallback {
        void onDeleted();
    }

    /** The async saves and deletes run one after another, in the order they were asked for. */
    private static final Executor background = Executors.newSingleThreadExecutor();

    /** Whether a row with this model's primary key is stored. */
    public boolean exists() {
        ModelInfo info = ModelInfo.from(getClass());
        String[] args = info.keyArgs(this);
        for (String a : args) {
            if (a == null) return false;
        }
        Cursor c = Sprinkles.getDatabase().rawQuery(
                "select 1 from " + info.tableName + " where " + info.keyWhere() + " limit 1", args);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Unlike Sprinkles' save(), this stub runs no isValid() check and calls no beforeCreate() or
     * beforeSave() hook.
     */
    public boolean save() {
        ModelInfo info = ModelInfo.from(getClass());
        SQLiteDatabase db = Sprinkles.getDatabase();
        boolean exists = exists();
        ContentValues values = info.toValues(this);
        if (exists) {
            db.update(info.tableName, values, info.keyWhere(), info.keyArgs(this));
        } else {
            long rowId = db.insert(info.tableName, null, values);
            if (rowId == -1) return false;
            if (info.autoIncrementKey != null) {
                info.setGeneratedId(this, rowId);
            }
        }
        return true;
    }

    /** The transaction shares the database handle, so the save is part of it. */
    public boolean save(Transaction t) {
        return save();
    }

    public void saveAsync() {
        background.execute(new Runnable() {
            @Override
            public void run() {
                save();
            }
        });
    }

    /**
     * Unlike Sprinkles' delete(), this stub calls no afterDelete() hook.
     */
    public void delete() {
        ModelInfo info = ModelInfo.from(getClass());
        Sprinkles.getDatabase().delete(info.tableName, info.keyWhere(), info.keyArgs(this));
    }

    public void delete(Transaction t) {
        delete();
    }

    public void deleteAsync() {
        deleteAsync(null);
    }

    /** The callback runs on the main thread once the row is gone. */
    public void deleteAsync(final OnDeletedCallback callback) {
        background.execute(new Runnable() {
            @Override
            public void run() {
                delete();
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDeleted();
                        }
                    });
                }
            }
        });
    }
}
