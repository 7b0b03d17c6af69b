/*
 * Recreates DeleterActivity and AnalyzerActivity through Robolectric's controller, as a
 * configuration change would. For the list it checks that the checked rows, the count text and the
 * expanded group come back. For the analyzer it checks that the very same pool list object and its
 * group count carry over.
 */
package com.norvitor.dcfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 18: a configuration change keeps what the user had. */
public class RotationTest extends AppTest {

	@Test
	public void listKeepsSelectionAndExpandedGroups() throws Exception {
		contact(GOOGLE, "Alice", "Archer", null, null);
		contact(GOOGLE, "Bob", "Baker", null, null);
		ActivityController<DeleterActivity> controller = Robolectric.buildActivity(DeleterActivity.class).setup();
		idle();
		DeleterActivity activity = controller.get();
		// Row 1 is checked through its checkbox and expanded by clicking the row itself.
		row(activity.getExpandableListView(), 1).findViewById(android.R.id.checkbox).performClick();
		row(activity.getExpandableListView(), 1).performClick();

		// recreate hands back a new activity, so the old reference is dropped.
		activity = controller.recreate().get();
		idle();
		assertEquals(1, activity.getCheckedState().size());
		assertEquals("1 selected of 2", ContactListTest.text(activity.getWindow().getDecorView(), R.id.CountTextView));
		assertTrue(activity.getExpandableListView().isGroupExpanded(1));
	}

	@Test
	public void analyzerKeepsItsPools() throws Exception {
		contact(GOOGLE, "Alice", "Archer", null, null);
		contact(WORK, "Alice", "Archer", null, null);
		ActivityController<AnalyzerActivity> controller = Robolectric.buildActivity(AnalyzerActivity.class,
				new Intent(context, AnalyzerActivity.class)
						.putExtra(BaseActivity.ACCOUNT_NAME_EXTRA, AccountData.COM_NORVITOR_ANY)
						.putExtra(BaseActivity.ACCOUNT_TYPE_EXTRA, AccountData.COM_NORVITOR_ANY)).setup();
		idle();
		ArrayList<MergePool> pools = controller.get().mergePools;
		assertEquals(1, pools.size());

		AnalyzerActivity activity = controller.recreate().get();
		idle();
		// assertSame rather than equals: the pools are expected to be carried across by reference,
		// not rebuilt.
		assertSame(pools, activity.mergePools);
		assertEquals(1, activity.getExpandableListView().getExpandableListAdapter().getGroupCount());
	}
}
