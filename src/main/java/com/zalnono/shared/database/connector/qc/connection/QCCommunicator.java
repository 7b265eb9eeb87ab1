package com.zalnono.shared.database.connector.qc.connection;

import com.zalnono.shared.database.IDatabaseItemAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.connector.qc.impl.database.QCDatabase;
import com.zalnono.shared.database.connector.qc.impl.database.QCReqDatabase;
import com.zalnono.shared.database.connector.qc.impl.database.QCTestsDatabase;
import com.zalnono.shared.database.connector.qc.impl.entity.Requirement;
import com.zalnono.shared.database.connector.qc.impl.entity.Test;
import com.zalnono.shared.database.connector.qc.impl.entity.TestFolder;
import com.zalnono.shared.database.connector.qc.impl.structure.QCDirectory;
import com.zalnono.shared.database.connector.qc.impl.structure.QCFolder;
import com.zalnono.shared.database.connector.qc.impl.table.QCRequirementsTable;
import com.zalnono.shared.database.connector.qc.impl.table.QCTestsTable;
import com.zalnono.shared.database.events.DbEvent;
import com.zalnono.shared.database.events.IDbEvent;
import com.zalnono.shared.database.exception.ConnectionClosedException;
import com.zalnono.shared.database.exception.ConnectionException;
import com.zalnono.shared.database.exception.InvalidArgumentException;
import com.zalnono.shared.database.msg.DbMsgService;
import com.zalnono.shared.qualitycenter.model.Folder;
import com.zalnono.shared.qualitycenter.model.QCEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wraps one QCConnection for a QCDatabase. It reconnects on demand with stored credentials and
 * reports connection changes as DbEvents through the database's event controller. Public calls
 * that take a domain and project first ensure a connection, then check that the domain and project
 * exist.
 */
public class QCCommunicator {

    private static final String MSG_NULL_PARAM = "Parameter can't be null!";
    private static final String MSG_NO_CONN = "Not connected to database";
    private QCConnection connection;
    /**
     * Always true, so checkConnection always tries to connect before giving up.
     */
    private final boolean autoConnect = true;

    private final QCDatabase database;
    private final DbMsgService msgService;

    private String host;
    private String username;
    private String password;
    private long lastConnectRequest;

    /**
     * Minimum pause between connect attempts, in milliseconds. It is compared with
     * System.currentTimeMillis().
     */
    private static final int RETRY_PAUSE_MILLIS = 1000;

    /**
     * Constructor for QCCommunicator object
     *
     * @param database
     * @param msgService
     */
    public QCCommunicator(QCDatabase database, DbMsgService msgService) {
        this.database = database;
        this.msgService = msgService;
    }

    /**
     * Only stores the values. An open connection is kept, and the new values take effect on the
     * next connect.
     */
    public void setConnectionParams(String host, String username, String password) {
        this.host = host;
        this.username = username;
        this.password = password;
    }

    /**
     * Connect to a QC database server
     *
     * @return true if the connection has been established
     */
    public synchronized boolean connect() {
        boolean isEstablished = false;
        if (isConnected()) {
            return true;
        } else if (System.currentTimeMillis() < (RETRY_PAUSE_MILLIS + lastConnectRequest)) {
            return false;
        }
        // The loop retries only when a listener sets state 1 on the fired event. If no listener
        // sets it, the first failure ends the loop. checkParams reads the fields again on each
        // pass, so parameters changed during the event are used on the next try.
        do {

            String msg = checkParams();
            if (msg != null) {
                IDbEvent event = new DbEvent(8, msg);
                database.getEventCtrl().fireEvent(event);
                if (!event.hasState(1)) {
                    break;
                }
            } else {
                // Each attempt creates a new QCConnection, and the previous object is dropped.
                connection = new QCConnection(msgService);
                isEstablished = connection.openConnection(host, username, password);
                if (!isEstablished) {
                    final IDbEvent event = new DbEvent(1, "Connection to HP ALM has failed.");
                    database.getEventCtrl().fireEvent(event);
                    if (!event.hasState(1)) {
                        break;
                    }
                }
            }
        } while (!isEstablished);
        if (isEstablished) {
            database.getEventCtrl().fireEvent(new DbEvent(4, "Connection to HP ALM has been established."));
        }
        // The time is recorded after the loop whether it succeeded or failed. A failed connect
        // therefore also starts the retry pause. This line is not reached while already connected,
        // because that path returns early.
        this.lastConnectRequest = System.currentTimeMillis();
        return isEstablished;
    }

    /**
     * Check provided connection parameters
     *
     * @return error message on failure, null otherwise
     */
    private String checkParams() {
        // Host and username must be non-empty. The password must only be non-null, so an empty
        // password passes.
        if (host == null || host.isEmpty()) {
            return "Missing Host";
        }
        if (username == null || username.isEmpty()) {
            return "Missing Username";
        }
        if (password == null) {
            return "Missing Password";
        }

        return null;
    }

    /**
     * Closes a QC connection
     *
     */
    public synchronized boolean disconnect() {
        if (isConnected()) {
            connection.closeConnection();
            database.getEventCtrl().fireEvent(new DbEvent(16, "Connection to HP ALM has been closed."));
        }
        // Cleared even when not connected, so a connection object that reports itself closed is
        // also dropped.
        connection = null;
        return true;
    }

    /**
     * Checks if a QC session is open or not
     *
     * @return true if a QC session is open
     */
    public boolean isConnected() {
        // connection is null before the first connect and after disconnect.
        if (connection != null && connection.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Check if connection is to be re-established
     *
     * @return true if connection shall be re-established
     */
    private boolean isAutoConnectOn() {
        return autoConnect;
    }

    /**
     * Check if the connection to QC can be established
     *
     * @throws ConnectionClosedException if the connection can't be established
     */
    public synchronized void checkConnection() throws ConnectionClosedException {
        // connect() may return false because of the retry pause even when the parameters are
        // correct. In that case the next check throws.
        if (!isConnected() && isAutoConnectOn()) {
            connect();
        }
        if (!isConnected()) {
            throw new ConnectionClosedException(MSG_NO_CONN);
        }
        // This event is fired on every successful check, including checks where nothing was
        // reconnected.
        database.getEventCtrl().fireEvent(new DbEvent(2, ""));
    }

    /**
     * Checks if a given domain and project exists on HP QC Server
     * @param domain the name of the domain
     * @param project the name of the project
     * @return true if given domain and project on HP QC Server; else false
     */
    private boolean existsDomainProject(String domain, String project) {
        // Needs a non-null connection, so callers call checkConnection first. Each call makes two
        // server round-trips, one for domains and one for projects.
        List<String> domainNames = connection.getDomains();
        if(!domainNames.contains(domain)) {
            return false;
        }
        List<String> projectNames = connection.getProjects(domain);
        if(!projectNames.contains(project)) {
            return false;
        }
        return true;
    }


    /**
     * Returns all requirement field names which are available on QC Server
     * @param domain the name of the domain
     * @param project the name of the project
     * @return list of field names; null otherwise
     */
    public synchronized Map<String,String> getRequirementFieldNames(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            // null here means the domain or project does not exist. This keeps it apart from
            // whatever map the server returns.
            return null;
        }

        //get user defined fields for requirements
        return connection.getRequirementFieldNames(domain, project);
    }


    /**
     * Returns all test folder field names which are available on QC Server
     * @param domain the name of the domain
     * @param project the name of the project
     * @return list of field names; null otherwise
     */
    public synchronized Map<String,String> getTestFolderFieldNames(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return null;
        }

        //get user defined fields for test folders
        return connection.getTestFolderFieldNames(domain, project);
    }


    /**
     * Returns all test field names which are available on QC Server
     * @param domain the name of the domain
     * @param project the name of the project
     * @return list of field names; null otherwise
     */
    public synchronized Map<String,String> getTestFieldNames(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return null;
        }

        //get user defined fields for tests
        return connection.getTestFieldNames(domain, project);
    }


    /**
     * Returns true if user has by right to create new requirement entities under current domain and project; else false
     * @param domain the name of the domain
     * @param project the name of the project
     * @return true if user has permission; else false
     */
    public synchronized boolean canCreateRequirement(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            // false here means the domain or project is unknown, not that permission was refused.
            return false;
        }

        //check if user has permission to create
        return connection.getPermissions(domain, project, "requirement", "Create");
    }


    /**
     * Returns true if user has by right to create new test entities under current domain and project; else false
     * @param domain the name of the domain
     * @param project the name of the project
     * @return true if user has permission; else false
     */
    public synchronized boolean canCreateTest(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return false;
        }

        //check if user has permission to create
        return connection.getPermissions(domain, project, "test", "Create");
    }


    /**
     * Returns true if user has by right to create new test folder entities under current domain and project; else false
     * @param domain the name of the domain
     * @param project the name of the project
     * @return true if user has permission; else false
     */
    public synchronized boolean canCreateTestFolder(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return false;
        }

        //check if user has permission to create
        return connection.getPermissions(domain, project, "test-folder", "Create");
    }


    /**
     * Returns true if user has by right to modify requirement entities under current domain and project; else false
     * @param domain the name of the domain
     * @param project the name of the project
     * @return true if user has permission; else false
     */
    public synchronized boolean canModifyRequirement(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return false;
        }

        //check if user has permission to modify
        return connection.getPermissions(domain, project, "requirement", "Modify");
    }


    /**
     * Returns true if user has by right to modify test entities under current domain and project; else false
     * @param domain the name of the domain
     * @param project the name of the project
     * @return true if user has permission; else false
     */
    public synchronized boolean canModifyTest(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return false;
        }

        //check if user has permission to modify
        return connection.getPermissions(domain, project, "test", "Modify");
    }


    /**
     * Returns true if user has by right to modify test folder entities under current domain and project; else false
     * @param domain the name of the domain
     * @param project the name of the project
     * @return true if user has permission; else false
     */
    public synchronized boolean canModifyTestFolder(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return false;
        }

        //check if user has permission to modify
        return connection.getPermissions(domain, project, "test-folder", "Modify");
    }


    /**
     * Returns true if user has by right to delete requirement entities under current domain and project; else false
     * @param domain the name of the domain
     * @param project the name of the project
     * @return true if user has permission; else false
     */
    public synchronized boolean canDeleteRequirement(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return false;
        }

        //check if user has permission to delete
        return connection.getPermissions(domain, project, "requirement", "Delete");
    }


    /**
     * Returns true if user has by right to delete test entities under current domain and project; else false
     * @param domain the name of the domain
     * @param project the name of the project
     * @return true if user has permission; else false
     */
    public synchronized boolean canDeleteTest(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return false;
        }

        //check if user has permission to delete
        return connection.getPermissions(domain, project, "test", "Delete");
    }


    /**
     * Returns true if user has by right to delete test folder entities under current domain and project; else false
     * @param domain the name of the domain
     * @param project the name of the project
     * @return true if user has permission; else false
     */
    public synchronized boolean canDeleteTestFolder(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return false;
        }

        //check if user has permission to delete
        return connection.getPermissions(domain, project, "test-folder", "Delete");
    }



    /**
     * Returns the project edit permissions of the user for certain fields of requirement entities
     * @param domain the name of the domain
     * @param project the name of the project
     * @return map of requirement fields with boolean user has permission to edit; null otherwise
     */
    public synchronized Map<String, Boolean> getRequirementFieldEditProp(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return null;
        }

        //check if user has permission to edit certain fields
        return connection.getFieldEditProp(domain, project, "requirement");
    }


    /**
     * Returns the project edit permissions of the user for certain fields of test folder entities
     * @param domain the name of the domain
     * @param project the name of the project
     * @return map of test folder fields with boolean user has permission to edit; null otherwise
     */
    public synchronized Map<String, Boolean> getTestFolderFieldEditProp(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return null;
        }

        //check if user has permission to edit certain fields
        return connection.getFieldEditProp(domain, project, "test-folder");
    }
    

    /**
     * Returns the project edit permissions of the user for certain fields of test entities
     * @param domain the name of the domain
     * @param project the name of the project
     * @return map of test fields with boolean user has permission to edit; null otherwise
     */
    public synchronized Map<String, Boolean> getTestFieldEditProp(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return null;
        }

        //check if user has permission to edit certain fields
        return connection.getFieldEditProp(domain, project, "test");
    }


    /**
     * Returns the QC requirements which are assigned to a certain folder entity identified by folder ID
     * @param domain the name of the domain
     * @param project the name of the project
     * @param superID the folder entity ID
     * @return QC Entities, null otherwise
     */
    public synchronized List<QCEntity> getRequirements(String domain, String project, int superID)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            // null means the domain or project is unknown. Otherwise the server's list is returned
            // as is.
            return null;
        }

        //get requirements entities for folder ID
        return connection.getRequirements(domain, project, superID);
    }


    /**
     * Returns the QC test folders which are assigned to a certain folder entity identified by folder ID
     * @param domain the name of the domain
     * @param project the name of the project
     * @param superID the folder entity ID
     * @return QC Entities, null otherwise
     */
    public synchronized List<QCEntity> getTestFolders(String domain, String project, int superID)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return null;
        }

        //get test folder entities for folder ID
        return connection.getTestFolders(domain, project, superID);
    }


    /**
     * Returns the QC requirement folder structure of a domain and project
     * @param domain the name of the domain
     * @param project the name of the project
     * @return the list of requirement folders, null otherwise
     */
    public synchronized List<Folder> getRequirementFolderStructure(String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return null;
        }

        //get requirement folder structure
        return connection.getRequirementFolderStructure(domain, project);
    }


    /**
     * Get the child elements of a database element.
     * The element can only be the database or a directory (domain, project or below).
     *
     * @param databaseItem the element whose children are requested
     * @param uniqueID the unique ID of the element; must not be null
     * @return the child elements of databaseItem
     * @throws ConnectionException Connection cannot be established
     */
    public synchronized List<IDatabaseItemAdapter> getDatabaseChildElements(IDatabaseItemAdapter databaseItem, String uniqueID) throws ConnectionException {
        //no parameter null allowed
        if (databaseItem == null || uniqueID == null)
            throw new InvalidArgumentException("Invalid argument: " + MSG_NULL_PARAM);
        checkConnection();
        // The null check runs before the connection check, and the type check runs after it. With
        // null arguments no connect is attempted, but a wrong type is only reported once
        // connected.
        if (!(databaseItem instanceof QCDatabase) && !(databaseItem instanceof QCDirectory)) {
            throw new InvalidArgumentException("Invalid argument: databaseItem should be instanceof domain or project");
        }
        List<IDatabaseItemAdapter> childList = new ArrayList<IDatabaseItemAdapter>();
        if (databaseItem instanceof QCDatabase) {
            //get all Domains
            List<String> childNames = connection.getDomains();
            // An empty domain list gives an empty child list, not null.
            if (!childNames.isEmpty()) {
                for (String childName : childNames) {
                    // A domain's unique ID is just its name.
                    IDatabaseItemAdapter newItem = new QCDirectory(childName,childName,databaseItem,this);
                    childList.add(newItem);
                }
            }
        } else if (databaseItem instanceof QCDirectory) {
            // A directory whose parent is the database is a domain, so its children are projects.
            // Any deeper directory is treated as a project, and the database type decides whether
            // requirement folders, test folders or both are listed.
            if (databaseItem.getParent() instanceof QCDatabase) {
                //get all projects of the domain from QC Server
                List<String> childNames = connection.getProjects(databaseItem.getName());
                if (!childNames.isEmpty()) {
                    //create a new QCDirectory Item for all child names
                    for (String childName : childNames) {
                        // A project's unique ID is "<domain ID>/<project>", which
                        // getQCFoldersHierarchy extends with folder names.
                        IDatabaseItemAdapter newItem = new QCDirectory(childName,databaseItem.getUniqueID()+ "/" + childName,databaseItem,this);
                        childList.add(newItem);
                    }
                }
            } else if (databaseItem.getDatabase() instanceof QCReqDatabase) {
               // Project under a requirements database: only the requirement folder tree is
               // listed.
               childList.addAll(getQCReqFoldersHierachy(databaseItem));
            } else if (databaseItem.getDatabase() instanceof QCTestsDatabase) {
                childList.addAll(getQCTestsFoldersHierachy(databaseItem));
            } else{
               // For other database types, requirement folders come first, followed by test
               // folders.
               childList.addAll(getQCReqFoldersHierachy(databaseItem));
               childList.addAll(getQCTestsFoldersHierachy(databaseItem));
            }
        }
        return childList;
    }

    private ArrayList<IDatabaseItemAdapter> getQCReqFoldersHierachy(IDatabaseItemAdapter databaseItem) {
        // The parent's name is passed as the domain and the item's name as the project. This call
        // only matches a project directory. Only the first returned folder is used, as the root of
        // the tree.
        List<Folder> requrementFolders = connection.getRequirementFolderStructure(databaseItem.getParent().getName(), databaseItem.getName());

        ArrayList<IDatabaseItemAdapter> qcReqFolders;
        // No folder structure returns gives an empty list.
        if(requrementFolders.size()==0){
            qcReqFolders = new ArrayList<IDatabaseItemAdapter>();
        }else{
            qcReqFolders = getQCFoldersHierarchy(requrementFolders.get(0),databaseItem,databaseItem);
        }
       return qcReqFolders;
    }

    private ArrayList<IDatabaseItemAdapter> getQCTestsFoldersHierachy(IDatabaseItemAdapter databaseItem) {
        // Same as the requirement path: the domain comes from the parent's name, and only the
        // first folder is used as the root.
        List<Folder> testFolders = connection.getTestFolderStructure(databaseItem.getParent().getName(), databaseItem.getName());

        ArrayList<IDatabaseItemAdapter> qcTestFolders = new ArrayList<IDatabaseItemAdapter>();
        if(testFolders.size()>0){
            qcTestFolders = getQCFoldersHierarchy(testFolders.get(0),databaseItem,databaseItem);
        }
      return qcTestFolders;
    }

    /**
     * Builds adapters for one folder subtree. A folder without children becomes a single table. A
     * folder with children yields two items: a "(Root Table)" table for the folder's own entries,
     * and a QCFolder holding the recursive results for each child. For example, parent "Dom/Proj"
     * and folder "Root" give IDs "Dom/Proj/Root (Root Table)" and "Dom/Proj/Root".
     */
    private ArrayList<IDatabaseItemAdapter> getQCFoldersHierarchy(Folder folder,IDatabaseItemAdapter parent ,IDatabaseItemAdapter project) {
        ArrayList<IDatabaseItemAdapter> retList = new ArrayList<IDatabaseItemAdapter>();

        String uniqueID = parent.getUniqueID()+ "/" + folder.getName();
        if(folder.getChildren().size()==0){
            // Any entity name other than "requirement" is built as a tests table.
            if ("requirement".equals(folder.getEntityName())) {
                retList.add(new QCRequirementsTable(folder.getName(),uniqueID,parent,this, folder.getId()));
            }else{
                retList.add(new QCTestsTable(folder.getName(),uniqueID,parent,this, folder.getId()));
            }
            return retList;
        } else {
            if ("requirement".equals(folder.getEntityName())) {
                // The " (Root Table)" suffix keeps this table's name and ID apart from the
                // QCFolder that shares the same folder name.
                retList.add(new QCRequirementsTable(folder.getName() + " (Root Table)",uniqueID + " (Root Table)",parent,this, folder.getId()));
            }else{
                retList.add(new QCTestsTable(folder.getName() + " (Root Table)",uniqueID + " (Root Table)",parent,this, folder.getId()));
            }

            QCFolder qcFolder = new QCFolder(folder.getName(), uniqueID, parent,this);
            for (Folder child : folder.getChildren()) {
                // Children are attached under qcFolder, so their IDs extend qcFolder's ID rather
                // than the parent's.
                ArrayList<IDatabaseItemAdapter> childFolders = getQCFoldersHierarchy(child, qcFolder, project);
                qcFolder.addChildren(childFolders);
            }
            retList.add(qcFolder);
        }
        return retList;
    }



    /**
     * Deletes a row in a QC Table given by TableEntry
     *
     * @param domain The name of the domain
     * @param project The name of the project
     * @param entryToDelete The row to be deleted
     * @return true if delete was successful else false
     */
    public synchronized boolean deleteTableEntry(String domain, String project, ITableEntryAdapter entryToDelete) throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            // false means the domain or project is unknown. Nothing is sent to the server.
            return false;
        }

        //delete row for a specific entry
        return connection.deleteEntry(domain, project, entryToDelete);
    }


    /**
     * Modifies the content of a QC Table cell given by entity
     *
     * @param domain The name of the domain
     * @param project The name of the project
     * @param entity The TableEntry
     * @param attributeName The attribute of the entry to be modified
     * @param attributeValue The new value of the entry
     * @return true if QCTable was modified successfully false otherwise
     */
    public synchronized boolean setAttribute(String domain, String project, ITableEntryAdapter entity, String attributeName, String attributeValue)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return false;
        }

        //modify attribute of QC Entity
        return connection.setAttribute(domain, project, entity, attributeName, attributeValue);
    }



    /**
     * Adds an empty requirement under the parent identified by parentID
     *
     * @param name The name of the new requirement
     * @param domain The name of the domain
     * @param project The name of the project
     * @param parentID The ID of the parent entity
     * @return QC Entity of added requirement, null otherwise
     */
    public synchronized QCEntity addRequirementByParentID(String name,String domain, String project, String parentID)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return null;
        }

        //add an empty requirement item
        return connection.addRequirementByParentID(name, domain, project, parentID);
    }

    /**
     * Adds an empty test under the parent identified by parentID
     *
     * @param name The name of the new test
     * @param domain The name of the domain
     * @param project The name of the project
     * @param parentID The ID of the parent entity
     * @return QC Entity of added test, null otherwise
     */
    public synchronized QCEntity addTestByParentID(String name,String domain, String project, String parentID)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return null;
        }

        //add an empty test item
        return connection.addTestByParentID(name, domain, project, parentID);
    }


    /**
     * Locks all QC Table items identified by table entries map
     *
     * @param tableEntries The table items to be locked
     * @param domain The name of the domain
     * @param project The name of the project
     * @return true if all QC Entities are locked, else false
     */
    public synchronized boolean lockTableEntries(Map<Integer,ITableEntryAdapter> tableEntries, String domain, String project)
            throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            // Entries of unsupported types are left out of the lock request, not reported.
            return false;
        }

        //create QC Entities for the table entries
        ArrayList<QCEntity> qcEntities = generateEntities(tableEntries);
        //lock entity to modify
        return connection.lockTableEntries(qcEntities, domain, project);
    }

    /**
     * Maps each table entry to a bare QCEntity that carries only its type and "id". Values that
     * are not Requirement, TestFolder or Test are skipped, so the result can be shorter than the
     * map.
     */
    private ArrayList<QCEntity> generateEntities(Map<Integer, ITableEntryAdapter> tableEntries) {
        ArrayList<QCEntity> qcEntities = new ArrayList<QCEntity>();
        for (Map.Entry<Integer, ITableEntryAdapter> entry : tableEntries.entrySet()) {
            String entityName = null;
            if (entry.getValue() instanceof Requirement) {
                entityName = "requirement";
            } else if (entry.getValue() instanceof TestFolder) {
                entityName = "test-folder";
            } else if (entry.getValue() instanceof Test) {
                entityName = "test";
            }
            if (entityName == null) {
                // Unsupported entry types are skipped without error.
                continue;
            }
            QCEntity entity = new QCEntity(entityName);
            // negative keys stand for the same entity ID
            int entityID = entry.getKey();
            // For example, key -42 and key 42 both give id "42". Integer.MIN_VALUE has no positive
            // counterpart, and negating it yields itself, so its id stays negative.
            if (entry.getKey() < 0) {
                entityID = -entry.getKey();
            }
            entity.setAttribute("id", Integer.toString(entityID));
            qcEntities.add(entity);
        }
        return qcEntities;
     }

    /**
     * Removes QC Table items locks identified by table entries map
     *
     * @param tableEntries The table items to be unlocked
     * @param domain The name of the domain
     * @param project The name of the project
     */
    public synchronized void removeLocks(Map<Integer,ITableEntryAdapter> tableEntries, String domain, String project) throws ConnectionClosedException {
        // check connection
        checkConnection();

        //check domain and project
        if(!existsDomainProject(domain, project)) {
            return;
        }

        //create QC Entities for the table entries
        ArrayList<QCEntity> qcEntities = generateEntities(tableEntries);

        //remove lock from entity
        connection.removeLocks(qcEntities, domain, project);
    }



}
