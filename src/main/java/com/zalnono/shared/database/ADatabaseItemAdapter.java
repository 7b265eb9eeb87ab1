package com.zalnono.shared.database;

/**
 * Base of the database items: holds the name, the unique ID and the parent.
 */
public abstract class ADatabaseItemAdapter implements IDatabaseItemAdapter {

	private final String name;
	protected final String uniqueID;
	private final IDatabaseItemAdapter parent;

	public ADatabaseItemAdapter(String name, String uniqueID, IDatabaseItemAdapter parent) {
		this.name = name;
		this.uniqueID = uniqueID;
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUniqueID() {
		return uniqueID;
	}

	@Override
	public IDatabaseItemAdapter getParent() {
		return parent;
	}

	/**
	 * The database at the top of the parents; null for an item without one.
	 */
	@Override
	public IDatabaseAdapter getDatabase() {
		return parent == null ? null : parent.getDatabase();
	}
}
