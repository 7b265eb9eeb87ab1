package com.zalnono.shared.database.connector.qc.impl.database;

import com.zalnono.shared.database.ADatabaseItemAdapter;
import com.zalnono.shared.database.IContainerAdapter;
import com.zalnono.shared.database.IDatabaseAdapter;
import com.zalnono.shared.database.IDatabaseItemAdapter;
import com.zalnono.shared.database.IFavoriteAdapter;
import com.zalnono.shared.database.ILinkAdapter;
import com.zalnono.shared.database.ILinkTableAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.connector.qc.connection.QCCommunicator;
import com.zalnono.shared.database.events.DbEventControler;
import com.zalnono.shared.database.events.IDbEventControler;
import com.zalnono.shared.database.exception.ConnectionException;
import com.zalnono.shared.database.msg.DbMsgService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QCDatabase extends ADatabaseItemAdapter implements IDatabaseAdapter {

	/**
	 * ID: Host of the QualityCenter Server
	 */
	public static final String ID_HOST = "host";
	/**
	 * ID: Username of the Account, used to access the QualityCenter Server
	 */
	public static final String ID_USERNAME = "username";
	/**
	 * ID: Password of the Account accessing the QualityCenter Server
	 */
	public static final String ID_PASSWORD = "password";

	public static final String dbID = "qc";

	private List<IDatabaseItemAdapter> children;
	private Map<String, String> params;
	private DbEventControler eventCtrl;
	private QCCommunicator comm;

	/**
	 * The unique ID "QC:" is also returned as the URL and used as the key for fetching the root
	 * children.
	 */
	public QCDatabase() {
		super("QC", "QC:", null);
	}

	@Override
	public String getURL() throws ConnectionException {
		return uniqueID;
	}

	@Override
	public boolean canDelete() throws ConnectionException {
		return false;
	}

	@Override
	public boolean deleteDatabaseItem(IDatabaseItemAdapter dbItem)
			throws ConnectionException {
		return false;
	}

	@Override
	public List<? extends IDatabaseItemAdapter> getChildren()
			throws ConnectionException {
		// Children are fetched once and cached. Callers only get a read-only view, so use
		// forceReloadIfLoaded to refresh the list.
		if (children == null)
			children = comm.getDatabaseChildElements(this, uniqueID);
		return Collections.unmodifiableList(children);
	}

	/**
	 * Drops the cache and refetches it at once. On a connection failure the trace is printed and
	 * children stays null, so the next getChildren call tries again.
	 */
	public void forceReloadIfLoaded() {
		children = null;
		try {
			getChildren();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setParams(Map<String, String> params) {
		// A key that is missing from params is passed on to the communicator as null.
		this.params = params;
		comm.setConnectionParams(params.get(ID_HOST), params.get(ID_USERNAME),
				params.get(ID_PASSWORD));
	}

	@Override
	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * Must run before setParams, connect or getChildren, because the communicator is created here.
	 * Calling it again replaces both the communicator and the event controller.
	 */
	@Override
	public void init(DbMsgService msgService) {
		comm = new QCCommunicator(this, msgService);
		eventCtrl = new DbEventControler();
	}

	@Override
	public boolean connect() {
		return comm.connect();
	}

	@Override
	public boolean disconnect() {
		return comm.disconnect();
	}

	@Override
	public boolean isConnected() {
		return comm.isConnected();
	}

	@Override
	public IDatabaseAdapter getDatabase() {
		return this;
	}

	@Override
	public String getDatabaseType() {
		return dbID;
	}

	/**
	 * Resolves a slash-separated path of names, starting among the root children. For
	 * "Tests/Unit/Login", "Tests" is matched at the root, "Unit" inside it, and "Login" is
	 * returned only if it is the last segment and an instance of type. Only a later segment can be
	 * returned, so a single-segment path yields null, as does a segment that matches no child.
	 */
	@Override
	public <T extends IDatabaseItemAdapter> T getDatabaseItemByPath(
			String itemPath, Class<T> type) throws ConnectionException {
		List<String> splittedPath = new ArrayList<String>(Arrays.asList(itemPath
				.split("/")));
		Iterator<String> iterator = splittedPath.iterator();

		IContainerAdapter currentItem = null;
		String currentPathElem = null;
		// A path made only of slashes, such as "/", splits into no elements and ends here with
		// null.
		if (iterator.hasNext())
			currentPathElem = iterator.next();
		else
			return null;

		for (IDatabaseItemAdapter child : getChildren())
			if (child.getName().equals(currentPathElem)) {
				// The root children are domains, which are containers.
				currentItem = (IContainerAdapter) child;
				break;
			}

		// first path element not found among the root children
		if (currentItem == null)
			return null;

		while (iterator.hasNext()) {
			currentPathElem = iterator.next();
			IContainerAdapter container = currentItem;
			search: for (IDatabaseItemAdapter child : currentItem.getChildren())
				if (child.getName().equals(currentPathElem)) {
					// A last-segment match of the wrong type, or a match to step into that is no
					// container, is not returned; it ends in null.
					if (!iterator.hasNext() && type.isAssignableFrom(child.getClass()))
						return type.cast(child);
					if (!iterator.hasNext() || !(child instanceof IContainerAdapter))
						return null;
					currentItem = (IContainerAdapter) child;
					break search;
				}
			if (currentItem == container)
				return null;
		}
		return null;
	}

	@Override
	public IDatabaseItemAdapter getDatabaseItemByUniqueIdentifier(
			String uniqueID) throws ConnectionException {
		return null;
	}

	@Override
	public ITableAdapter copyTable(ITableAdapter srcModule, String tgtTablePath)
			throws ConnectionException {
		return null;
	}

	/**
	 * This database is the only root element. A new list is built on every call.
	 */
	@Override
	public List<IContainerAdapter> getRootElements() {
		ArrayList<IContainerAdapter> retList = new ArrayList<IContainerAdapter>();
		retList.add(this);
		return retList;
	}

	@Override
	public boolean isFileSystem() {
		return false;
	}

	@Override
	public List<String> getSupportedFileExtensions() {
		return new ArrayList<>();
	}

	@Override
	public ILinkAdapter createLink(ITableEntryAdapter sourceEntry,
			ITableEntryAdapter targetEntry, ILinkTableAdapter linkTable)
			throws ConnectionException {
		return null;
	}

	@Override
	public boolean deleteLink(ILinkAdapter linkEntry)
			throws ConnectionException {
		return false;
	}

	@Override
	public IDbEventControler getEventCtrl() {
		return eventCtrl;
	}

	@Override
	public ITableAdapter createTable(IContainerAdapter parent, String name)
			throws ConnectionException {
		return null;
	}

	@Override
	public boolean stealLock(ITableAdapter table) throws ConnectionException {
		return false;
	}

	@Override
	public List<? extends IFavoriteAdapter> getFavorites()
			throws ConnectionException {
		return Collections.emptyList();
	}

	@Override
	public long getCurrentRights(long currentRights, Object type) {
		return 0;
	}
	
	public boolean supportsVersion() {
		try {
			throw new ConnectionException("Not yet implemented");
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean canCreateTableAdapater(IContainerAdapter parent) {
		try {
			throw new ConnectionException("Not yet implemented");
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
