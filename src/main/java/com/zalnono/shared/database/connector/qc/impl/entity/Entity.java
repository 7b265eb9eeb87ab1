/*
 * Wraps one QCEntity as a table entry. Attribute values are read by turning an attribute title
 * into the entity's key through attrNamesMap, and each value is cached per attribute after the
 * first read. Writes go through the communicator, and the cache is updated only when the write
 * succeeds. Parent and child links are kept only in memory: setParent moves the entry between a
 * parent's child list and the table's top-level entries, and close empties the child lists
 * recursively. Creating, deleting, linking and defining attributes return null, false or empty
 * lists.
 */
package com.zalnono.shared.database.connector.qc.impl.entity;

import com.zalnono.shared.database.AttributeAdapter;
import com.zalnono.shared.database.AttributeValueAdapter;
import com.zalnono.shared.database.ILinkAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.connector.qc.connection.QCCommunicator;
import com.zalnono.shared.database.connector.qc.impl.table.QCTable;
import com.zalnono.shared.database.exception.ConnectionException;
import com.zalnono.shared.database.exception.InvalidArgumentException;
import com.zalnono.shared.qualitycenter.model.QCEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Entity implements
		ITableEntryAdapter {

	protected final QCCommunicator comm;
	private final int entityID;
	protected final QCTable table;
	protected final QCEntity qcEntity;
	/**
	 * Holds values already read or successfully written, keyed by attribute. getAttributeValue
	 * fills it lazily and setAttribute replaces entries.
	 */
	private final HashMap<AttributeAdapter, AttributeValueAdapter> attributeValues;
	/**
	 * null means the entry sits among the table's top-level entries, which is how setParent treats
	 * it.
	 */
	private Entity parent;
	/**
	 * Created lazily by getEntries and set back to null by close.
	 */
	private List<Entity> children;
	protected Map<String, String> attrNamesMap;

	/**
	 * entityID becomes both the unique ID and the ID. attrNamesMap maps attribute titles to
	 * this entity's attribute keys.
	 */
	public Entity(QCTable table, int entityID, QCEntity qcEntity, Map<String, String> attrNamesMap, QCCommunicator comm) {
		this.entityID = entityID;
		this.table = table;
		this.qcEntity = qcEntity;
		this.attrNamesMap = attrNamesMap;
		
		this.comm = comm;
		this.attributeValues = new HashMap<>();
	}

	@Override
	public AttributeValueAdapter getAttributeValue(AttributeAdapter attribute)
			throws ConnectionException {
		// The first call for an attribute builds its value from qcEntity and caches it. Later
		// calls return that same object until setAttribute replaces it.
		AttributeValueAdapter attrValue = attributeValues.get(attribute);
		if (attrValue == null) {
			attrValue = createAttributeValue(attribute);
			attributeValues.put(attribute, attrValue);
		}
		return attrValue;
	}

	private AttributeValueAdapter createAttributeValue(AttributeAdapter attribute)
			throws ConnectionException {
		String cell = getEntityEntry(attribute.getTitle());
		// When the lookup yields null, an empty value of UNKNOWN type is returned instead of null,
		// and this empty value is cached like any other.
		if (cell == null) {
			return new AttributeValueAdapter("",
					AttributeAdapter.AttributeAdapterType.UNKNOWN);
		}
			
		return new AttributeValueAdapter(cell, attribute.getType());
	}

	private String getEntityEntry(String attrName)
			throws ConnectionException {
		// Two-step lookup: the title is translated to the entity's key, then read from qcEntity.
		// For example, a title mapped to "name" reads the "name" attribute.
		String attr = attrNamesMap.get(attrName);
		return qcEntity.getAttribute(attr);
	}

	@Override
	public String getName() {
		// The name is read directly under the "name" key, without going through attrNamesMap.
		return qcEntity.getAttribute("name");
	}

	@Override
	public List<ILinkAdapter> getIncomingLinks() throws ConnectionException {
		return Collections.emptyList();
	}

	@Override
	public List<ILinkAdapter> getOutgoingLinks() throws ConnectionException {
		return Collections.emptyList();
	}

	@Override
	public String getUniqueID() {
		// The unique ID and the ID are both the decimal form of entityID, so 42 gives "42".
		return String.valueOf(entityID);
	}

	@Override
	public String getID() {
		return String.valueOf(entityID);
	}

	@Override
	public List<AttributeValueAdapter> getAttributeValues(
			List<AttributeAdapter> attributes)
			throws ConnectionException {
		List<AttributeValueAdapter> retList = new ArrayList<AttributeValueAdapter>();
		// Results keep the order of the given attributes.
		for (AttributeAdapter attr : attributes) {
			AttributeValueAdapter attrValue = getAttributeValue(attr);
			if (attrValue != null)
				retList.add(attrValue);
		}
		return retList;
	}

	@Override
	public AttributeValueAdapter getAttributeValueFlat(AttributeAdapter attribute)
			throws ConnectionException {
		// No flattening happens here; this returns the same cached value as getAttributeValue.
		return getAttributeValue(attribute);
	}

	@Override
	public void setAttribute(AttributeAdapter attribute,
			AttributeValueAdapter value) throws ConnectionException {
		
		// if this attribute cannot be changed, return
		if (!attribute.canWriteDefinition())
			return;

		// Domain, project and the field name all come from the table. The field name is not taken
		// from attrNamesMap.
		String domain = table.getDomain().getName();
		String project = table.getProject().getName();
		String attributeName = table.getAttributeFieldName(attribute.getTitle());
		
		// TODO: check this. could be any type
		String attributeValue = value.getString();
		
		// The value object is cached only if the communicator reports success. On failure, the
		// previously cached value stays in place.
		boolean success = comm.setAttribute(domain, project, this, attributeName, attributeValue);
		if (success)
			attributeValues.put(attribute, value);
	}

	@Override
	public ITableEntryAdapter getParent() {
		return parent;
	}
	
	@Override
	public void setParent(ITableEntryAdapter parent) throws ConnectionException {
		// Detaching puts the entry back among the table's top-level entries. If the entry is
		// already top-level, nothing happens.
		if (parent == null) {
			if (this.parent == null)
				return;
			this.parent.removeChildFromChildList(this);
			table.addEntry(this);
			this.parent = null;

		} else {
			// Setting the same parent again, as judged by equals, is a no-op.
			if (this.parent != null && this.parent.equals(parent))
				return;
			else {
				// Only Entity parents are accepted. The entry leaves its old place before it is
				// added to the new parent. Only in-memory lists change, and comm is not called.
				if (parent instanceof Entity) {
					// a move leaves the old parent's child list, or the table's top entries
					if (this.parent != null)
						this.parent.removeChildFromChildList(this);
					else
						table.removeEntry(this);
					((Entity) parent).addTableEntry(this);
					this.parent = (Entity) parent;
				} else
					throw new InvalidArgumentException(
							"Invalid Argument: unknown parent");
			}
		}
	}
	
	/**
	 * Creates the child list through getEntries if needed, then appends. Duplicates are not
	 * checked.
	 */
	private void addTableEntry(Entity child) throws ConnectionException {
		if (!(child instanceof Entity))
			throw new InvalidArgumentException(
					"Invalid argument: child must be an instance of DoorsObject");
		if (children == null)
			getEntries();
		children.add(child);
	}

	/**
	 * Throws InvalidArgumentException if the entity is not in the list. A move in setParent
	 * therefore fails before touching the new parent if the old parent's list does not hold this
	 * entry.
	 */
	public void removeChildFromChildList(final Entity objToRemove)
			throws ConnectionException {
		if (children == null)
			getEntries();
		if (children.contains(objToRemove))
			children.remove(objToRemove);
		else
			throw new InvalidArgumentException("Invalid argument: unknown Object");
	}

	@Override
	public List<? extends ITableEntryAdapter> getEntries()
			throws ConnectionException {
		// The list starts empty and is not fetched from the server. It holds only the children
		// added through setParent.
		if (children == null)
			children = new ArrayList<Entity>();
		return children;
	}

	@Override
	public ITableAdapter getTable() {
		return table;
	}

	@Override
	public List<AttributeAdapter> getAttributes()
			throws ConnectionException {
		// The attribute list is shared with the whole table, not specific to this entry.
		return table.getTableEntryAttributes();
	}

	@Override
	public ITableEntryAdapter createTableEntry() throws ConnectionException {
		return null;
	}

	@Override
	public ITableEntryAdapter createTableEntryAt(int index)
			throws ConnectionException {
		return null;
	}

	@Override
	public boolean moveTableEntry(ITableEntryAdapter entryToMove, int index)
			throws ConnectionException {
		return false;
	}

	@Override
	public boolean deleteTableEntry(ITableEntryAdapter entry)
			throws ConnectionException {
		return false;
	}

	@Override
	public boolean deleteTableEntryAt(int index) throws ConnectionException {
		return false;
	}

	@Override
	public boolean addEnumTypeValues(String attributeName,
			List<Object> enumValues) throws ConnectionException {
		return false;
	}

	@Override
	public boolean removeEnumTypeValues(String attributeName,
			List<Object> enumValues) throws ConnectionException {
		return false;
	}

	@Override
	public boolean canWriteAttributeValue(AttributeAdapter attribute)
			throws ConnectionException {
		// Write permission follows the attribute's definition, which is the same check
		// setAttribute makes before writing.
		return attribute.canWriteDefinition();
	}

	@Override
	public AttributeAdapter createAttribute(String attributeName,
			AttributeAdapter.AttributeAdapterType attributeType, boolean tableAttribute,
			boolean objectAttribute) throws ConnectionException {
		return null;
	}

	@Override
	public AttributeAdapter createAttribute(String attributeName,
			AttributeAdapter.AttributeAdapterType attributeType, boolean tableAttribute,
			boolean objectAttribute, List<Object> enumValues)
			throws ConnectionException {
		return null;
	}

	@Override
	public String getURL() throws ConnectionException {
		return "";
	}

	@Override
	public boolean canAddEntries() {
		return false;
	}

	@Override
	public boolean canCreateEntries() throws ConnectionException {
		// Delegated to the table, even though canAddEntries always returns false.
		return table.canCreateEntries();
	}

	@Override
	public boolean canCreateAttributes() {
		return false;
	}
	
	// UTILITY
	
	public int getParentID() {
		// A missing or empty parent-id gives -1. "17" gives 17, and a non-numeric value throws
		// NumberFormatException.
		String parentIDValue = qcEntity.getAttribute("parent-id");
		if (parentIDValue == null || "".equals(parentIDValue)) {
			return -1;
		}
		return Integer.parseInt(parentIDValue);
	}

	public List<Entity> getChildren() {
		// Returns the live list, or null before getEntries has run or after close.
		return children;
	}

	/**
	 * Depth-first: each child is taken from the front of the list and closed. children is then set
	 * to null, so a later getEntries starts a fresh, empty list. Children keep their parent field.
	 */
	public boolean close() {
		if (children == null) {
			return true;
		}
		while (!children.isEmpty()) {
			Entity child = children.remove(0);
			child.close();
		}
		children = null;
		return true;
	}

	@Override
	public boolean canWrite() throws ConnectionException {
		// Modify and delete rights are taken from the table.
		return table.canModify();
	}

	@Override
	public boolean canDelete() throws ConnectionException {
		return table.canDelete();
	}

	@Override
	public ITableEntryAdapter createTableEntry(Object type)
			throws ConnectionException {
		// The type argument is ignored, and this delegates to the untyped variant, which returns
		// null.
		return createTableEntry();
	}

	@Override
	public ITableEntryAdapter createTableEntryAt(int index, Object type)
			throws ConnectionException {
		return createTableEntryAt(index);
	}
	
	@Override
	public List<AttributeAdapter> getFormattedAttributeValues() throws ConnectionException {
		return Collections.<AttributeAdapter> emptyList();
	}

	@Override
	public List<ITableEntryAdapter> getLinkedObjects(
			List<String> selectedLinkTables) {
		return new ArrayList<>();
	}
}
