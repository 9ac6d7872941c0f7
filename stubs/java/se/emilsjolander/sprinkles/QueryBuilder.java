// Replacement for the QueryBuilder of the Sprinkles fork the app used (se.emilsjolander.sprinkles):
// "select * from <table> [where (a) and (b)] [order by o] [limit n]". Each call changes this builder.
package se.emilsjolander.sprinkles;

import java.util.ArrayList;
import java.util.List;

public class QueryBuilder<T extends Model> {

    private final Class<T> clazz;
    private final List<String> wheres = new ArrayList<String>();
    private String order;
    private int limit = -1;

    private QueryBuilder(Class<T> clazz) {
        this.clazz = clazz;
    }

    public static <T extends Model> QueryBuilder<T> create(Class<T> clazz) {
        return new QueryBuilder<T>(clazz);
    }

    /** Adds a condition; all conditions must hold. */
    public QueryBuilder<T> where(String clause) {
        wheres.add(clause);
        return this;
    }

    public QueryBuilder<T> order(String orderBy) {
        this.order = orderBy;
        return this;
    }

    public QueryBuilder<T> limit(int n) {
        this.limit = n;
        return this;
    }

    public List<T> list() {
        StringBuilder sql = new StringBuilder("select * from ").append(ModelInfo.from(clazz).tableName);
        for (int i = 0; i < wheres.size(); i++) {
            sql.append(i == 0 ? " where (" : " and (").append(wheres.get(i)).append(')');
        }
        if (order != null) {
            sql.append(" order by ").append(order);
        }
        if (limit >= 0) {
            sql.append(" limit ?");
            return Query.load(clazz, sql.toString(), new Object[]{limit}, -1);
        }
        return Query.load(clazz, sql.toString(), null, -1);
    }
}
