/*
 * Subclass of QCDatabase that adds no members, so it behaves exactly like QCDatabase.
 */
package com.zalnono.shared.database.connector.qc.impl.database;

public class QCReqDatabase extends QCDatabase{

}
