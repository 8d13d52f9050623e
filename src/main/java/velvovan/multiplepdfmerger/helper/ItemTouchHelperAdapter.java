package velvovan.multiplepdfmerger.helper;

/**
 * Implemented by an adapter so touch gestures can move or dismiss its items. Positions are adapter
 * positions.
 */
public interface ItemTouchHelperAdapter
{

	/**
	 * Called when an item is moved to another position.
	 *
	 * @param fromPosition The start position of the moved item.
	 * @param toPosition   The resolved position of the moved item.
	 * @return True if the item was moved to the new adapter position.
	 */
	boolean onItemMove(int fromPosition, int toPosition);

	/**
	 * Called when an item has been dismissed.
	 *
	 * @param position The position of the item dismissed.
	 */
	void onItemDismiss(int position);

}
