/*
 * Marker interface with no methods for links that createLink returns.
 */
package com.zalnono.shared.database;

public interface ILinkAdapter {
}
