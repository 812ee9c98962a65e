package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.BackedList;

import java.util.ArrayList;
import java.util.List;

// Each thread's pool of reusable lists for CollectionPool2.
class ListPoolFactory extends ClearableThreadLocal<List<BackedList>>
{
	@Override
	protected List<BackedList> initialValue()
	{
		// Sized to the pool's maximum, so the list never grows while the pool fills.
		return new ArrayList<BackedList>(CollectionPool2.MAX_POOL_SIZE);
	}
}
