package com.zalnono.shared.database.connector.qc.connection;

import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.connector.qc.impl.entity.Requirement;
import com.zalnono.shared.database.connector.qc.impl.entity.Test;
import com.zalnono.shared.database.connector.qc.impl.entity.TestFolder;
import com.zalnono.shared.database.msg.DbMsgService;
import com.zalnono.shared.qualitycenter.client.QCClient;
import com.zalnono.shared.qualitycenter.client.QualityCenterException;
import com.zalnono.shared.qualitycenter.model.Folder;
import com.zalnono.shared.qualitycenter.model.QCEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;

/** Wrapper class for the QCClient */

public class QCConnection {
	/**
	 * Stays null until openConnection runs and again after closeConnection; every query goes
	 * through isConnected before touching it.
	 */
	private QCClient client;
	private final DbMsgService msgService;

	/**
	 * Constructor of the QCConnection class
	 *
	 * @param msgService
	 *            MessageService for exceptions in close connection
	 */
	public QCConnection(DbMsgService msgService) {
		this.msgService = msgService;
	}

	/**
	 * Method to create the connection to QC
	 *
	 * @param hostaddress
	 *            address of the QC server
	 * @param username
	 * @param password
	 * @return true if the connection is openend successfully
	 */

	public boolean openConnection(String hostaddress, String username,
			String password) {

		// Each call builds a new QCClient. If any setup step or login throws, that client stays in
		// the field and isConnected depends on its isLoggedIn().
		try {
			client = new QCClient();
			client.setServer(hostaddress);
			client.setUserName(username);
			client.setPassword(password);
			client.login();
		} catch (Exception e) {
			return false;
		}
		// Success is decided by isLoggedIn, not by login() returning without an exception.
		return client.isLoggedIn();
	}

	/** Method to close the connection to QC */

	public void closeConnection() {
		if (client != null) {
			try {
				client.disconnect();
			} catch (QualityCenterException e) {
				// Disconnect errors go to the message service so closing never throws; the 0 is
				// passed through as given.
				msgService.putMsg(e.getMessage(), 0);
			}
			// Cleared even when disconnect threw, so isConnected is false afterwards and
			// openConnection starts from a new client.
			client = null;
		}
	}

	/**
	 * Method to verify if the connection is already created
	 *
	 * @return true if the connection is already created
	 */

	public boolean isConnected() {
		if (client != null && client.isLoggedIn()) {
			return true;
		}
		return false;
	}

	/**
	 * Method to get all existing Domains
	 *
	 * @return all existing Domains
	 */

	public List<String> getDomains() {
		List<String> retList = new ArrayList<String>();
		if (this.isConnected()) {
			try {
				// Arrays.asList gives a fixed-size list backed by the array, so callers cannot add
				// or remove. The not-connected and failure paths return a modifiable empty
				// ArrayList instead.
				retList = Arrays.asList(client.getDomains());
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}

		return retList;

	}

	/**
	 * Method to get all existing Projects in the specified Domain
	 *
	 * @param domainName
	 *            name of the domain where the projects are searched
	 * @return all existing projects in the specified domain
	 */

	public List<String> getProjects(String domainName) {
		List<String> retList = new ArrayList<String>();
		if (this.isConnected()) {
			try {
				// Same fixed-size list as in getDomains; an empty modifiable list when not
				// connected or on error.
				retList = Arrays.asList(client.getProjects(domainName));
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}
		return retList;
	}

	/**
	 * Method to get the fieldnames (the columnames in QC) of the Requirement
	 * Table
	 *
	 * @param domain
	 *            name of the domain
	 * @param project
	 *            name of the project
	 * @return the fieldnames of the Requirement Table, otherwise an empty map
	 */

	public Map<String, String> getRequirementFieldNames(String domain,
			String project) {
		if (this.isConnected()) {
			try {
				// When not connected or the client throws, an empty map is returned rather than
				// null.
				return client.getRequirementFieldNames(domain, project);
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}
		return new HashMap<String, String>();
	}

	/**
	 * Method to get the fieldnames (the columnames in QC) of the Test Folder
	 * Table
	 *
	 * @param domain
	 *            name of the domain
	 * @param project
	 *            name of the project
	 * @return the fieldnames of the Test Folder Table, otherwise an empty Map
	 */

	public Map<String, String> getTestFolderFieldNames(String domain,
			String project) {
		if (this.isConnected()) {
			try {
				return client.getTestFolderFieldNames(domain, project);
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}
		return new HashMap<String, String>();
	}

	/**
	 * Method to get the fieldnames (the columnames in QC) of the Test Table
	 *
	 * @param domain
	 *            name of the domain
	 * @param project
	 *            name of the project
	 * @return the fieldnames of the Test Table, otherwise an empty Map
	 */

	public Map<String, String> getTestFieldNames(String domain, String project) {
		if (this.isConnected()) {
			try {
				return client.getTestFieldNames(domain, project);
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}
		return new HashMap<String, String>();
	}

	/**
	 * Method to check if the user has the needed permissions
	 *
	 * @param domain
	 * @param project
	 * @param table
	 * @param operation
	 * @return true if there are enough permissions
	 */

	public boolean getPermissions(String domain, String project, String table,
			String operation) {
		if (this.isConnected()) {
			try {
				// Returns false both when the permission is missing and when it could not be
				// checked.
				return client.getPermissions(domain, project, table, operation);
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Returns the client's per-field Boolean edit flags for the table; an empty map when not
	 * connected or on error.
	 */
	public Map<String, Boolean> getFieldEditProp(String domain, String project,
			String table) {
		if (this.isConnected()) {
			try {
				return client.getFieldEditProp(domain, project, table);
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}
		return new HashMap<String, Boolean>();
	}

	/**
	 * Method to get all the Requirement Folders and Requirements
	 *
	 * @param domain
	 * @param project
	 * @param superID
	 *            with this ID the method gets the subfolders and entries
	 * @return a List containing Folders and Requirements, or null on failure
	 * @see Folder.java
	 * @see Requirement.java
	 */

	public List<QCEntity> getRequirements(String domain, String project,
			int superID) {
		if (this.isConnected()) {
			try {
				// Progress is not reported anywhere. Unlike the field-name methods, failure here
				// returns null, so callers must check for it.
				return client.getRequirements(new NullProgressMonitor(), domain, project,
						superID);
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}
		// Null separates failure from a folder that has no children.
		return null;
	}

	/**
	 * Method to get all the Test Folders and Tests
	 *
	 * @param domain
	 * @param project
	 * @param superID
	 *            with this ID the method gets the subfolders and entries
	 * @return a List containing Folders and Tests, or null on failure
	 * @see Folder.java
	 * @see Test.java
	 */
	public List<QCEntity> getTestFolders(String domain, String project,
			int superID) {
		if (this.isConnected()) {
			try {
				// Same contract as getRequirements: null on failure or when not connected.
				return client.getTestFoldersWithTests(new NullProgressMonitor(), domain, project,
						superID);
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Method to get the Requirement Folder Structe The Folders have a hierarchie
	 * Folder contains a List with all subfolders
	 *
	 * @param domain
	 * @param project
	 * @return A List with the root Folders
	 * @see Folder.java
	 */

	public List<Folder> getRequirementFolderStructure(String domain,
			String project) {
		if (this.isConnected()) {
			try {
				return client.getRequirementFolderStructure(domain, project);
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Method to get the Test Folder Struture The Folders have a hierarchie
	 * Folder contains a List with all subfolders
	 *
	 * @param domain
	 * @param project
	 * @return A List with the root Folders
	 * @see Folder.java
	 */

	public List<Folder> getTestFolderStructure(String domain, String project) {
		if (this.isConnected()) {
			try {
				return client.getTestFolderStructure(domain, project);
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Method to delete an Entry in QC
	 *
	 * @param domain
	 * @param project
	 * @param entry
	 *            entry to be deleted
	 * @return true if the entry is successfully deleted
	 * @see ITableEntryAdapter.java
	 */

	public boolean deleteEntry(String domain, String project,
			ITableEntryAdapter entry) {
		if (this.isConnected()) {
			try {
				// Only Requirement, Test and TestFolder are dispatched. Any other type, or a null
				// entry, falls through to false without a server call.
				if (entry instanceof Requirement)
					return client
							.deleteRequirement(domain, project, entry.getID());
				else if (entry instanceof Test)
					return client.deleteTest(domain, project, entry.getID());
				else if (entry instanceof TestFolder)
					return client.deleteTestFolder(domain, project,
							entry.getID());
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Method to set the Attribute of an Entry
	 *
	 * @param domain
	 * @param project
	 * @param entry
	 *            to be changed
	 * @param columnName
	 * @param newValue
	 * @return true if the attribute of the column was changed successfully
	 * @see ITableEntryAdapter.java
	 */

	public boolean setAttribute(String domain, String project,
			ITableEntryAdapter entry, String columnName, String newValue) {
		if (this.isConnected()) {
			try {
				// Same dispatch as deleteEntry; other entry types return false and nothing is
				// written.
				if (entry instanceof Requirement) {
					return client.setRequirementAttribute(domain, project,
							entry.getID(), columnName, newValue);
				} else if (entry instanceof Test) {
					return client.setTestAttribute(domain, project,
							entry.getID(), columnName, newValue);
				} else if (entry instanceof TestFolder) {
					return client.setTestFolderAttribute(domain, project,
							entry.getID(), columnName, newValue);
				}
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Method to add an Requirement with the ParentID
	 *
	 * @param name
	 * @param domain
	 * @param project
	 * @param parentID
	 * @return the Requirement if the method was sucessfully
	 * @see Requirement.java
	 */

	public QCEntity addRequirementByParentID(String name, String domain,
			String project, String parentID) {
		if (this.isConnected()) {
			try {
				// The parent ID is passed as a String here, while getRequirements takes an int.
				return client.addRequirementByParentID(name, domain, project,
						parentID);
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Method to add a Test with the ParentID
	 *
	 * @param name
	 * @param domain
	 * @param project
	 * @param parentID
	 * @return the Test if the method was sucessfully
	 */

	public QCEntity addTestByParentID(String name, String domain,
			String project, String parentID) {
		if (this.isConnected()) {
			try {
				return client.addTestbyParentID(name, domain, project, parentID);
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 *
	 * @param qcEntities
	 * @param domain
	 * @param project
	 * @return true, if all tableEntryAdapter could be locked
	 * @see ITableEntryAdapter.java
	 */
	
	public boolean lockTableEntries(ArrayList<QCEntity> qcEntities, String domain, String project) {
		if(this.isConnected()){
			try {
				// False covers both a refused lock and no connection.
				return client.lockEntities(qcEntities, domain, project);
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Removes the locks of the listed TableEntryAdapters
	 * 
	 * @param qcEntities
	 * @param domain
	 * @param project
	 */
	public void removeLocks(ArrayList<QCEntity> qcEntities, String domain, String project){
		if(this.isConnected()){
			try {
				// Errors are only printed; the caller gets no result telling whether the locks
				// were removed.
				client.removeLocksFromEntities(qcEntities, domain, project);
			} catch (QualityCenterException e) {
				e.printStackTrace();
			}
		}
	}
}
