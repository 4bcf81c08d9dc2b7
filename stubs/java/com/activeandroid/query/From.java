// Stand-in for ActiveAndroid: a SELECT or DELETE on one model's table. where() and orderBy() change this
// object and return it; where() sets the clause, with its arguments bound as text.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From<T extends Model> {

	private final TableInfo mTable;
	private final boolean mDelete;
	private String mWhere;
	private String[] mArguments;
	private String mOrderBy;

	From(Class<T> type, boolean delete) {
		mTable = TableInfo.of(type);
		mDelete = delete;
	}

	public From<T> where(String clause, Object... args) {
		mWhere = clause;
		mArguments = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			mArguments[i] = String.valueOf(args[i]);
		}
		return this;
	}

	public From<T> orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	/** The matching rows (empty when none); a DELETE removes them and gives an empty list. */
	public List<T> execute() {
		if (mDelete) {
			mTable.delete(mWhere, mArguments);
			return new ArrayList<T>();
		}
		return mTable.select(selectSql(null), mArguments);
	}

	/** The first matching row, or null. */
	public T executeSingle() {
		List<T> rows = mTable.select(selectSql("1"), mArguments);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private String selectSql(String limit) {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(mTable.getName());
		if (mWhere != null) {
			sql.append(" WHERE ").append(mWhere);
		}
		if (mOrderBy != null) {
			sql.append(" ORDER BY ").append(mOrderBy);
		}
		if (limit != null) {
			sql.append(" LIMIT ").append(limit);
		}
		return sql.toString();
	}
}
