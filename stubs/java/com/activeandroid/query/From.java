// Stand-in for ActiveAndroid's From clause (com.activeandroid, not served): see ActiveAndroid.
package com.activeandroid.query;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The rows of one table, narrowed by where clauses (joined with AND) whose "?" take the given
 * values: booleans as 1/0, dates as milliseconds, enums by name, models by Id.
 */
public final class From<T extends Model> {

    private final Class<T> table;
    private final boolean delete;
    private final List<String> clauses = new ArrayList<>();
    private final List<String> args = new ArrayList<>();
    private String orderBy;

    From(Class<T> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    public From<T> where(String clause, Object... values) {
        clauses.add("(" + clause + ")");
        for (Object value : values) {
            args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0")
                    : value instanceof Date ? String.valueOf(((Date) value).getTime())
                    : value instanceof Enum ? ((Enum<?>) value).name()
                    : value instanceof Model ? String.valueOf(((Model) value).getId())
                    : String.valueOf(value));
        }
        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** The rows found; a Delete removes them and answers an empty list. */
    public List<T> execute() {
        String where = clauses.isEmpty() ? null : String.join(" AND ", clauses);
        String[] values = args.toArray(new String[0]);
        if (delete) {
            Model.delete(table, where, values);
            return Collections.emptyList();
        }
        return Model.query(table, where, values, orderBy, new HashMap<>());
    }

    public T executeSingle() {
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
