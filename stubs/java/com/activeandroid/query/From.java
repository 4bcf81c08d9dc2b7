// Stand-in for ActiveAndroid: a SELECT or DELETE on one model's table. where() and orderBy() change this
// object and return it; several where clauses are ANDed; arguments are bound as text (booleans as 1/0).
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From<T extends Model> {

	private final TableInfo mTable;
	private final boolean mDelete;
	private final StringBuilder mWhere = new StringBuilder();
	private final List<String> mArguments = new ArrayList<String>();
	private String mOrderBy;

	From(Class<T> type, boolean delete) {
		mTable = TableInfo.of(type);
		mDelete = delete;
	}

	public From<T> where(String clause) {
		return where(clause, new Object[0]);
	}

	public From<T> where(String clause, Object... args) {
		if (mWhere.length() > 0) {
			mWhere.append(" AND ");
		}
		mWhere.append('(').append(clause).append(')');
		for (Object arg : args) {
			if (arg instanceof Boolean) {
				mArguments.add(((Boolean) arg) ? "1" : "0");
			} else {
				mArguments.add(String.valueOf(arg));
			}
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
			mTable.delete(mWhere.length() > 0 ? mWhere.toString() : null, arguments());
			return new ArrayList<T>();
		}
		return mTable.select(selectSql(null), arguments());
	}

	/** The first matching row, or null. */
	public T executeSingle() {
		if (mDelete) {
			execute();
			return null;
		}
		List<T> rows = mTable.select(selectSql("1"), arguments());
		return rows.isEmpty() ? null : rows.get(0);
	}

	private String selectSql(String limit) {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(mTable.getName());
		if (mWhere.length() > 0) {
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

	private String[] arguments() {
		return mArguments.isEmpty() ? null : mArguments.toArray(new String[mArguments.size()]);
	}
}
