package com.zalnono.shared.database;

import java.util.List;

/**
 * The types of entries that can be created below an entry.
 */
public interface IEntryTypes {

	List<Object> getEntryTypes();
}
