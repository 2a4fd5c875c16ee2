/*
 * Checks the address picker, whose lists open as dialogs over SelectAddressActivity. Picking a
 * province opens its cities; cancelling that dialog finishes the screen without an address.
 */
package com.fenvoto.niurentang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SelectAddressActivityTest extends AppTestCase {

	/** Moving on to the city list keeps the screen; backing out of it returns no address. */
	@Test
	public void backingOutOfTheCitiesReturnsNothing() {
		SelectAddressActivity address = start(SelectAddressActivity.class);
		((ListView) view(null, R.id.lvList)).performItemClick(null, 2, 0);
		// Item 2 opened the next list, titled with that province, and left the activity running.
		assertFalse(address.isFinishing());
		assertEquals("广东", text(null, R.id.tvTitle));
		// cancel takes the same path a back press on the dialog would.
		ShadowDialog.getLatestDialog().cancel();
		waitFor(address::isFinishing);
		// No result was set, so the code stays at its default, RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(address).getResultCode());
	}
}
