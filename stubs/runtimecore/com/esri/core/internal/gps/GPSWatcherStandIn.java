package com.esri.core.internal.gps;

import com.esri.core.gps.GPSException;
import com.esri.core.gps.GPSStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

/**
 * Stand-in for the engine library's GPS drivers, the GPSWatcher natives (see
 * stubs/runtimecore/GlueGenerator.java). A driver reads NMEA 0183 lines (GGA, RMC, GSA and GSV are
 * digested; a line with a wrong checksum is skipped) on its own thread and calls the watcher back
 * with updateSentence, updateLocation in the digested string forms GpsParser reads, and
 * updateStatus: RUNNING once the source is open, TIMEOUT when no fix came for the timeout interval
 * (milliseconds), RUNNING again with the next fix. Speeds are knots, as in the sentences.
 * <p>
 * The file driver plays a file at the playback rate, taken as a baud rate (ten bits a character;
 * 0 plays at once), looping if asked. A serial port is a device: the ports are the paths listed,
 * comma separated, in the system property {@value #PORTS} (none by default) that exist, with the
 * NMEA settings 4800 baud, no parity, one stop bit, 8 data bits (others that a port can take are
 * accepted and not applied); the driver reads lines from the
 * path opened (a pseudo-terminal or a FIFO; opening a FIFO waits for its writer) and opens it again
 * at its end.
 */
class GPSWatcherStandIn {

	/** The setting that names the serial ports. */
	static final String PORTS = "com.esri.core.gps.ports";

	private static final Map<GPSWatcher, Driver> DRIVERS = Collections.synchronizedMap(new WeakHashMap<GPSWatcher, Driver>());

	static void createFileGPSDriver(GPSWatcher self, String path, int playbackRate, boolean loop) throws GPSException {
		if (!new File(path).isFile()) {
			throw new GPSException("Cannot open the file " + path + ".");
		}
		DRIVERS.put(self, new Driver(self, path, playbackRate, loop, false));
	}

	static String createCOMGPSDriver(GPSWatcher self) throws GPSException {
		String port = scanGpsPorts(GPSWatcher.class);
		if (port == null) {
			throw new GPSException("No GPS port was found.");
		}
		createCOMGPSDriver(self, port.split(",")[0], 4800, 8, 0, 0);
		return port;
	}

	static void createCOMGPSDriver(GPSWatcher self, String port, int baudrate, int dataBits, int stopBits, int parity)
			throws GPSException {
		if (!new File(port).exists()) {
			throw new GPSException("Cannot open the port " + port + ".");
		}
		if (dataBits < 5 || dataBits > 8 || stopBits < 0 || stopBits > 2 || parity < 0 || parity > 4) {
			throw new GPSException("The port cannot take " + dataBits + " data bits, stop bits " + stopBits + ", parity " + parity + ".");
		}
		DRIVERS.put(self, new Driver(self, port, 0, true, true));
	}

	static String scanGpsPorts(Class<?> watcherClass) {
		for (String port : System.getProperty(PORTS, "").split(",")) {
			if (!port.trim().isEmpty() && new File(port.trim()).exists()) {
				return port.trim() + ",4800,0,0,8";
			}
		}
		return null;
	}

	static void startGps(GPSWatcher self) throws GPSException {
		driver(self).start(Thread.currentThread());
	}

	static void stopGps(GPSWatcher self) throws GPSException {
		driver(self).stop();
	}

	static void setTimeoutInterval(GPSWatcher self, int value) throws GPSException {
		driver(self).timeout = value;
	}

	static int getTimeoutInterval(GPSWatcher self) {
		return driver(self).timeout;
	}

	private static Driver driver(GPSWatcher self) {
		Driver driver = DRIVERS.get(self);
		if (driver == null) {
			throw new IllegalStateException("The watcher has no driver.");
		}
		return driver;
	}

	/** One driver a watcher; each start plays in a new run. */
	private static final class Driver {
		final GPSWatcher watcher;
		final String path;
		final int rate;
		final boolean loop;
		final boolean port;
		volatile int timeout = 5000;
		Run run;

		Driver(GPSWatcher watcher, String path, int rate, boolean loop, boolean port) {
			this.watcher = watcher;
			this.path = path;
			this.rate = rate;
			this.loop = loop;
			this.port = port;
		}

		synchronized void start(Thread caller) {
			run = new Run(this, caller);
			Thread thread = new Thread(run, "GPS driver " + path);
			thread.setDaemon(true);
			run.thread = thread;
			thread.start();
		}

		synchronized void stop() {
			if (run != null) {
				run.running = false;
				run.timer.cancel();
				run.thread.interrupt();
				run = null;
			}
		}
	}

	/** Reads the source and calls the watcher back until stopped. */
	private static final class Run implements Runnable {
		final Driver driver;
		final GPSWatcher watcher;
		final Thread caller;
		final Timer timer = new Timer(true);
		Thread thread;
		volatile boolean running = true;
		volatile long lastFix;
		volatile boolean timedOut;

		double lat = Double.NaN, lon = Double.NaN, alt = Double.NaN, geoid = Double.NaN, course = Double.NaN,
				courseMagnetic = Double.NaN, speed = Double.NaN, pdop = Double.NaN, hdop = Double.NaN, vdop = Double.NaN;
		int fix, fixCount;
		String used = "";
		long day = -1;
		double secondOfDay = -1;
		List<String> satellites = new ArrayList<String>();
		String last = "";

		Run(Driver driver, Thread caller) {
			this.driver = driver;
			this.watcher = driver.watcher;
			this.caller = caller;
		}

		@Override
		public void run() {
			File file = new File(driver.path);
			long read = 0;
			BufferedReader reader;
			try {
				reader = open();
			} catch (IOException e) {
				first(GPSStatus.NOT_CONNECTED.getStatusCode());
				return;
			}
			first(GPSStatus.RUNNING.getStatusCode());
			lastFix = System.currentTimeMillis();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!timedOut && System.currentTimeMillis() - lastFix > driver.timeout) {
						timedOut = true;
						status(GPSStatus.TIMEOUT.getStatusCode());
					}
				}
			}, 50, 50);
			long begin = System.nanoTime();
			long played = 0;
			try {
				while (running) {
					String line = reader.readLine();
					if (line == null) {
						reader.close();
						if (!driver.loop) {
							Thread.sleep(Long.MAX_VALUE);
						}
						if (driver.port) {
							Thread.sleep(100);
						}
						reader = open();
						read = 0;
						continue;
					}
					read += line.length() + 2;
					played += line.length() + 2;
					if (driver.rate > 0) {
						long due = begin + played * 10 * 1000000000L / driver.rate;
						long wait = due - System.nanoTime();
						if (wait > 0) {
							Thread.sleep(wait / 1000000, (int) (wait % 1000000));
						}
					}
					int percentage = driver.port ? 0 : (int) Math.min(100, read * 100 / Math.max(1, file.length()));
					sentence(line.trim(), percentage);
				}
			} catch (InterruptedException | IOException e) {
				if (running) {
					status(GPSStatus.NOT_CONNECTED.getStatusCode());
				}
			} finally {
				timer.cancel();
				try {
					reader.close();
				} catch (IOException e) {
					// closing only
				}
			}
		}

		private BufferedReader open() throws IOException {
			return new BufferedReader(new InputStreamReader(Channels.newInputStream(FileChannel.open(Paths.get(driver.path))),
					StandardCharsets.ISO_8859_1));
		}

		/**
		 * The first status: start() waits for it without a timeout, and a notify sent before that
		 * wait begins is lost, so it is sent once the caller waits. start() holds the watcher's
		 * lock meanwhile, which the later callbacks take.
		 */
		private void first(int status) {
			for (int i = 0; i < 5000 && caller.getState() != Thread.State.WAITING && caller.getState() != Thread.State.TERMINATED; i++) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					return;
				}
			}
			if (running) {
				watcher.updateStatus(status);
			}
		}

		/** Later callbacks are made under the watcher's lock, so none comes after stop(). */
		private void status(int status) {
			synchronized (watcher) {
				if (running) {
					watcher.updateStatus(status);
				}
			}
		}

		private void sentence(String line, int percentage) {
			int star = line.indexOf('*');
			if (!line.startsWith("$") || line.length() < 7) {
				return;
			}
			String body = line.substring(1, star < 0 ? line.length() : star);
			if (star >= 0) {
				int sum = 0;
				for (char c : body.toCharArray()) {
					sum ^= c;
				}
				try {
					if (Integer.parseInt(line.substring(star + 1).trim(), 16) != sum) {
						return;
					}
				} catch (NumberFormatException e) {
					return;
				}
			}
			synchronized (watcher) {
				if (running) {
					watcher.updateSentence(line);
				}
			}
			String[] f = body.split(",", -1);
			String type = f[0].length() < 5 ? "" : f[0].substring(f[0].length() - 3);
			String satellitesInView = "";
			boolean gotFix = false;
			try {
				if (type.equals("GGA") && f.length > 11) {
					time(f[1]);
					fix = f[6].isEmpty() ? 0 : Integer.parseInt(f[6]);
					fixCount = f[7].isEmpty() ? 0 : Integer.parseInt(f[7]);
					hdop = number(f[8]);
					if (fix > 0) {
						gotFix = position(f[2], f[3], f[4], f[5]);
						alt = number(f[9]);
						geoid = number(f[11]);
					}
				} else if (type.equals("RMC") && f.length > 9) {
					time(f[1]);
					if (f[9].length() == 6) {
						day = LocalDate.of(2000 + Integer.parseInt(f[9].substring(4)), Integer.parseInt(f[9].substring(2, 4)),
								Integer.parseInt(f[9].substring(0, 2))).toEpochDay();
					}
					if ("A".equals(f[2])) {
						fix = Math.max(fix, 1);
						gotFix = position(f[3], f[4], f[5], f[6]);
						speed = number(f[7]);
						course = number(f[8]);
						double variation = f.length > 11 ? number(f[10]) * ("W".equals(f[11]) ? -1 : 1) : Double.NaN;
						courseMagnetic = (course - variation + 360) % 360;
					} else {
						fix = 0;
					}
				} else if (type.equals("GSA") && f.length > 17) {
					StringBuilder ids = new StringBuilder();
					for (int i = 3; i < 15; i++) {
						if (!f[i].isEmpty()) {
							ids.append(ids.length() == 0 ? "" : ",").append(Integer.parseInt(f[i]));
						}
					}
					used = ids.toString();
					pdop = number(f[15]);
					hdop = number(f[16]);
					vdop = number(f[17]);
				} else if (type.equals("GSV") && f.length > 3) {
					if ("1".equals(f[2])) {
						satellites.clear();
					}
					for (int i = 4; i + 3 < f.length; i += 4) {
						int id = Integer.parseInt(f[i]);
						int system = f[0].startsWith("GL") || id > 64 ? 2 : id > 32 ? 1 : 0;
						satellites.add(id + "," + integer(f[i + 3]) + "," + integer(f[i + 1]) + "," + integer(f[i + 2]) + "," + system);
					}
					if (f[1].equals(f[2])) {
						satellitesInView = String.join(";", satellites);
					}
				} else {
					return;
				}
			} catch (RuntimeException e) {
				// a sentence that does not parse is passed on only as a sentence
				return;
			}
			if (gotFix) {
				lastFix = System.currentTimeMillis();
				if (timedOut) {
					timedOut = false;
					status(GPSStatus.RUNNING.getStatusCode());
				}
			}
			String position = position();
			synchronized (watcher) {
				if (running && (position != null || !satellitesInView.isEmpty())) {
					watcher.updateLocation(percentage, satellitesInView, position == null ? "" : position);
				}
			}
		}

		private void time(String hhmmss) {
			if (hhmmss.length() >= 6) {
				secondOfDay = Integer.parseInt(hhmmss.substring(0, 2)) * 3600 + Integer.parseInt(hhmmss.substring(2, 4)) * 60
						+ Double.parseDouble(hhmmss.substring(4));
			}
		}

		private boolean position(String latitude, String ns, String longitude, String ew) {
			if (latitude.length() < 4 || longitude.length() < 5) {
				return false;
			}
			int dot = latitude.indexOf('.') < 0 ? latitude.length() : latitude.indexOf('.');
			lat = (Integer.parseInt(latitude.substring(0, dot - 2)) + Double.parseDouble(latitude.substring(dot - 2)) / 60)
					* ("S".equals(ns) ? -1 : 1);
			dot = longitude.indexOf('.') < 0 ? longitude.length() : longitude.indexOf('.');
			lon = (Integer.parseInt(longitude.substring(0, dot - 2)) + Double.parseDouble(longitude.substring(dot - 2)) / 60)
					* ("W".equals(ew) ? -1 : 1);
			return true;
		}

		/**
		 * The position in the form GpsParser reads, with the change bit mask against the last one
		 * sent; null when nothing changed.
		 */
		private String position() {
			String[] v = { text(lat) + "," + text(lon), text(alt) + "," + text(geoid), text(course) + "," + text(courseMagnetic) + "," + text(speed),
					fixCount + "|" + used, text(pdop) + "," + text(hdop) + "," + text(vdop), String.valueOf(fix) };
			String[] w = last.isEmpty() ? new String[6] : last.split(";", -1);
			int mask = 0;
			for (int i = 0; i < 6; i++) {
				if (!v[i].equals(w[i])) {
					mask |= 1 << i;
				}
			}
			if (mask == 0 || (last.isEmpty() && Double.isNaN(lat) && fix == 0)) {
				return null;
			}
			last = String.join(";", v);
			long seconds = day < 0 || secondOfDay < 0 ? 0 : day * 86400 + (long) secondOfDay;
			return mask + "," + v[0] + "," + v[1] + "," + v[2] + "," + fix + "," + fixCount + "," + v[4] + ";" + seconds + ";" + used;
		}

		private static double number(String s) {
			return s.isEmpty() ? Double.NaN : Double.parseDouble(s);
		}

		private static String integer(String s) {
			return s.isEmpty() ? "0" : s;
		}

		private static String text(double d) {
			return Double.isNaN(d) ? "" : String.valueOf(d);
		}
	}
}
