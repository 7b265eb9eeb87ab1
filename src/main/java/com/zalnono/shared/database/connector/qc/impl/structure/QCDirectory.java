/*
 * Models a container whose children are fetched once through the communicator, using this node's
 * unique ID, and then cached. getChildren fills that cache on first use and returns a read-only
 * view of it, and forceReloadIfLoaded walks the same cache to make table children reload. The URL
 * is null, and deletion and closing always report false.
 */
package com.zalnono.shared.database.connector.qc.impl.structure;

import com.zalnono.shared.database.ADatabaseItemAdapter;
import com.zalnono.shared.database.IContainerAdapter;
import com.zalnono.shared.database.IDatabaseItemAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.connector.qc.connection.QCCommunicator;
import com.zalnono.shared.database.exception.ConnectionException;

import java.util.Collections;
import java.util.List;

public class QCDirectory extends ADatabaseItemAdapter implements IContainerAdapter {

	private final QCCommunicator comm;
	/**
	 * Null means not yet fetched; once filled, this class never fetches again.
	 */
	private List<IDatabaseItemAdapter> children = null;

	public QCDirectory(String name, String uniqueID, IDatabaseItemAdapter parent, QCCommunicator comm) {
		super(name, uniqueID, parent);
		this.comm = comm;
	}

	public String getURL() throws ConnectionException {
		return null;
	}

	public boolean canDelete() throws ConnectionException {
		return false;
	}

	public boolean deleteDatabaseItem(IDatabaseItemAdapter dbItem) throws ConnectionException {
		return false;
	}

	public boolean close() throws ConnectionException {
		return false;
	}

	@Override
	public List<? extends IDatabaseItemAdapter> getChildren() throws ConnectionException {
		if (children == null)
			children = comm.getDatabaseChildElements(this, uniqueID);
		
		// Callers get a read-only view, so they cannot change the cache.
		return Collections.unmodifiableList(children);
	}

	/**
	 * Does nothing before the first getChildren call, so it never triggers a server fetch. Cached
	 * children that are not tables are passed over.
	 */
	public void forceReloadIfLoaded() {
		if (children != null){
			for (IDatabaseItemAdapter iDataBaseItem: children){
				if (!(iDataBaseItem instanceof ITableAdapter))
					continue;
				ITableAdapter iTable = (ITableAdapter) iDataBaseItem;
				iTable.forceReloadContent(true);
			}
		}
	}
}
