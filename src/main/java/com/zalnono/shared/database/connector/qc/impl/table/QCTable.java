/*
 * Adapts one Quality Center table to the generic table interface, keeping lazily filled caches
 * that subclasses feed through abstract hooks. Entry attributes are built from the subclass's
 * field-name map and edit-permission map. Entries are loaded by fillTableEntries into tableEntries
 * and then linked to their parents, and the entries left without a parent become the top objects
 * that getEntries returns. Deletion, write locks and permission checks go through the shared
 * QCCommunicator, passing the domain and project names found by walking up the parent chain.
 * cleanUp and forceReloadContent drop the caches so the next access loads them again, and many
 * interface methods here just return null or false.
 */
package com.zalnono.shared.database.connector.qc.impl.table;

import com.zalnono.shared.database.ADatabaseItemAdapter;
import com.zalnono.shared.database.AttributeAdapter;
import com.zalnono.shared.database.AttributeValueAdapter;
import com.zalnono.shared.database.IDatabaseItemAdapter;
import com.zalnono.shared.database.IEditableAdapter;
import com.zalnono.shared.database.IEntryTypes;
import com.zalnono.shared.database.IFilterAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.IViewAdapter;
import com.zalnono.shared.database.connector.qc.connection.QCCommunicator;
import com.zalnono.shared.database.connector.qc.impl.entity.Entity;
import com.zalnono.shared.database.connector.qc.impl.entity.Test;
import com.zalnono.shared.database.connector.qc.impl.structure.QCDirectory;
import com.zalnono.shared.database.connector.qc.impl.structure.QCFolder;
import com.zalnono.shared.database.exception.ConnectionClosedException;
import com.zalnono.shared.database.exception.ConnectionException;
import com.zalnono.shared.qualitycenter.model.QCEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class QCTable extends ADatabaseItemAdapter implements ITableAdapter {

    /**
     * Shared server connection; every remote call of this class and its subclasses goes through it
     * with the domain and project names.
     */
    protected final QCCommunicator comm;

    protected List<IViewAdapter> views;

    /**
     * Entry attributes keyed by read field name, built on first use by createTableEntryAttributes;
     * null means not built yet.
     */
    private Map<String, AttributeAdapter> tableEntryAttributes;
    /**
     * Loaded entries keyed by entity ID in insertion order; a subclass may negate an ID to keep
     * two kinds of entity apart, as deleteTableEntry expects for Test. Null means not loaded.
     */
    protected Map<Integer, ITableEntryAdapter> tableEntries;
    /**
     * Entries whose parent is null after loading, in load order; getEntries hands out an
     * unmodifiable view of this same list, so changes made by addEntry and removeEntry show
     * through it.
     */
    private List<Entity> topObjects;
    /**
     * Maps each read field name to the field name the subclass reported for it; rebuilt together
     * with tableEntryAttributes.
     */
    private Map<String, String> attributeNameMap;

    // ID of the entity that is the superior object of the table
    protected int superID;
    private IEditableAdapter.OpenMode openMode;

    /**
     * Set by the subclass's getPermissions once the three flags below hold server values; until
     * then the flags read false.
     */
    protected Boolean gotPermissions = false;

    protected Boolean canCreate = false;
    protected Boolean canModify = false;
    protected Boolean canDelete = false;

    public QCTable(String name, String uniqueID, IDatabaseItemAdapter parent, QCCommunicator comm, int superID) {
        super(name, uniqueID, parent);
        this.superID = superID;
        this.comm = comm;
    }


    public String getURL() throws ConnectionException {

        return null;
    }

    public boolean deleteDatabaseItem(IDatabaseItemAdapter dbItem) throws ConnectionException {

        return false;
    }

    @Override
    public List<AttributeAdapter> getTableEntryAttributes() throws ConnectionException {

        if (tableEntryAttributes == null) {
            createTableEntryAttributes();
        }

        // A new list is returned on each call, so callers cannot change the cached map through it;
        // the order follows the HashMap and is not fixed.
        return new ArrayList<AttributeAdapter>(tableEntryAttributes.values());
    }

    /**
     * Calls getAttrNameMap before getFieldEditProp, as a subclass may build state in the first
     * that the second needs. The edit map must hold a value for every key of the name map, since
     * that value is unboxed to a boolean. If either hook throws, tableEntryAttributes stays null
     * and the next access tries again.
     */
    private void createTableEntryAttributes() throws ConnectionException {
        Map<String, String> attrNameMap = getAttrNameMap();

        attributeNameMap = new HashMap<String, String>();
        Map<String, Boolean> attrEditPermMap = getFieldEditProp();
        tableEntryAttributes = new HashMap<String, AttributeAdapter>();
        String attr = null;
        for (String readFieldName : attrNameMap.keySet()) {
            attr = attrNameMap.get(readFieldName);
            boolean isEditable = attrEditPermMap.get(readFieldName);

            attributeNameMap.put(readFieldName, attr);

            AttributeAdapter.AttributeAdapterType type = AttributeAdapter.AttributeAdapterType.STRING;
            // A field named "description" becomes an HTML attribute; every other field is a plain
            // string.
            if (attrNameMap.get(readFieldName).equals("description")) {
                type = AttributeAdapter.AttributeAdapterType.HTML;
            }
            AttributeAdapter attrAdapt = new AttributeAdapter(readFieldName, type, false, true, false, isEditable);

            tableEntryAttributes.put(readFieldName, attrAdapt);
        }
    }

    /**
     * Works only once the attributes are built, since attributeNameMap is created with them; an
     * unknown key yields null.
     */
    public String getAttributeFieldName(String key) {
        return attributeNameMap.get(key);
    }

    protected abstract Map<String, String> getAttrNameMap() throws ConnectionClosedException;

    protected abstract Map<String, Boolean> getFieldEditProp() throws ConnectionClosedException;


    public Set<AttributeAdapter> getTableAttributes() throws ConnectionException {

        return null;
    }

    public AttributeValueAdapter getTableAttributeValue(AttributeAdapter moduleAttribute) throws ConnectionException {

        return null;
    }

    public boolean setTableAttributeValue(AttributeAdapter tableAttribute, AttributeValueAdapter value)
            throws ConnectionException {

        return false;
    }

    /**
     * Looks in the entry attributes, the same map tableEntryAttributeExists uses, as this class
     * keeps no separate table attributes.
     */
    public boolean tableAttributeExists(String tableAttributeName) throws ConnectionException {

        if (tableEntryAttributes == null) {
            createTableEntryAttributes();
        }

        return tableEntryAttributes.containsKey(tableAttributeName);
    }

    public boolean tableEntryAttributeExists(String tableAttributeName) throws ConnectionException {

        if (tableEntryAttributes == null) {
            createTableEntryAttributes();
        }

        return tableEntryAttributes.containsKey(tableAttributeName);
    }

    public AttributeAdapter createAttribute(String attributeName, AttributeAdapter.AttributeAdapterType attributeType,
            boolean tableAttribute, boolean objectAttribute) throws ConnectionException {

        return null;
    }

    public AttributeAdapter createAttribute(String attributeName, AttributeAdapter.AttributeAdapterType attributeType,
            boolean tableAttribute, boolean objectAttribute,
            List<Object> enumValues) throws ConnectionException {

        return null;
    }

    public boolean addEnumTypeValues(String attributeName, List<Object> enumValues) throws ConnectionException {

        return false;
    }

    public boolean removeEnumTypeValues(String attributeName, List<Object> enumValues) throws ConnectionException {

        return false;
    }

    /**
     * Builds the attributes before the entries, then computes the top objects once; later calls
     * return the cached list until cleanUp or forceReloadContent clears it.
     */
    @Override
    public List<? extends ITableEntryAdapter> getEntries() throws ConnectionException {

        if (tableEntryAttributes == null) {
            getTableEntryAttributes();
        }

        if (topObjects == null) {
            topObjects = getTopObjects();
        }

        return Collections.unmodifiableList(topObjects);
    }

    /**
     * Keeps only the entries still without a parent after loadTableEntries linked them, preserving
     * the insertion order of tableEntries.
     */
    private List<Entity> getTopObjects() throws ConnectionException {

        if (tableEntries == null) {
            loadTableEntries();
        }

        List<Entity> topObjects = new ArrayList<Entity>();

        for (ITableEntryAdapter entry : tableEntries.values()) {
            if (entry.getParent() == null) {
                topObjects.add((Entity) entry);
            }
        }

        return topObjects;
    }

    protected void loadTableEntries() throws ConnectionException {

        // The empty map is set first because the subclass's fillTableEntries puts its entries
        // straight into tableEntries.
        tableEntries = new LinkedHashMap<Integer, ITableEntryAdapter>();

        try {
            getTableEntryAttributes();

            fillTableEntries();
        } catch (ConnectionException e) {
            // A load that fails leaves no cache behind, so the next call loads again.
            tableEntries = null;
            throw e;
        }

        // Links each entry to the entry stored under its parent ID; an entry whose parent is not
        // in this table keeps a null parent and so becomes a top object.
        for (ITableEntryAdapter entry : tableEntries.values()) {
            int parentID = ((Entity) entry).getParentID();
            ITableEntryAdapter parent = tableEntries.get(parentID);
            if (parent != null) {
                ((Entity) entry).setParent(parent);
            }
        }
    }

    protected abstract void fillTableEntries() throws ConnectionException;

    protected abstract ITableEntryAdapter createTableEntry(int entityID, QCEntity qcEntity) throws ConnectionException;

    public List<String> getEnumTypeValuesFromAttribute(AttributeAdapter attribute) throws ConnectionException {

        return null;
    }

    /**
     * Flattens the entry trees depth-first in pre-order: each top object is followed by all its
     * descendants before the next one, e.g. folder A, its test A1, then folder B.
     */
    public List<? extends ITableEntryAdapter> getAllEntries() throws ConnectionException {

        return addAllEntries(new LinkedList<ITableEntryAdapter>(), getEntries());
    }

    private List<ITableEntryAdapter> addAllEntries(List<ITableEntryAdapter> list,
            List<? extends ITableEntryAdapter> entries)
            throws ConnectionException {

        // Recursion ends at entries whose getEntries list is empty.
        for (ITableEntryAdapter entry : entries) {
            list.add(entry);
            addAllEntries(list, entry.getEntries());
        }

        return list;
    }

    public List<? extends ITableEntryAdapter> getTableEntriesByValue(AttributeAdapter attribute,
            AttributeValueAdapter value)
            throws ConnectionException {

        return null;
    }

    public ITableEntryAdapter createTableEntry() throws ConnectionException {
        return null;
    }

    public ITableEntryAdapter createTableEntryAt(int index) throws ConnectionException {

        return null;
    }

    public boolean deleteAttribute(AttributeAdapter attribute) throws ConnectionException {

        return false;
    }

    public AttributeAdapter getTableAttribute(String attributeName) throws ConnectionException {
        return null;
    }

    @Override
    public AttributeAdapter getTableEntryAttribute(String attributeName) throws ConnectionException {

        // tableEntryAttributeExists builds the attribute map on first use, so the lookup below
        // never runs on a null map; a name that is still unknown yields null.
        if (!tableEntryAttributeExists(attributeName)) {
            getTableEntryAttributes();
            getTableAttributes();
        }

        return tableEntryAttributes.get(attributeName);
    }

    /**
     * Top objects are never deleted. topObjects and tableEntries are loaded through getEntries
     * when they are not loaded yet.
     */
    public boolean deleteTableEntry(ITableEntryAdapter entryToDelete) throws ConnectionException {

        // Loading through getEntries sets both topObjects and tableEntries, which the checks below
        // read.
        if (topObjects == null) {
            getEntries();
        }

        if (topObjects.contains(entryToDelete)) {
            return false;
        }

        // check that the entry belongs to this table and may be deleted
        if (!tableEntries.values().contains(entryToDelete)
                || !canDelete()) {
            return false;
        }

        // remove object from QC
        int remKey = Integer.parseInt(entryToDelete.getID());
        // The ID was parsed above, so a non-numeric ID throws NumberFormatException before
        // anything is removed on the server. Local caches change only when the server reports
        // success.
        boolean success = comm.deleteTableEntry(getDomain().getName(), getProject().getName(), entryToDelete);

        if (success) {
            // remove object from tableEntries
            if (entryToDelete instanceof Test) {
                // Tests are stored under the negated ID, so test 42 is removed from key -42 while
                // a folder 42 stays under key 42.
                tableEntries.remove(-remKey);
            } else {
                tableEntries.remove(remKey);
            }

            // search the trees below topObjects and remove the entry from its parent's child list
            boolean foundEntry = false;
            // Detaching from the parent's child list is needed because getAllEntries and the tree
            // walks read children from the entities, not from tableEntries; the search stops at
            // the first tree that held the entry.
            for (ITableEntryAdapter topObject : topObjects) {
                foundEntry = removeEntryFromTopObjects((Entity) topObject, entryToDelete);
                if (foundEntry) {
                    break;
                }
            }
        }

        return success;
    }

    /**
     * Returns true only when this very entry was found below a parent and removed from that
     * parent's children.
     */
    private boolean removeEntryFromTopObjects(Entity entry, ITableEntryAdapter entryToDelete) throws ConnectionException {

        // This is the entry to delete
        if (entry == entryToDelete) {
            ITableEntryAdapter entryParent = entry.getParent();
            // Without a parent the entry is a top object and is not removed here
            if (entryParent != null) {
                ((Entity) entryParent).removeChildFromChildList(entry);
                return true;
            } else {
                return false;
            }
        }

        boolean success = false;
        // Searches the children depth-first and stops at the first subtree that removed the entry;
        // an entry with no children returns false.
        for (ITableEntryAdapter child : entry.getEntries()) {
            success = removeEntryFromTopObjects((Entity) child, entryToDelete);
            if (success) {
                break;
            }
        }

        if (success) {
            return true;
        }

        return false;
    }

    public boolean deleteTableEntryAt(int index) throws ConnectionException {

        return false;
    }

    public boolean moveTableEntry(ITableEntryAdapter objToMove, int index) throws ConnectionException {

        return false;
    }

    public List<String> getSystemTableEntryAttributeNames() {
        return null;
    }

    public List<? extends IViewAdapter> getViews() throws ConnectionException {

        // The subclass builds the views once; they stay cached until cleanUp clears them.
        if (views == null) {
            // calls method below
            loadViews();
        }

        return views;
    }

    protected abstract void loadViews() throws ConnectionException;

    public List<? extends IFilterAdapter> getFilter() throws ConnectionException {

        return null;
    }

    public IViewAdapter getDefaultView() throws ConnectionException {
        // Relies on loadViews producing at least one view; an empty list would make get(0) throw
        // IndexOutOfBoundsException.
        return getViews().get(0);
    }

    public List<AttributeAdapter> getPrimaryAttribute() throws ConnectionException {

        return null;
    }

    @Override
    public boolean canWriteAttributeValue(AttributeAdapter attribute) throws ConnectionException {

        // Writability follows the attribute's own definition flag, not the table's permissions.
        return attribute.canWriteDefinition();
    }

    /**
     * Counts every loaded entry, nested ones included, not just the top objects.
     */
    public int getObjectsCount() throws ConnectionException {

        if (tableEntries == null) {
            loadTableEntries();
        }

        return tableEntries.size();
    }

    public int getAttributesCount() throws ConnectionException {

        if (tableEntryAttributes == null) {
            createTableEntryAttributes();
        }

        return tableEntryAttributes.size();
    }

    /**
     * Closes each top object, taking them off the front until the list is empty, then drops every
     * cache so the next access loads again from the server. Permissions and the open mode are
     * kept.
     */
    public void cleanUp() {

        if (topObjects != null) {
            while (!topObjects.isEmpty()) {
                Entity child = topObjects.remove(0);
                child.close();
            }
        }

        topObjects = null;
        tableEntries = null;
        tableEntryAttributes = null;
        attributeNameMap = null;
        views = null;
    }

    @Override
    public void forceReloadContent(boolean status) {
        // A false status does nothing. Views are left as they are, and the name map is rebuilt
        // along with the attributes. A connection failure is only printed, so a cache whose load
        // failed stays null and loads again on the next access.
        if (status) {
            tableEntryAttributes = null;
            tableEntries = null;
            topObjects = null;
            try {
                getTableEntryAttributes();
                getEntries();
            } catch (ConnectionException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isReloadContentActivated() {

        return false;
    }

    public String getID() {
        return uniqueID;
    }

    public boolean canAddEntries() {

        return true;
    }

    public boolean canCreateAttributes() {

        return false;
    }

    public void addEntry(Entity object) throws ConnectionException {

        // Loads the entries first so topObjects exists; an entity already in the list is not added
        // twice.
        if (topObjects == null) {
            getEntries();
        }

        if (!topObjects.contains(object)) {
            topObjects.add(object);
        }
    }

    /**
     * Takes an entry that got a parent out of the top entries; before they are listed it does
     * nothing.
     */
    public void removeEntry(Entity object) {

        if (topObjects != null) {
            topObjects.remove(object);
        }
    }

    public IDatabaseItemAdapter getDomain() {

        // The domain is the project's parent.
        return getProject().getParent();
    }

    public IDatabaseItemAdapter getProject() {

        // A table under a folder asks that folder for its project; any other parent is cast to
        // QCDirectory and taken as the project itself, and the cast throws ClassCastException if
        // it is not one.
        IDatabaseItemAdapter parent = getParent();

        if (parent instanceof QCFolder) {
            return ((QCFolder) parent).getProject();
        } else {
            return (QCDirectory) parent;
        }
    }

    @Override
    public boolean canOpenMode(IEditableAdapter.OpenMode mode) {

        return true;
    }

    public boolean openMode(IEditableAdapter.OpenMode mode) throws ConnectionException {

        // READ records the mode with no server call. WRITE loads the entries if needed, locks all
        // of them on the server and records the mode only when locking succeeds, so a failed lock
        // keeps the previous mode. Any other mode is refused.
        switch (mode) {
            case READ:
                openMode = mode;
                // nothing happens here
                return true;
            case WRITE:
                if (tableEntries == null) {
                    loadTableEntries();
                }

                boolean success = comm.lockTableEntries(tableEntries, getDomain().getName(), getProject().getName());

                if (success) {
                    openMode = mode;
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    public boolean close() throws ConnectionException {

        // Locks are released only when the last successful openMode call was for WRITE.
        if (openMode == IEditableAdapter.OpenMode.WRITE) {
            comm.removeLocks(tableEntries, getDomain().getName(), getProject().getName());
        }

        return true;
    }

    public boolean canCreateEntries() {

        // A closed connection is printed and swallowed, so canCreate keeps its previous value,
        // false unless set; gotPermissions stays false if getPermissions threw before setting it,
        // and the next call asks again.
        if (!gotPermissions) {
            try {
                getPermissions();
            } catch (ConnectionClosedException e) {
                e.printStackTrace();
            }
        }

        return canCreate;
    }

    public boolean canDelete() throws ConnectionException {

        if (!gotPermissions) {
            // Unlike canCreateEntries, a connection failure here reaches the caller.
            getPermissions();
        }

        return canDelete;
    }

    public boolean canModify() throws ConnectionException {

        if (!gotPermissions) {
            getPermissions();
        }

        return canModify;
    }

    protected abstract void getPermissions() throws ConnectionClosedException;

    /**
     * The type argument is ignored; creation always follows createTableEntry().
     */
    public ITableEntryAdapter createTableEntry(Object type) throws ConnectionException {
        return createTableEntry();
    }

    public ITableEntryAdapter createTableEntryAt(int index, Object type) throws ConnectionException {
        return createTableEntryAt(index);
    }

    public IEntryTypes getChildEntryTypes(String parent) {

        // Test folders may hold further folders and tests, tests hold none, requirements hold
        // requirements, and any other type gets an empty list; each call builds a new list. A null
        // parent makes the switch throw NullPointerException.
        switch (parent) {
            case "test-folders":
                return new IEntryTypes() {
                    public List<Object> getEntryTypes() {
                        List<Object> types = new ArrayList<Object>();
                        types.add("test-folders");
                        types.add("tests");

                        return types;
                    }
                };

            case "tests":
                // tests have no child entry types
                return new IEntryTypes() {
                    public List<Object> getEntryTypes() {
                        return new ArrayList<Object>();
                    }
                };
            case "requirements":
                return new IEntryTypes() {
                    public List<Object> getEntryTypes() {
                        List<Object> types = new ArrayList<Object>();
                        types.add("requirements");

                        return types;
                    }
                };
            default:
                return new IEntryTypes() {
                    public List<Object> getEntryTypes() {
                        return new ArrayList<Object>();
                    }
                };
        }
    }
}
