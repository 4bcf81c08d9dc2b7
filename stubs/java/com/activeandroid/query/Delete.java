// Stand-in for ActiveAndroid: starts a DELETE on a model's table (all rows unless a where is added).
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

	public <T extends Model> From<T> from(Class<T> type) {
		return new From<T>(type, true);
	}
}
