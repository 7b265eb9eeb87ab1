/*
 * Presents a view named "Default" over one table adapter, with the column list handed in at
 * construction. getModule and getColumns hand back those same stored references. isVisible accepts
 * every entry, so callers see the whole table through this view.
 */
package com.zalnono.shared.database.connector.qc.impl.view;

import com.zalnono.shared.database.IColumnAdapter;
import com.zalnono.shared.database.IFilterAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.IViewAdapter;
import com.zalnono.shared.database.exception.ConnectionException;

import java.util.List;

public class QCProjectView
    implements IViewAdapter {

    private final ITableAdapter table;
    /**
     * Holds the caller's list reference, so later changes to that list show up through getColumns.
     */
    private final List<? extends IColumnAdapter> columns;
    
    
    /**
     * Neither argument is checked, so a null table or column list comes back unchanged from
     * getModule or getColumns.
     */
    public QCProjectView(ITableAdapter table, List<? extends IColumnAdapter> columns) {
        this.table = table;
        this.columns = columns;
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
        return columns;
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
     * Returns true without reading the entry, even a null one, so the view hides no rows.
     */
    @Override
    public boolean isVisible(ITableEntryAdapter entry)
            throws ConnectionException {
        return true;
    }
}
