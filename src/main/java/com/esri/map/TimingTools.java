/*
 * Records named, indexed timing marks into one process-wide list while recording is enabled,
 * printing each mark and storing at most maxTimings entries. startTiming turns recording on,
 * stopTiming turns it off, and GetTiming returns a copy of the list.
 */
package com.esri.map;

import java.util.ArrayList;
import java.util.List;

public final class TimingTools {
	public static class TimingInfo {
		String name;
		double delta;
		int timingId;

		public double getDelta()
		{
			return delta;
		}

		public String getName()
		{
			return name;
		}

		public int getId()
		{
			return timingId;
		}

		public TimingInfo(String name2, double delta2, int timingId2)
		{
			name = name2;
			delta = delta2;
			timingId = timingId2;
		}
		
		@Override
		public String toString()
		{
			return delta + " " + name + " " + timingId;
		}
	}
	private static boolean enabled = false;
	private static int maxTimings;
	public static void startTiming(int max) {
		enabled = true;
		maxTimings = max;
	}
	public static void stopTiming() {
		enabled = false;
	}
	
	private static List<TimingInfo> timings = new ArrayList<TimingInfo>();
	private static long lastTimeNanos = 0;
	private static long startTimeNanos = 0;
	
	public static void recordTiming(String taskName, int index) {
		if (enabled)
		{
			// Once the list holds maxTimings entries, further marks are dropped; startTiming does
			// not clear the list.
			if (timings.size() == maxTimings) {
				return;
			}
			long timeNanos = System.nanoTime();
			// The first delta is zero, as lastTimeNanos starts at the first recorded time;
			// startTimeNanos is recorded but never read.
			if (startTimeNanos == 0) lastTimeNanos = startTimeNanos = timeNanos;
			// milliseconds since the previous recorded timing
			double delta = (timeNanos-lastTimeNanos) / 1000000d;
			// Marks taken 2,500,000 ns apart give a delta of 2.5.
			TimingInfo timing = new TimingInfo(taskName, delta, index);
			timings.add(timing);
			System.out.println(timing);
			lastTimeNanos = timeNanos;
		}
	}
	
	public static List<TimingInfo> GetTiming() {
		// The copy keeps later recordings from changing a list that has already been returned.
		if (timings != null) return new ArrayList<TimingInfo>(timings);
		return new ArrayList<TimingInfo>();
	}
}
