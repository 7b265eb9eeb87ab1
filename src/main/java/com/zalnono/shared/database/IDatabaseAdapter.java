/*
 * Contract for a database connector that the framework configures, connects and then browses as a
 * tree of items. Through it the framework also creates tables and links, reads favourites and
 * reaches the event controller that passes events to listeners.
 */
package com.zalnono.shared.database;

import com.zalnono.shared.database.events.IDbEventControler;
import com.zalnono.shared.database.exception.ConnectionException;
import com.zalnono.shared.database.msg.DbMsgService;

import java.util.List;
import java.util.Map;

/**
 * A database connector as the loading program sees it: init, setParams, connect, then browse
 * from getChildren.
 */
public interface IDatabaseAdapter extends IContainerAdapter {

	void setParams(Map<String, String> params);

	Map<String, String> getParams();

	void init(DbMsgService msgService);

	/**
	 * connect and disconnect report success as a boolean rather than throwing, while the lookup
	 * and creation methods below signal failure with ConnectionException.
	 */
	boolean connect();

	boolean disconnect();

	boolean isConnected();

	String getDatabaseType();

	<T extends IDatabaseItemAdapter> T getDatabaseItemByPath(String itemPath, Class<T> type)
			throws ConnectionException;

	/**
	 * Looks an item up by the string its getUniqueID returns, whereas getDatabaseItemByPath
	 * resolves a path and narrows the result to the requested type.
	 */
	IDatabaseItemAdapter getDatabaseItemByUniqueIdentifier(String uniqueID) throws ConnectionException;

	ITableAdapter copyTable(ITableAdapter srcModule, String tgtTablePath) throws ConnectionException;

	List<IContainerAdapter> getRootElements();

	boolean isFileSystem();

	List<String> getSupportedFileExtensions();

	ILinkAdapter createLink(ITableEntryAdapter sourceEntry, ITableEntryAdapter targetEntry,
			ILinkTableAdapter linkTable) throws ConnectionException;

	boolean deleteLink(ILinkAdapter linkEntry) throws ConnectionException;

	IDbEventControler getEventCtrl();

	ITableAdapter createTable(IContainerAdapter parent, String name) throws ConnectionException;

	boolean stealLock(ITableAdapter table) throws ConnectionException;

	List<? extends IFavoriteAdapter> getFavorites() throws ConnectionException;

	long getCurrentRights(long currentRights, Object type);
}
