package com.zalnono.shared.qualitycenter.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A requirement folder or a test folder of the ALM server, with its sub-folders.
 */
public class Folder {

	private final String name;
	private final int id;
	private final String entityName;
	private final List<Folder> children = new ArrayList<Folder>();

	public Folder(String name, int id, String entityName) {
		this.name = name;
		this.id = id;
		this.entityName = entityName;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	/**
	 * "requirement" or "test-folder".
	 */
	public String getEntityName() {
		return entityName;
	}

	public List<Folder> getChildren() {
		return children;
	}
}
