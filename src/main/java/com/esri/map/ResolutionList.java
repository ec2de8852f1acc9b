/*
 * Keeps a set of map resolutions ordered from largest to smallest behind a synchronized wrapper,
 * and treats two values that are equal to six significant digits as one entry. The Collection
 * methods delegate to the wrapper, and addFromLayer merges a layer's resolutions into it. The
 * neighbour and end lookups read the underlying TreeSet while holding the wrapper's lock.
 */
package com.esri.map;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ResolutionList implements Collection<Double>
{
	// orders resolutions from largest to smallest, compared to 6 significant digits
	class DescendingResolutionComparator implements Comparator<Double>{

		@Override
		public int compare(Double first, Double second)
		{
			// Rounding to six significant digits makes near-equal values tie. For example,
			// 1222.99245256249 and 1222.9924 both round to 1222.99, so compare returns 0 and the
			// TreeSet keeps only the value that was added first.
			MathContext mc = new MathContext(6);
			BigDecimal firstValue = new BigDecimal(first, mc);
			BigDecimal secondValue = new BigDecimal(second, mc);
			// Negating the result reverses the natural order, so first() is the largest resolution
			// and last() is the smallest.
			return firstValue.compareTo(secondValue) * -1;
		}
		
	}
	private TreeSet<Double> sortedResolutions = new TreeSet<Double>(
			new DescendingResolutionComparator());

	private SortedSet<Double> synchronizedResolutions = Collections
			.synchronizedSortedSet(sortedResolutions);

	/**
	 * Returns the lock that the wrapper synchronizes on. Callers that iterate over this list must
	 * hold this lock, because the wrapper's iterator is not synchronized.
	 */
	public Object getSyncObject()
	{
		return synchronizedResolutions;
	}

	@Override
	public int size()
	{
		return synchronizedResolutions.size();
	}

	@Override
	public boolean isEmpty()
	{
		return synchronizedResolutions.isEmpty();
	}

	@Override
	public boolean contains(Object object)
	{
		return synchronizedResolutions.contains(object);
	}

	@Override
	public Iterator<Double> iterator()
	{
		return synchronizedResolutions.iterator();
	}

	@Override
	public Object[] toArray()
	{
		synchronized (synchronizedResolutions)
		{
			return synchronizedResolutions.toArray();
		}
	}

	@Override
	public <T> T[] toArray(T[] array)
	{
		synchronized (synchronizedResolutions)
		{
			return synchronizedResolutions.toArray(array);
		}
	}

	@Override
	public boolean add(Double e)
	{
		return synchronizedResolutions.add(e);
	}

	@Override
	public boolean remove(Object object)
	{
		return synchronizedResolutions.remove(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection)
	{
		return synchronizedResolutions.containsAll(collection);
	}

	@Override
	public boolean addAll(Collection<? extends Double> collection)
	{
		return synchronizedResolutions.addAll(collection);
	}

	@Override
	public boolean removeAll(Collection<?> collection)
	{
		return synchronizedResolutions.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection)
	{
		return synchronizedResolutions.retainAll(collection);
	}

	@Override
	public void clear()
	{
		synchronizedResolutions.clear();
	}

	public void addFromLayer(Layer layer)
	{
		// Each value is added separately under its own lock, so other threads may see a partly
		// merged list.
		for (double d : layer.getResolutionList())
		{
			synchronizedResolutions.add(d);
		}
	}

	/**
	 * These four read the backing TreeSet while holding the wrapper's lock; highest() and
	 * lowest() throw NoSuchElementException on an empty set.
	 */
	public Double lower(Double resolution)
	{
		synchronized (synchronizedResolutions)
		{
			return sortedResolutions.lower(resolution);
		}
	}

	public Double higher(Double resolution)
	{
		synchronized (synchronizedResolutions)
		{
			return sortedResolutions.higher(resolution);
		}
	}

	public Double highest()
	{
		synchronized (synchronizedResolutions)
		{
			return sortedResolutions.last();
		}
	}

	public Double lowest()
	{
		synchronized (synchronizedResolutions)
		{
			return sortedResolutions.first();
		}
	}
}
