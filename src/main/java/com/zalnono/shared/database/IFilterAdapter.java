/*
 * Marker interface with no methods, used as a view's filter type.
 */
package com.zalnono.shared.database;

public interface IFilterAdapter {
}
