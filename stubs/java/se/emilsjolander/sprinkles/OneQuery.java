// Replacement for Sprinkles' OneQuery (se.emilsjolander.sprinkles): a query for a single model.
package se.emilsjolander.sprinkles;

import java.util.List;

public class OneQuery<T extends Model> {

    private final Class<T> clazz;
    private final String sql;
    private final Object[] args;

    OneQuery(Class<T> clazz, String sql, Object[] args) {
        this.clazz = clazz;
        this.sql = sql;
        this.args = args;
    }

    /** The first row, or null when there is none. */
    public T get() {
        List<T> rows = Query.load(clazz, sql, args, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
