// Replacement for Sprinkles' ManyQuery (se.emilsjolander.sprinkles): a query for a list of models.
package se.emilsjolander.sprinkles;

public class ManyQuery<T extends Model> {

    private final Class<T> clazz;
    private final String sql;
    private final Object[] args;

    ManyQuery(Class<T> clazz, String sql, Object... args) {
        this.clazz = clazz;
        this.sql = sql;
        this.args = args;
    }

    public CursorList<T> get() {
        return new CursorList<T>(Query.load(clazz, sql, args, -1));
    }
}
