/*
 * Persistent inventory entry with a count, a name and the tag it belongs to. Each constructor
 * binds a reference to the new item under InventoryItem. plus its name, so a later item with the
 * same name takes over that binding.
 */
import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ManagedObject;

import java.io.Serializable;
import java.util.logging.Logger;

public class InventoryItem implements ManagedObject, Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private static final Logger logger = Logger.getLogger(InventoryItem.class.getName());

    public static final String MESSAGE_CHARSET = "UTF-8"; 
 
    public int number;
    public String name;
    public String belongTo;
    
    protected final static String INVENTORYITEM_BIND_PREFIX = "InventoryItem.";
    
    public String imageFileName, description;
    public final int ITEMMAX = 20;
    
    public InventoryItem (String name) {
        AppContext.getDataManager().markForUpdate(this);
        number = 0;
        this.name = name;
        belongTo = "";
        imageFileName = ""; description = "";
        AppContext.getDataManager().setBinding(INVENTORYITEM_BIND_PREFIX + this.name, AppContext.getDataManager().createReference(this) );
    }
    
    public InventoryItem (String name, int number, String tagName) {
        AppContext.getDataManager().markForUpdate(this);
        this.number = number;
        this.name = name;
        this.belongTo = tagName;
        imageFileName = ""; description = "";
        AppContext.getDataManager().setBinding(INVENTORYITEM_BIND_PREFIX + this.name, AppContext.getDataManager().createReference(this) );
    }

    /**
     * Returns the new total, e.g. 3 plus 2 gives 5.
     */
    public int AddQuantity(int increase_number) {
        return number += increase_number;
    }
    
    public void SetTotal(int total) {
        number = total;
    }
    
    public void SetTag(String tagName) {
        belongTo = tagName;
    }
    
    /**
     * Spends one unit: with number 1 it returns true and leaves 0; at 0 or below it returns false
     * and changes nothing.
     */
    public boolean Use() {
        if (number < 1)
            return false;        
        number--;
        System.out.printf("--->>> Use [Item:%s], not left %d.\n", this.name, number);
        return true;
    }
}
