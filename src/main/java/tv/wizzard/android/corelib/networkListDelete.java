/*
 * Single-method callback receiving a Cursor for an item to delete.
 */
package tv.wizzard.android.corelib;

import android.database.Cursor;

interface networkListDelete {
	
	public void deleteItem(Cursor c);
}
