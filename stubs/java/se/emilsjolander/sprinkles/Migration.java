// Replacement for Sprinkles' Migration (se.emilsjolander.sprinkles): statements built from a model's
// annotations. They are idempotent, because the app runs the same migration at every start.
package se.emilsjolander.sprinkles;

import java.util.ArrayList;
import java.util.List;

public class Migration {

    final List<String> statements = new ArrayList<String>();

    public void createTable(Class<? extends Model> clazz) {
        ModelInfo info = ModelInfo.from(clazz);
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(info.tableName).append(" (");
        for (int i = 0; i < info.columns.size(); i++) {
            ModelInfo.ColumnField c = info.columns.get(i);
            if (i > 0) sb.append(", ");
            sb.append(c.name).append(' ').append(ModelInfo.sqlType(c.field.getType()));
            if (c.autoIncrement) {
                sb.append(" PRIMARY KEY AUTOINCREMENT");
            }
        }
        if (info.autoIncrementKey == null && !info.keys.isEmpty()) {
            sb.append(", PRIMARY KEY(");
            for (int i = 0; i < info.keys.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(info.keys.get(i).name);
            }
            sb.append(')');
        }
        sb.append(')');
        statements.add(sb.toString());
        for (ModelInfo.ColumnField c : info.columns) {
            if (c.index) {
                statements.add("CREATE INDEX IF NOT EXISTS " + info.tableName + "_" + c.name
                        + " ON " + info.tableName + " (" + c.name + ")");
            }
        }
    }

    public void dropTable(Class<? extends Model> clazz) {
        statements.add("DROP TABLE IF EXISTS " + ModelInfo.from(clazz).tableName);
    }
}
