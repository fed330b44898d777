package com.torlerel.android.comp.orderscleanup;

/**
 * The "DeleteOldOrders" component: archives and cleans up the orders.
 */
public interface ICompOrdersCleanUp {

	void deleteOrders();
}
