/*
 * Tests ChannelAdapter's filters over channels that have only a number, a name and a category set;
 * filter runs a filter, waits for its completion callback and compares the channel names the
 * adapter then shows.
 */
package com.telmeria.app.adapter;

import static com.telmeria.app.TestSupport.waitFor;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelAdapterTest {
	List<Channel> channels = new ArrayList<>();
	/**
	 * The adapter receives the same list that add fills, so channels added after construction are
	 * filtered too.
	 */
	ChannelAdapter adapter = new ChannelAdapter(Robolectric.buildActivity(Activity.class).get(), channels);

	void add(String no, String name, String category) {
		channels.add(new Channel(no, name, category, "", "", "", "", "", "", "", "", "", "", "", "", ""));
	}

	void filter(Filter filter, String constraint, String shown) throws Exception {
		// A one-element array lets the lambda set a flag, which a captured local could not.
		boolean[] done = {false};
		// Filtering completes asynchronously, so the callback marks when the adapter's contents
		// can be read.
		filter.filter(constraint, count -> done[0] = true);
		waitFor(constraint, () -> done[0]);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			sb.append(i > 0 ? "," : "").append(adapter.getChannel(i).getChannelName());
		}
		assertEquals(shown, sb.toString());
	}

	@Test
	public void filtersByNameCategoryAndIdWithOneFilterUntilReset() throws Exception {
		add("1", "Alpha", "1");
		add("2", "alphabet", "2");
		add("3", "Beta", "1");
		Filter name = adapter.getNameFilter();
		filter(name, "ALP", "Alpha,alphabet");
		filter(name, "aBe", "alphabet");
		// A shorter constraint finds again what the longer one hid.
		filter(name, "a", "Alpha,alphabet,Beta");
		filter(name, "", "Alpha,alphabet,Beta");
		// The three getters share one filter until reset().
		assertSame(name, adapter.getCategoryFilter());
		assertSame(name, adapter.getIdFilter());
		adapter.reset();
		filter(adapter.getCategoryFilter(), "1", "Alpha,Beta");
		adapter.reset();
		// The id filter keeps channels whose number is among the selected ids: with 2 and 3 it
		// shows alphabet and Beta, with none it shows nothing, whatever the constraint.
		adapter.setSelectedIds(Arrays.asList("2", "3"));
		filter(adapter.getIdFilter(), "1", "alphabet,Beta");
		adapter.reset();
		adapter.setSelectedIds(new ArrayList<>());
		filter(adapter.getIdFilter(), "1", "");
	}
}
