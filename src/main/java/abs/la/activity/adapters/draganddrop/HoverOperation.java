/*
 * Reorders a shared CustomerProduct list as a dragged row hovers over another. When the position
 * under the drag differs from the dragged row's position, it swaps the two entries and their size
 * sequence numbers. It then animates the pair and refreshes the list's adapter, which must be a
 * StockCountAdapter.
 */
package abs.la.activity.adapters.draganddrop;

import abs.la.dao.CustomerProduct;

import android.graphics.Rect;

import java.util.List;

import unnamed.StockCountAdapter;

public class HoverOperation {
	
	List<CustomerProduct> products;


	public HoverOperation(List<CustomerProduct> products){
		this.products = products;

	}
	
	public List<CustomerProduct> getProducts(){
		return products;
	}

    public void onItemHovered(DynamicRecyclingView listView, long dragItemId, int hoverPosition, int originalPosition, Rect dragRect, Rect originalRect) {
        if (hoverPosition != DynamicRecyclingView.INVALID_POSITION && hoverPosition != originalPosition) {
            listView.animatePositions(new int[]{originalPosition, hoverPosition});
            swapProducts(products, hoverPosition, originalPosition);
            ((StockCountAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Both gets run before any set, so an out-of-range index leaves the list and the sequence
     * numbers untouched.
     */
    public void swapProducts(List<CustomerProduct> products, int i1, int i2) {
        try {
            CustomerProduct hoverCustomerProduct = products.get(i1);
            CustomerProduct draggedCustomerProduct = products.get(i2);

            long seqNr = draggedCustomerProduct.getSizeSequenceNr();
            draggedCustomerProduct.setSizeSequenceNr(hoverCustomerProduct.getSizeSequenceNr());
            hoverCustomerProduct.setSizeSequenceNr(seqNr);

            products.set(i1, draggedCustomerProduct);
            products.set(i2, hoverCustomerProduct);
        } catch(IndexOutOfBoundsException e) {
        }
    }
}
