package velmeria.ecm.vaultloadertool.types;

/**
 * Class that which provides definitions of operation on items.
 * Example, create Document
 */
public class Operation {
	
	private Action action;
	private Item item;
	
	public Operation(Action action, Item item) {
		this.action = action;
		this.item = item;
	}
	
	/**
	 * Leaves item null, so getItem returns null for operations built this way.
	 */
	public Operation(Action action) {
		this.action = action;
	}
	
	public Action getAction() { return action; }
	public Item getItem() { return item; }
}
