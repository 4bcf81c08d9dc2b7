// Stand-in for ActiveAndroid: the table of one Model class (its @Table name and @Column fields, those of
// superclasses included) and the row reads and writes on it.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {

	private static final String ID_COLUMN = "Id";

	private static final Map<Class<?>, TableInfo> sInfos = new HashMap<Class<?>, TableInfo>();

	private final Class<? extends Model> mType;
	private final String mName;
	private final List<Field> mFields = new ArrayList<Field>();

	private TableInfo(Class<? extends Model> type) {
		Table table = type.getAnnotation(Table.class);
		if (table == null) {
			// Throws when there is no @Table; ActiveAndroid instead uses the class's simple name
			// as the table name.
			throw new IllegalArgumentException(type.getName() + " has no @Table");
		}
		mType = type;
		mName = table.name();
		for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getAnnotation(Column.class) != null) {
					sqlType(field);
					field.setAccessible(true);
					mFields.add(field);
				}
			}
		}
	}

	public static TableInfo of(Class<? extends Model> type) {
		synchronized (sInfos) {
			TableInfo info = sInfos.get(type);
			if (info == null) {
				info = new TableInfo(type);
				sInfos.put(type, info);
			}
			return info;
		}
	}

	public String getName() {
		return mName;
	}

	String createSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mName)
				.append(" (").append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : mFields) {
			Column column = field.getAnnotation(Column.class);
			sql.append(", ").append(column.name()).append(' ').append(sqlType(field));
			if (column.unique()) {
				sql.append(" UNIQUE");
			}
		}
		return sql.append(')').toString();
	}

	private static String sqlType(Field field) {
		Class<?> t = field.getType();
		if (t == String.class) {
			return "TEXT";
		}
		if (t == long.class || t == Long.class || t == int.class || t == Integer.class
				|| t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		// Only text, long, int and boolean fields are accepted here; ActiveAndroid also stores
		// floating-point, date, enum and model-reference fields through its type serializers.
		throw new IllegalArgumentException("Unsupported column type " + t.getName() + " of " + field);
	}

	/** Runs a SELECT on this table and makes one model per row. */
	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> select(String sql, String[] args) {
		List<T> models = new ArrayList<T>();
		Cursor cursor = ActiveAndroid.database(this).rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				models.add((T) load(cursor));
			}
		} finally {
			cursor.close();
		}
		return models;
	}

	public void delete(String where, String[] args) {
		ActiveAndroid.database(this).delete(mName, where, args);
	}

	/** Insert without an id, update by id otherwise; a broken UNIQUE column throws android.database.SQLException. */
	void save(Model model) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : mFields) {
				String name = field.getAnnotation(Column.class).name();
				Object value = field.get(model);
				if (value == null) {
					values.putNull(name);
				} else if (value instanceof Boolean) {
					values.put(name, ((Boolean) value) ? 1 : 0);
				} else if (value instanceof Long) {
					values.put(name, (Long) value);
				} else if (value instanceof Integer) {
					values.put(name, (Integer) value);
				} else {
					values.put(name, (String) value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

		SQLiteDatabase db = ActiveAndroid.database(this);
		if (model.getId() == null) {
			model.setId(db.insertOrThrow(mName, null, values));
		} else {
			db.updateWithOnConflict(mName, values, ID_COLUMN + " = ?",
					new String[]{String.valueOf(model.getId())}, SQLiteDatabase.CONFLICT_ABORT);
		}
	}

	private Model load(Cursor cursor) {
		try {
			Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
			constructor.setAccessible(true);
			Model model = constructor.newInstance();
			for (Field field : mFields) {
				int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
				Class<?> t = field.getType();
				if (cursor.isNull(index)) {
					if (!t.isPrimitive()) {
						field.set(model, null);
					}
				} else if (t == String.class) {
					field.set(model, cursor.getString(index));
				} else if (t == long.class || t == Long.class) {
					field.set(model, cursor.getLong(index));
				} else if (t == int.class || t == Integer.class) {
					field.set(model, cursor.getInt(index));
				} else {
					field.set(model, cursor.getLong(index) != 0);
				}
			}
			model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID_COLUMN)));
			return model;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot load a row of " + mName + " into " + mType.getName(), e);
		}
	}
}
