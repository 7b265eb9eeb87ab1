/*
 * Specializes the QC table for requirements by overriding its protected hooks for field names,
 * edit flags, entries, views and permissions, each fetched through the communicator for this
 * table's domain and project. getAttrNameMap stores an inverted copy of the server's field-name
 * map. getFieldEditProp loads that map if it is missing, while loadViews and new Requirement
 * entries read it as is. Entries live in tableEntries keyed by numeric requirement id, both when
 * loaded under superID and when created on the server.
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
import com.zalnono.shared.database.connector.qc.impl.entity.Requirement;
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

/**
 * represents the Requirementstable in QC
 */
public class QCRequirementsTable extends QCTable {

	private Map<String, String> attributeNameMap;
	private Map<String, Boolean> attributeEditProp;

	public QCRequirementsTable(String name, String uniqueID, IDatabaseItemAdapter parent, QCCommunicator comm, int superID) {
		super(name, uniqueID, parent, comm, superID);
	}

	@Override
	protected Map<String, String> getAttrNameMap() throws ConnectionClosedException {
		Map<String, String> attrMap = comm.getRequirementFieldNames(getDomain().getName(), getProject().getName());
		this.attributeNameMap = new HashMap<>();
		// Keys and values swap: a server entry A to B is stored as B to A, and if two keys share a
		// value only one of them survives.
		for (Map.Entry<String, String> entry : attrMap.entrySet())
			this.attributeNameMap.put(entry.getValue(), entry.getKey());

		Map<String, String> retMap = new HashMap<>();
		// Callers get a copy, so changes to it leave the stored map untouched.
		retMap.putAll(this.attributeNameMap);
		return retMap;
	}

	@Override
	protected Map<String, Boolean> getFieldEditProp() throws ConnectionClosedException {
		Map<String, Boolean> fieldEditProp = comm.getRequirementFieldEditProp(getDomain().getName(), getProject().getName());
		if(this.attributeNameMap == null){
			getAttrNameMap();
		}
		this.attributeEditProp = new HashMap<>();
		for(Map.Entry<String, String> entry : this.attributeNameMap.entrySet()){
			// Flags are re-keyed to match the stored map: the server's A to B is stored as B to A,
			// so the flag keyed by A lands under B; a missing flag becomes null.
			this.attributeEditProp.put(entry.getKey(),fieldEditProp.get(entry.getValue()));
		}
		Map<String, Boolean> retMap = new HashMap<>();
		retMap.putAll(this.attributeEditProp);
		return retMap;
	}

	@Override
	protected void fillTableEntries() throws ConnectionException {
		List<QCEntity> requirements = comm.getRequirements(getDomain().getName(), getProject().getName(), superID);
		for (int index = 0; index < requirements.size(); index++) {
			QCEntity qcEntity = requirements.get(index);
			String entityID = qcEntity.getAttribute("id");
			// Throws NumberFormatException when the id attribute is not numeric; a repeated id
			// replaces the earlier entry.
			int id = Integer.parseInt(entityID);
			ITableEntryAdapter entry = createTableEntry(id, qcEntity );
			tableEntries.put(id, entry);
		}
	}

	@Override
	protected void loadViews() throws ConnectionException {
		List<AttributeAdapter> attributes = getTableEntryAttributes();
		List<IColumnAdapter> columns = new ArrayList<IColumnAdapter>(attributes.size());
		for (AttributeAdapter attribute : attributes) {
			// Requires attributeNameMap to be filled already; attributes without a mapped name, or
			// mapped to other names, get no column.
			String reqNameAttr = attributeNameMap.get(attribute.getId());
			if (reqNameAttr != null) {
				// Only id, name and description become columns, 100, 200 and 300 wide, in the
				// order getTableEntryAttributes gives.
				if (reqNameAttr.equals("id")) {
					columns.add(new ColumnAdapter(attribute.getTitle(), attribute, 100));
				} else if (reqNameAttr.equals("name")) {
					columns.add(new ColumnAdapter(attribute.getTitle(), attribute, 200));
				} else if (reqNameAttr.equals("description")) {
					columns.add(new ColumnAdapter(attribute.getTitle(), attribute, 300));
				}
			}
		}

		this.views = new ArrayList<>();
		this.views.add(new QCProjectView(this, columns));
	}

	@Override
	protected ITableEntryAdapter createTableEntry(int entityID, QCEntity qcEntity) throws ConnectionException {
		return new Requirement(this, entityID, qcEntity, attributeNameMap, comm);
	}

	@Override
	public ITableEntryAdapter createTableEntry() throws ConnectionException {
		// Index 0 is sent to the server as the parent ID, and is then looked up as a loaded entry
		// id.
		return createTableEntryAt(0);
	}

	@Override
	public ITableEntryAdapter createTableEntryAt(int index) throws ConnectionException {
		// The new requirement's name is the word requirement plus the current local time as
		// day/month/year hour:minute:second.
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Date date = new Date();
		String dateString = dateFormat.format(date);
		String parentID = String.valueOf(index);
		// The entries are loaded before the server adds the new one, so it is not loaded twice.
		if (tableEntries == null)
			loadTableEntries();
		QCEntity qcEntity = comm.addRequirementByParentID("requirement " + dateString, getDomain().getName(), this.getProject().getName(), parentID);
		if (qcEntity ==null){
			return null;
		}
		// The new id is read from the Req ID attribute, unlike the id attribute used when loading.
		String entityID = qcEntity.getAttributes().get("Req ID");
		int id = Integer.parseInt(entityID);
		ITableEntryAdapter entry = createTableEntry(id, qcEntity );
		tableEntries.put(id, entry);
		// entries are keyed by their numeric id
		ITableEntryAdapter parent =tableEntries.get(index);
		// A parent is set only when the index matches a loaded entry; otherwise the entry is listed
		// at the end of the table's top entries.
		if(parent != null)
			((Entity)entry).setParent(parent);
		else
			addEntry((Entity) entry);
		return entry;
	}


	public List<? extends ITableAdapter> getVersions() {
		return null;
	}

	private Boolean canDeleteReq = false;

	@Override
	protected void getPermissions() throws ConnectionClosedException {
		this.canCreate = comm.canCreateRequirement(getDomain().getName(), getProject().getName());
		this.canModify = comm.canModifyRequirement(getDomain().getName(), getProject().getName());
		this.canDelete = comm.canDeleteRequirement(getDomain().getName(), getProject().getName());
		// Set only after all three queries return, so an exception from the communicator leaves it
		// unchanged.
		this.gotPermissions = true;
	}
}
