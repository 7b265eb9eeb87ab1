/*
 * Serves tests and test folders as one table, loading those the server returns for superID. Field
 * names and edit flags are fetched for tests and folders separately and then merged for the base
 * class. The per-kind maps stay in fields and are used later to build Test and TestFolder entities
 * and the view columns. fillTableEntries stores tests under negated IDs so they cannot collide
 * with folder IDs, and createTableEntryAt creates a test on the server under a parent folder ID
 * and links it into the local tree.
 */
package com.zalnono.shared.database.connector.qc.impl.table;

import com.zalnono.shared.database.AttributeAdapter;
import com.zalnono.shared.database.ColumnAdapter;
import com.zalnono.shared.database.IColumnAdapter;
import com.zalnono.shared.database.IDatabaseItemAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.connector.qc.connection.QCCommunicator;
import com.zalnono.shared.database.connector.qc.impl.entity.Entity;
import com.zalnono.shared.database.connector.qc.impl.entity.Test;
import com.zalnono.shared.database.connector.qc.impl.entity.TestFolder;
import com.zalnono.shared.database.connector.qc.impl.view.QCProjectView;
import com.zalnono.shared.database.exception.ConnectionClosedException;
import com.zalnono.shared.database.exception.ConnectionException;
import com.zalnono.shared.qualitycenter.model.QCEntity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QCTestsTable extends QCTable {

    /**
     * Read field name to server field name for tests, the inverse of the map the server returns;
     * handed to each Test.
     */
    private Map<String, String> testAttributeNameMap;
    /**
     * The same mapping for folders; handed to each TestFolder.
     */
    private Map<String, String> folderAttributeNameMap;
    /**
     * Edit flags keyed by read field name, kept separately for tests and folders.
     */
    private Map<String, Boolean> testAttrEditProp;
    private Map<String, Boolean> folderAttrEditProp;

    public QCTestsTable(String name, String uniqueID, IDatabaseItemAdapter parent, QCCommunicator comm, int superID) {

        super(name, uniqueID, parent, comm, superID);
    }

    @Override
    protected Map<String, String> getAttrNameMap()
            throws ConnectionClosedException {

        Map<String, String> testFieldNames = comm.getTestFieldNames(getDomain().getName(), getProject().getName());
        Map<String, String> testFolderFieldNames = comm.getTestFolderFieldNames(getDomain().getName(), getProject().getName());

        testAttributeNameMap = new HashMap<String, String>();
        // Inverts each server map, so a pair key to value is stored as value to key; two keys with
        // the same value leave only the last one iterated.
        for (Map.Entry<String, String> entry : testFieldNames.entrySet()) {
            testAttributeNameMap.put(entry.getValue(), entry.getKey());
        }

        folderAttributeNameMap = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : testFolderFieldNames.entrySet()) {
            folderAttributeNameMap.put(entry.getValue(), entry.getKey());
        }

        Map<String, String> retMap = new HashMap<String, String>();
        // Folder entries are put last, so a read name shared by tests and folders maps to the
        // folder's field name in the merged map.
        retMap.putAll(testAttributeNameMap);
        retMap.putAll(folderAttributeNameMap);

        return retMap;
    }

    @Override
    protected Map<String, Boolean> getFieldEditProp() throws ConnectionClosedException {

        Map<String, Boolean> testFieldEditProp =
                comm.getTestFieldEditProp(getDomain().getName(), getProject().getName());
        Map<String, Boolean> testFolderFieldEditProp =
                comm.getTestFolderFieldEditProp(getDomain().getName(), getProject().getName());

        // Ensures the per-kind name maps exist; the base class already calls getAttrNameMap first,
        // so this matters only for a direct call.
        if (testAttributeNameMap == null || folderAttributeNameMap == null) {
            getAttrNameMap();
        }

        testAttrEditProp = new HashMap<String, Boolean>();
        // Looks up each edit flag by server field name and stores it under the read name; a field
        // missing from the server's edit map gets a null flag.
        for (Map.Entry<String, String> entry : testAttributeNameMap.entrySet()) {
            testAttrEditProp.put(entry.getKey(), testFieldEditProp.get(entry.getValue()));
        }

        folderAttrEditProp = new HashMap<String, Boolean>();
        for (Map.Entry<String, String> entry : folderAttributeNameMap.entrySet()) {
            folderAttrEditProp.put(entry.getKey(), testFolderFieldEditProp.get(entry.getValue()));
        }

        Map<String, Boolean> retMap = new HashMap<String, Boolean>();
        // Folder flags win on shared read names, matching the merged name map.
        retMap.putAll(testAttrEditProp);
        retMap.putAll(folderAttrEditProp);

        return retMap;
    }

    @Override
    protected void fillTableEntries() throws ConnectionException {

        // get tests and test folders
        List<QCEntity> testsAndFolders = comm.getTestFolders(getDomain().getName(), getProject().getName(), superID);

        for (QCEntity qcEntity : testsAndFolders) {
            // The entity is created with its positive ID and only the map key is negated for
            // tests, so folder 7 and test 7 end up under keys 7 and -7.
            String entityID = qcEntity.getAttribute("id");
            int id = Integer.parseInt(entityID);
            ITableEntryAdapter entry = createTableEntry(id, qcEntity);
            if ("test".equals(qcEntity.getName())) {
                id = -id;
            }
            tableEntries.put(id, entry);
        }
    }

    @Override
    protected void loadViews() throws ConnectionException {

        // get all table entry attributes
        List<AttributeAdapter> attributes = getTableEntryAttributes();

        // create columns for the relevant attributes
        List<IColumnAdapter> columns = new ArrayList<IColumnAdapter>(attributes.size());
        for (AttributeAdapter attribute : attributes) {
            // An attribute present in both maps is checked against each and can get a column from
            // each.
            String testFolderNameAttr = folderAttributeNameMap.get(attribute.getId());
            String testNameAttr = testAttributeNameMap.get(attribute.getId());

            // Only the folder name, test name and test description become columns, with 100, 100
            // and 300 as the size argument; the single QCProjectView built below is what
            // getDefaultView returns.
            if (testFolderNameAttr != null) {
                if (testFolderNameAttr.equals("name")) {
                    columns.add(new ColumnAdapter(attribute.getTitle(), attribute, 100));
                }
            }

            if (testNameAttr != null) {
                if (testNameAttr.equals("name")) {
                    columns.add(new ColumnAdapter(attribute.getTitle(), attribute, 100));
                } else if (testNameAttr.equals("description")) {
                    columns.add(new ColumnAdapter(attribute.getTitle(), attribute, 300));
                }
            }
        }

        views = new ArrayList<>();
        views.add(new QCProjectView(this, columns));
    }

    @Override
    protected ITableEntryAdapter createTableEntry(int entityID, QCEntity qcEntity) throws ConnectionException {

        // An entity named "test" becomes a Test with the test name map; every other entity becomes
        // a TestFolder with the folder map.
        if ("test".equals(qcEntity.getName())) {
            return new Test(this, entityID, qcEntity, testAttributeNameMap, comm);
        } else {
            return new TestFolder(this, entityID, qcEntity, folderAttributeNameMap, comm);
        }
    }

    @Override
    public ITableEntryAdapter createTableEntry() throws ConnectionException {
        // Creates the test under parent folder ID 2.
        return createTableEntryAt(2);
    }

    @Override
    public ITableEntryAdapter createTableEntryAt(int index) throws ConnectionException {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date date = new Date();
        dateFormat.format(date);

        // The index is used as the parent folder's ID on the server, not as a position in the
        // list.
        String parentID = String.valueOf(index);
        // The entries are loaded before the server adds the new one, so it is not loaded twice.
        if (tableEntries == null) {
            loadTableEntries();
        }
        QCEntity qcEntity =
                comm.addTestByParentID("test11", getDomain().getName(), getProject().getName(), parentID);

        // A null reply from the server creates nothing locally.
        if (qcEntity == null) {
            return null;
        }
        // The new ID comes from the "Test ID" attribute, not "id" as in fillTableEntries; a
        // missing attribute makes parseInt throw NumberFormatException.
        String entityID = qcEntity.getAttributes().get("Test ID");
        int id = Integer.parseInt(entityID);
        ITableEntryAdapter entry = createTableEntry(id, qcEntity);
        // Same key rule as fillTableEntries: tests are stored under the negated ID.
        if ("test".equals(qcEntity.getName())) {
            id = -id;
        }
        tableEntries.put(id, entry);

        // set parent for local representation
        // The parent is looked up under the positive index, the key a folder is stored under. A
        // parent that is not loaded leaves the entry at the end of the table's top entries.
        ITableEntryAdapter parent = tableEntries.get(index);
        if (parent != null) {
            ((Entity) entry).setParent(parent);
        } else {
            addEntry((Entity) entry);
        }

        return entry;
    }

    public List<? extends ITableAdapter> getVersions() {

        return null;
    }

    @Override
    protected void getPermissions() throws ConnectionClosedException {

        // Three separate server queries; gotPermissions is set only after all succeed, so a
        // failure leaves it false and the next check queries again.
        canCreate = comm.canCreateTest(getDomain().getName(), getProject().getName());
        canModify = comm.canModifyTest(getDomain().getName(), getProject().getName());
        canDelete = comm.canDeleteTest(getDomain().getName(), getProject().getName());

        gotPermissions = true;
    }
}
