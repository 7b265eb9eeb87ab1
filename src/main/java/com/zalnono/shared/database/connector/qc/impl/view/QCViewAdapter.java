/*
 * Supplies a view named "Default" over one table adapter that exposes no columns, whatever the
 * table holds. getModule returns the table given to the constructor, and isVisible accepts every
 * entry.
 */
package com.zalnono.shared.database.connector.qc.impl.view;

import com.zalnono.shared.database.IColumnAdapter;
import com.zalnono.shared.database.IFilterAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.IViewAdapter;
import com.zalnono.shared.database.exception.ConnectionException;

import java.util.Collections;
import java.util.List;

public class QCViewAdapter
    implements IViewAdapter {

    private final ITableAdapter table;
    
    /**
     * The table is stored unchecked, so a null here is what getModule later returns.
     */
    public QCViewAdapter(ITableAdapter table) {
        this.table = table;
    }
    
    @Override
    public ITableAdapter getModule() {
        return this.table;
    }

    @Override
    public String getName() {
        return "Default";
    }
    
    @Override
    public List<? extends IColumnAdapter> getColumns()
            throws ConnectionException {
        // Collections.emptyList gives an immutable empty list, so a caller that tries to add to
        // the result gets UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public IFilterAdapter getFilter()
            throws ConnectionException {
        return null;
    }

    @Override
    public void setFilter(IFilterAdapter filter)
            throws ConnectionException {
        
    }

    @Override
    public void addColumn(IColumnAdapter column)
            throws ConnectionException {
        
    }

    /**
     * Every entry passes, because the argument is never read, even when it is null.
     */
    @Override
    public boolean isVisible(ITableEntryAdapter entry)
            throws ConnectionException {
        return true;
    }
    
}
