// Stand-in for ActiveAndroid's Delete query (com.activeandroid, not served): see ActiveAndroid.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table, true);
    }
}
