// Part of the replacement for the Sprinkles ORM (se.emilsjolander.sprinkles): reads a model class's
// annotations once and moves values between its fields, ContentValues and cursor rows.
package se.emilsjolander.sprinkles;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.sprinkles.annotations.AutoIncrementPrimaryKey;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.DynamicColumn;
import se.emilsjolander.sprinkles.annotations.Index;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

class ModelInfo {

    static class ColumnField {
        final String name;
        final Field field;
        final boolean primaryKey;
        final boolean autoIncrement;
        final boolean index;

        ColumnField(String name, Field field, boolean primaryKey, boolean autoIncrement, boolean index) {
            this.name = name;
            this.field = field;
            this.primaryKey = primaryKey;
            this.autoIncrement = autoIncrement;
            this.index = index;
        }
    }

    private static final Map<Class<?>, ModelInfo> cache = new HashMap<Class<?>, ModelInfo>();

    final String tableName;
    /** Stored columns (@Column), in declaration order. */
    final List<ColumnField> columns = new ArrayList<ColumnField>();
    final List<ColumnField> keys = new ArrayList<ColumnField>();
    ColumnField autoIncrementKey;
    /** Every field a query result may fill, by column name: @Column and @DynamicColumn fields. */
    final Map<String, Field> readable = new HashMap<String, Field>();

    static synchronized ModelInfo from(Class<?> clazz) {
        ModelInfo info = cache.get(clazz);
        if (info == null) {
            info = new ModelInfo(clazz);
            cache.put(clazz, info);
        }
        return info;
    }

    private ModelInfo(Class<?> clazz) {
        Table table = clazz.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no @Table annotation");
        }
        tableName = table.value();
        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        for (Class<?> c = clazz; c != null && c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Column column = f.getAnnotation(Column.class);
                DynamicColumn dynamic = f.getAnnotation(DynamicColumn.class);
                if (column != null) {
                    f.setAccessible(true);
                    boolean auto = f.isAnnotationPresent(AutoIncrementPrimaryKey.class);
                    ColumnField cf = new ColumnField(column.value(), f,
                            auto || f.isAnnotationPresent(PrimaryKey.class), auto, f.isAnnotationPresent(Index.class));
                    columns.add(cf);
                    if (cf.primaryKey) keys.add(cf);
                    if (auto) autoIncrementKey = cf;
                    readable.put(cf.name, f);
                } else if (dynamic != null) {
                    f.setAccessible(true);
                    readable.put(dynamic.value(), f);
                }
            }
        }
    }

    /** SQLite column type from the Java field type. */
    static String sqlType(Class<?> type) {
        if (type == long.class || type == Long.class || type == int.class || type == Integer.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        return "TEXT";
    }

    /** "k1=? and k2=?" over the primary key columns. */
    String keyWhere() {
        StringBuilder sb = new StringBuilder();
        for (ColumnField k : keys) {
            if (sb.length() > 0) sb.append(" and ");
            sb.append(k.name).append("=?");
        }
        return sb.toString();
    }

    String[] keyArgs(Object model) {
        String[] args = new String[keys.size()];
        for (int i = 0; i < args.length; i++) {
            Object v = get(keys.get(i).field, model);
            if (v instanceof Boolean) v = ((Boolean) v) ? 1 : 0;
            args[i] = v == null ? null : String.valueOf(v);
        }
        return args;
    }

    /** Every stored column, nulls included; the auto-increment key only when it has a value. */
    ContentValues toValues(Object model) {
        ContentValues values = new ContentValues();
        for (ColumnField c : columns) {
            Object v = get(c.field, model);
            if (c.autoIncrement && v == null) continue;
            if (v == null) {
                values.putNull(c.name);
            } else if (v instanceof Long) {
                values.put(c.name, (Long) v);
            } else if (v instanceof Integer) {
                values.put(c.name, (Integer) v);
            } else if (v instanceof Short) {
                values.put(c.name, (Short) v);
            } else if (v instanceof Byte) {
                values.put(c.name, (Byte) v);
            } else if (v instanceof Double) {
                values.put(c.name, (Double) v);
            } else if (v instanceof Float) {
                values.put(c.name, (Float) v);
            } else if (v instanceof Boolean) {
                values.put(c.name, ((Boolean) v) ? 1 : 0);
            } else if (v instanceof byte[]) {
                values.put(c.name, (byte[]) v);
            } else {
                values.put(c.name, v.toString());
            }
        }
        return values;
    }

    /** Writes a generated row id back into the auto-increment key field. */
    void setGeneratedId(Object model, long rowId) {
        Field f = autoIncrementKey.field;
        Class<?> t = f.getType();
        try {
            if (t == int.class || t == Integer.class) {
                f.set(model, (int) rowId);
            } else {
                f.set(model, rowId);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Fills the fields whose column is in the current cursor row; other fields keep their defaults. */
    void fill(Object model, Cursor cursor) {
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            Field f = readable.get(names[i]);
            if (f == null) continue;
            Class<?> t = f.getType();
            boolean isNull = cursor.isNull(i);
            if (isNull && t.isPrimitive()) continue;
            Object v;
            if (isNull) {
                v = null;
            } else if (t == long.class || t == Long.class) {
                v = cursor.getLong(i);
            } else if (t == int.class || t == Integer.class) {
                v = cursor.getInt(i);
            } else if (t == short.class || t == Short.class) {
                v = cursor.getShort(i);
            } else if (t == byte.class || t == Byte.class) {
                v = (byte) cursor.getInt(i);
            } else if (t == double.class || t == Double.class) {
                v = cursor.getDouble(i);
            } else if (t == float.class || t == Float.class) {
                v = cursor.getFloat(i);
            } else if (t == boolean.class || t == Boolean.class) {
                v = cursor.getInt(i) != 0;
            } else if (t == byte[].class) {
                v = cursor.getBlob(i);
            } else {
                v = cursor.getString(i);
            }
            try {
                f.set(model, v);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static <T> T newInstance(Class<T> clazz) {
        try {
            java.lang.reflect.Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("cannot create " + clazz.getName(), e);
        }
    }

    private static Object get(Field f, Object model) {
        try {
            return f.get(model);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
