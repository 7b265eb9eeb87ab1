/*
 * Models a container that never fetches its own children; they arrive through addChildren, which
 * creates the list on first use. getChildren returns that list, empty if nothing was added,
 * forceReloadIfLoaded makes its table children reload, and getProject finds the enclosing project
 * directory.
 */
package com.zalnono.shared.database.connector.qc.impl.structure;

import com.zalnono.shared.database.ADatabaseItemAdapter;
import com.zalnono.shared.database.IContainerAdapter;
import com.zalnono.shared.database.IDatabaseItemAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.connector.qc.connection.QCCommunicator;
import com.zalnono.shared.database.exception.ConnectionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents the Instance Folders in the QC Database
 */
public class QCFolder extends ADatabaseItemAdapter implements IContainerAdapter {

	private final QCCommunicator comm;
	private List<IDatabaseItemAdapter> children = null;

	public QCFolder(String name, String uniqueID, IDatabaseItemAdapter parent, QCCommunicator comm) {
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

	@Override
	public List<? extends IDatabaseItemAdapter> getChildren() throws ConnectionException {
		if (children == null)
			children = new ArrayList<>();

		// Returns the backing list itself, so changes made through it alter this folder's
		// children.
		return children;
	}

	public void addChildren(Collection<? extends IDatabaseItemAdapter> child) {
		if (children == null)
			children = new ArrayList<>();
		// Duplicates are kept.
		children.addAll(child);
	}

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

	public IDatabaseItemAdapter getProject(){
		IDatabaseItemAdapter possibleProject = this.getParent();
		while(!isProject(possibleProject)){			
			possibleProject = possibleProject.getParent();
		}		
		return possibleProject;
	}

	private boolean isProject(IDatabaseItemAdapter possibleProject){
		// A project is a directory whose parent is not the database: under database, directory D,
		// directory P, folder, the walk up from the folder stops at P, since D's parent is the
		// database.
		if(possibleProject instanceof QCDirectory && possibleProject.getParent() != this.getDatabase()){
			return true;
		}
		return false;
	}
}
