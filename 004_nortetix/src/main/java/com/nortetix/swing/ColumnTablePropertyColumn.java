/*
 * Table column whose cell values are one named bean property, read and written through BeanUtils
 * on the row object at rowIndex in a list. getList calls the Callable on every access, so a
 * caller-supplied Callable can hand back a changed list; a fixed list is put in Wrapped, which
 * returns it unchanged. After one failed read, getValue stops trying and returns null.
 */
package com.nortetix.swing;

import com.nortetix.data.BeanUtils;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"rawtypes"})
public class ColumnTablePropertyColumn<E> extends ColumnTableColumn<E>
{
//========================== INSTANCE VARIABLES (top) ==========================\\


    private final Callable<List> listCallable;
    private final String propertyName;


//============================ INSTANCE VARIABLES ==============================\\

    /**
     * Was there an exception while trying to read the values?
     * This means reads are futile from here on out.
     */
    private boolean readsAreBroken;

//============================== INITIALIZATION ================================\\

    public ColumnTablePropertyColumn(String label, Class<E> valueClass, boolean editable, @NotNull List list, String propertyName)
    {
        // Wrapping lets this constructor reuse the Callable path, which calls the three-argument
        // superclass constructor, so width, renderer and editor keep the superclass defaults.
        this(label, valueClass, editable, new Wrapped(list), propertyName);
    }

    public ColumnTablePropertyColumn(String label, Class<E> valueClass, boolean editable, @NotNull List list,
            String propertyName, int width,
                                     TableCellRenderer tableCellRenderer,
                                     TableCellEditor tableCellEditor)
    {
        super(label, valueClass, editable, width, tableCellRenderer, tableCellEditor);
        listCallable = new Wrapped<List>(list);
        this.propertyName = propertyName;
    }

    public ColumnTablePropertyColumn(String label, Class<E> valueClass, boolean editable, Callable<List> listCallable, String propertyName)
    {
        super(label, valueClass, editable);
        this.listCallable = listCallable;
        this.propertyName = propertyName;
    }

//================================== ACCESSORS =================================\\

    public E getValue(ColumnTableModel tableModel, int rowIndex, int columnIndex)
    {
        // Once a read has failed, every later read returns null without touching the list; only
        // the first failure throws.
        if (readsAreBroken)
            return null; // Exceptions should have been thrown the first time
        try
        {
            return (E) BeanUtils.readValue(getList().get(rowIndex), propertyName);
        }
        catch (Exception e)
        {
            // Any exception is caught here, including an out-of-range rowIndex from get, so such a
            // case also disables all later reads.
            readsAreBroken = true;
            throw new RuntimeException(e);
        }

    }

    private List<?> getList()
    {
        try
        {
            // Called on every read and write and never cached.
            return listCallable.call();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

//================================= MUTATORS ===================================\\

    public void setValue(ColumnTableModel tableModel, E value, int rowIndex, int columnIndex)
    {
        try
        {
            // Writes neither check nor set readsAreBroken; only the three reflection exceptions
            // are wrapped, and runtime exceptions such as an out-of-range row pass through
            // unchanged.
            BeanUtils.writeValue(getList().get(rowIndex), propertyName, value);
        }
        catch (IntrospectionException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }


//========================= PRIVATE INNERS (interfaces, classes) ===============\\

    private static final class Wrapped<E> implements Callable<E>
    {
        private final E obj;


        public Wrapped(E obj)
        {
            this.obj = obj;
        }

        public E call() throws Exception
        {
            return obj;
        }
    }
}
