/*
 * Entity subtype for test folder records. Its constructor passes everything straight to Entity,
 * and getType reports the fixed string "test-folders".
 */
package com.zalnono.shared.database.connector.qc.impl.entity;

import com.zalnono.shared.database.connector.qc.connection.QCCommunicator;
import com.zalnono.shared.database.connector.qc.impl.table.QCTable;
import com.zalnono.shared.qualitycenter.model.QCEntity;

import java.util.Map;

public class TestFolder extends Entity {

	public TestFolder(QCTable table, int entityID, QCEntity qcEntity, Map<String, String> attrNamesMap, QCCommunicator comm) {
		super(table, entityID, qcEntity, attrNamesMap, comm);
	}
	
	public String getType() {
		return "test-folders";
	}

}
