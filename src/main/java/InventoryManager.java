import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.NameNotBoundException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

//Manages a collection of all inventory items
public class InventoryManager implements ManagedObject, Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger =
		    Logger.getLogger(InventoryManager.class.getName());
	public static String BINDING = "InventoryManager.";
	protected static final String BIND_PREFIX = "InventoryManager.";
	public final int MAX_CAPACITY = 400;
	
	private HashMap<String, ArrayList<String>> TagTable = new HashMap<String, ArrayList<String>>();
	private HashMap<String, ManagedReference<InventoryItem>> ItemTable = new HashMap<String, ManagedReference<InventoryItem>>();
	private int totalItems = 0;
	private int totalItemTypes = 0;
	private int totalTags = 0;
	private String ownerName = "";
		
	//Returns the owner's bound InventoryManager, otherwise creates a new one
	public static InventoryManager getInventoryManager(String ownerName) {
		// Each owner's manager is bound under BIND_PREFIX + ownerName. An instance made on the
		// catch branch is not bound here, so the caller must bind it.
		try {
			return (InventoryManager) AppContext.getDataManager().getBinding(BIND_PREFIX + ownerName);
		}
		catch (NameNotBoundException e) {
			return new InventoryManager(ownerName);
		}
	}
	
	//creates a new table
	public InventoryManager(String ownerName) {
		
		
		// Every item made by AddItem is filed under "All", and DeleteTag moves items here, so
		// these methods depend on this list being present.
		TagTable.put("All", new ArrayList<String>());
		
		
	}

	//use item, delete if result is 0
	public boolean UseItem(String itemName) {
		if (!ItemTable.containsKey(itemName)) {
			return false;
		}else {
		 // Use() returning false is taken to mean the count was already 0. A missing item and a
		 // used-up item both return false, but only the used-up one is deleted.
		 boolean result = ItemTable.get(itemName).get().Use();
		 //if the count is already 0, delete it
		 if (result == false) {
			 DeleteItem(itemName);
			 return false;
		 } else {
			 return true;
		 }
		}
		
	}
		
	//add quantity of item
	public InventoryItem AddItem(String itemName, int addedQuantity) {
		// An existing item keeps its current tag, whatever tag it was created with.
		if (ItemTable.containsKey(itemName)) {
			ItemTable.get(itemName).get().AddQuantity(addedQuantity);
			return ItemTable.get(itemName).get();
		}else {
			//creates a new item with tag all
			DataManager dataMgr = AppContext.getDataManager();
			InventoryItem newItem = new InventoryItem(itemName, addedQuantity, "All");
			ItemTable.put(itemName, dataMgr.createReference(newItem));
			
		// The check stops the same name from being listed twice under "All".
		if (!TagTable.get("All").contains(itemName))
			{
				TagTable.get("All").add(itemName);}
			
			
			return newItem;
		}
	}
		
	//adds an item with a specific tag name
	public InventoryItem AddItemWithTag(String itemName, int addedQuantity, String tagName) {
		//create tag if it doesn't exist
		if (!TagTable.containsKey(tagName)) {
			// CreateTag returns quietly if the tag exists, so this check only saves a lookup.
			CreateTag(tagName);
		}
		
			//creates a new item
			DataManager dataMgr = AppContext.getDataManager();
			// This always builds a new item. An existing item under the same name is deleted
			// first, leaving its old tag, not topped up as in AddItem.
			DeleteItem(itemName);
			InventoryItem newItem = new InventoryItem(itemName, addedQuantity, tagName);
			ItemTable.put(itemName, dataMgr.createReference(newItem));
			
			if (!TagTable.get(tagName).contains(itemName))
			{
				TagTable.get(tagName).add(itemName);
			}
			
			return newItem;
		
	}
		
	//delete a specific item
	public boolean DeleteItem(String itemName) {
		if (!ItemTable.containsKey(itemName)) {
			return false;
		}else {
			InventoryItem item = ItemTable.get(itemName).get();
			String tagName = item.belongTo;
			// If the item's tag is no longer in the table, nothing is removed and the item stays
			// in ItemTable.
			if (!TagTable.containsKey(tagName)) {
				return false;
			}else {
				//delete item in item table and in its tag list, then its binding and the item itself
				ItemTable.remove(itemName);
				TagTable.get(tagName).remove(itemName);
				AppContext.getDataManager().removeBinding(InventoryItem.INVENTORYITEM_BIND_PREFIX + itemName);
				AppContext.getDataManager().removeObject(item);
				return true;
			}
		}
	}
	
		
	//returns a specific item
	public InventoryItem GetItem(String itemName) {
		// The name must exist. An unknown name gives a null reference and a NullPointerException.
		return ItemTable.get(itemName).get();
	}
		
		
	//sets the quantity of a specific item
	public boolean SetItemTotal(String itemName, int total) {
		//check existing item
		boolean found = ItemTable.containsKey(itemName);
		
		if (found) {
			ItemTable.get(itemName).get().SetTotal(total);
		}
		//return false if item doesn't exist
		return found;
	}
		
	//sets the tag name of an item
	public boolean ItemSetTag(String itemName, String newTagName) {
		if (ItemTable.containsKey(itemName) && TagTable.containsKey(newTagName)) {
			//return true if item is already in the given tag
			if (TagTable.get(newTagName).contains(itemName)) {
				// The item is already in the target list, so only its own tag field needs
				// updating.
				ItemTable.get(itemName).get().SetTag(newTagName);
				return true;
			}else {
				//save old tag name for removal
				String oldTag = ItemTable.get(itemName).get().belongTo;
				
				//remove item from old tag
				TagTable.get(oldTag).remove(itemName);
				
				//set new tag as old tag
				ItemTable.get(itemName).get().SetTag(newTagName);
				//put item into target tag
				TagTable.get(newTagName).add(itemName);
				
				return true;
			}
			
		}
		return false;
	}
	
	//create a new tag
	public String CreateTag(String tagName) {
		
		//return name of tag if already exists
		if (TagTable.containsKey(tagName)) {
			// Creating a tag twice is harmless and returns the same name.
			return tagName;
		}else {
			//add in tag and return name of tag
					ArrayList<String> itemList = new ArrayList<String>();
					TagTable.put(tagName, itemList );
					return tagName;
		}
		
	}
	
	//delete an existing tag
	public boolean DeleteTag(String tagName) {
		//cannot delete All tag or nonexistent tag
		if (!TagTable.containsKey(tagName) || tagName.equals("All")) {
			return false;
		}
		else {
			ArrayList<String> itemList = TagTable.get(tagName);
			
			//move all items in a tag table to All table
			for(int i = itemList.size() - 1; i >= 0; i--) {
				InventoryItem item = ItemTable.get(itemList.get(i)).get();
			
				//set tag of item to All
				item.SetTag("All");
				//add item to All tag
				TagTable.get("All").add(itemList.get(i));
			}
			
			//delete tagName list
			itemList.clear();
			// The list is cleared first, so any caller still holding this list sees it empty.
			TagTable.remove(tagName);
					
			return true;
		}
		
	}
	
	//return an set of tag names
	public Set<String> GetAllTags(){
		// This is the map's live key view. Removing from it removes tags from the table.
		return TagTable.keySet();
	}
	
	//return a set of all items with TAGNAME as tag
	public Set<ManagedReference<InventoryItem>> GetAllItemsInTag(String tagName){
		Set<ManagedReference<InventoryItem>> itemSet = new HashSet<ManagedReference<InventoryItem>>();
		
		// An unknown tag gives a null list and a NullPointerException in the loop.
		ArrayList<String> itemList = TagTable.get(tagName);
		
		for (int i = 0 ; i < itemList.size(); i++) {
			itemSet.add(ItemTable.get(itemList.get(i)));
		}
		
		return itemSet;
	}
	
	//for testing purpose
	public void logThis(String s) {
		logger.log(Level.INFO, s);
	}
}
