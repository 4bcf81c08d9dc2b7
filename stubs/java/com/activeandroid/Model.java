// Stand-in for ActiveAndroid: base class of stored models; a row of the model's table, keyed by the "Id" column.
package com.activeandroid;

public abstract class Model {

	/** Local row id; null until the first save. Transient so that Gson neither reads nor writes it. */
	private transient Long mId;

	public final Long getId() {
		return mId;
	}

	void setId(Long id) {
		mId = id;
	}

	/**
	 * Inserts the row when it has no id yet, otherwise updates the row with that id. Breaking a
	 * unique column throws android.database.SQLException and leaves the object as it was.
	 */
	public final void save() {
		TableInfo.of(getClass()).save(this);
	}
}
