/*
 * Drives the file and serial port GPS watchers over a recorded NMEA track and checks what reaches
 * a listener: statuses, positions, raw sentences and satellites in view. Each test starts a
 * watcher, polls with await() until the Recorder holds enough events, then stops it. Status
 * callbacks are expected in a fixed order, RUNNING first and STOPPED last, with TIMEOUT between
 * them only when no fix arrives.
 */
package com.esri.core.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The file and serial port watchers on the engine stand-in's GPS drivers, fed from
 * stubs/data/track.nmea (five fixes, 0.001 degree apart, with four satellites used of five in
 * view).
 */
public class GPSWatcherTest {

	private static final String TRACK = "stubs/data/track.nmea";

	/** Keeps what a watcher reports. */
	private static class Recorder implements GPSEventListener {
		/**
		 * Filled by the watcher's callbacks and read by the polling test thread, hence
		 * copy-on-write lists and volatile fields, so the test sees each write.
		 */
		final List<GPSStatus> statuses = new CopyOnWriteArrayList<GPSStatus>();
		final List<GeoPosition> positions = new CopyOnWriteArrayList<GeoPosition>();
		final List<String> sentences = new CopyOnWriteArrayList<String>();
		volatile Map<Integer, Satellite> satellites;
		volatile GeoPosition latest;

		@Override
		public void onStatusChanged(GPSStatus status) {
			statuses.add(status);
		}

		@Override
		public void onPositionChanged(GeoPosition geoPosition) {
			// latest takes every update, including ones that only add course, speed or quality,
			// while positions keeps only updates flagged as a move, so each fix is counted once.
			latest = geoPosition;
			if (PositionChangeType.hasPositionChanged(geoPosition.getLocation().getPositionChangeType())) {
				positions.add(geoPosition);
			}
		}

		@Override
		public void onNMEASentenceReceived(String sentence) {
			sentences.add(sentence);
		}

		@Override
		public void onSatellitesInViewChanged(Map<Integer, Satellite> satellites) {
			this.satellites = satellites;
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 polls of 25 ms, about 5 s; the final assert makes a timeout fail as "timed
		// out" rather than as an index error later.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	private static void assertTrack(Recorder recorder) {
		// Fix i steps latitude up and longitude down by 0.001, so fix 2 is at 51.502, -0.127.
		for (int i = 0; i < 5; i++) {
			GpsGeoCoordinate location = recorder.positions.get(i).getLocation();
			assertEquals(51.5 + i * 0.001, location.getLatitude(), 1e-9);
			assertEquals(-0.125 - i * 0.001, location.getLongitude(), 1e-9);
		}
	}

	@Test
	public void fileWatcherDeliversThePositionsInOrderWithSatellitesAndFixStatus() throws Exception {
		Recorder recorder = new Recorder();
		FileGPSWatcher watcher = new FileGPSWatcher(TRACK, 0, false, recorder);
		watcher.start();
		assertEquals(GPSStatus.RUNNING, watcher.getStatus());
		// All five positions and 25 sentences must arrive before stop, or later checks would see a
		// partial track.
		await(() -> recorder.positions.size() == 5 && recorder.sentences.size() == 25);
		watcher.stop();

		// Stop appends STOPPED right after RUNNING; a track with fixes produces no other status.
		assertEquals(Arrays.asList(GPSStatus.RUNNING, GPSStatus.STOPPED), recorder.statuses);
		assertTrack(recorder);
		assertTrue(recorder.sentences.get(0).startsWith("$GPGGA,120000.00,5130.0000,N"));
		assertEquals(1797595208000L, recorder.positions.get(4).getTime().getTime());
		// the course, speed and quality of the last fix come with the sentences after its GGA
		GpsGeoCoordinate last = recorder.latest.getLocation();
		assertEquals(FixStatus.GPS_FIX, last.getFixStatus());
		assertEquals(4, last.getFixSatelliteCount());
		assertEquals(39.0, last.getAltitude(), 1e-9);
		assertEquals(44.0, last.getCourse(), 1e-9);
		assertEquals(43.0, last.getCourseMagnetic(), 1e-9);
		assertEquals(2.4, last.getPositionDilutionOfPrecision(), 1e-9);
		assertEquals(Arrays.asList(5, 12, 17, 24), last.getSatellitesUsedInFix());

		Map<Integer, Satellite> satellites = recorder.satellites;
		// Five satellites in view although four were used in the fix; one in view but unheard
		// reports signal strength 0.
		assertEquals(5, satellites.size());
		Satellite satellite = satellites.get(17);
		assertEquals(20, satellite.getElevation());
		assertEquals(40, satellite.getAzimuth());
		assertEquals(33, satellite.getSignalStrength());
		assertEquals(SatelliteSystem.GPS, satellite.getSatelliteSystem());
		assertEquals(0, satellites.get(29).getSignalStrength());
	}

	@Test
	public void fileWatcherLoopsUntilStopped() throws Exception {
		Recorder recorder = new Recorder();
		// 48000 baud plays the 1435 bytes of the file in about 0.3 s
		FileGPSWatcher watcher = new FileGPSWatcher(TRACK, 48000, true, recorder);
		watcher.start();
		// Seven or more positions means the loop has wrapped past the fifth fix, so position 5 is
		// again the first fix at 51.5.
		await(() -> recorder.positions.size() >= 7);
		watcher.stop();
		int delivered = recorder.positions.size();
		assertEquals(GPSStatus.STOPPED, watcher.getStatus());
		assertTrack(recorder);
		assertEquals(51.5, recorder.positions.get(5).getLocation().getLatitude(), 1e-9);
		// Waiting 400 ms, longer than one 0.3 s pass, shows no position arrives after stop
		// returns.
		Thread.sleep(400);
		assertEquals(delivered, recorder.positions.size());

		// The same watcher starts again after stop and delivers more positions.
		watcher.start();
		await(() -> recorder.positions.size() > delivered);
		watcher.stop();
	}

	@Test
	public void stopReturnsWhenAListenerReadsTheStatus() throws Exception {
		// The one-slot array lets the listener below reach a watcher that is built after it.
		FileGPSWatcher[] watcher = new FileGPSWatcher[1];
		Recorder recorder = new Recorder() {
			@Override
			public void onStatusChanged(GPSStatus status) {
				// Reading the status from inside the callback must not keep stop from returning;
				// the test allows up to 10 s.
				watcher[0].getStatus();
				super.onStatusChanged(status);
			}
		};
		watcher[0] = new FileGPSWatcher(TRACK, 0, false, recorder);
		watcher[0].start();
		await(() -> !recorder.statuses.isEmpty());
		long begin = System.currentTimeMillis();
		watcher[0].stop();
		assertTrue(System.currentTimeMillis() - begin < 10000);
		assertEquals(Arrays.asList(GPSStatus.RUNNING, GPSStatus.STOPPED), recorder.statuses);
	}

	@Test
	public void fileWithNoFixLeadsToTheTimeoutStatus() throws Exception {
		File file = File.createTempFile("nofix", ".nmea");
		file.deleteOnExit();
		// Twenty sentence pairs with no position, so the looping watcher keeps reading without
		// ever getting a fix.
		Files.write(file.toPath(), Collections.nCopies(20, "$GPGGA,120000.00,,,,,0,00,99.99,,,,,,*65\r\n$GPGSA,A,1,,,,,,,,,,,,,99.99,99.99,99.99*30\r\n"),
				StandardCharsets.ISO_8859_1);
		Recorder recorder = new Recorder();
		FileGPSWatcher watcher = new FileGPSWatcher(file.getPath(), 4800, true, recorder);
		// With no fix within the timeout the status turns TIMEOUT, then stop adds STOPPED;
		// sentences still arrive but no position does.
		watcher.setTimeout(300);
		assertEquals(300, watcher.getTimeout());
		watcher.start();
		await(() -> watcher.getStatus() == GPSStatus.TIMEOUT);
		watcher.stop();

		assertEquals(Arrays.asList(GPSStatus.RUNNING, GPSStatus.TIMEOUT, GPSStatus.STOPPED), recorder.statuses);
		assertTrue(recorder.positions.isEmpty());
		assertTrue(recorder.sentences.size() > 1);
	}

	@Test
	public void serialPortWatcherReadsThePortFound() throws Exception {
		// With no port property set none are found; the property lists candidates separated by
		// commas and only the path that exists is kept.
		assertTrue(SerialPortGPSWatcher.findGPSPorts().isEmpty());
		File fifo = new File(Files.createTempDirectory("gps").toFile(), "port");
		// mkfifo makes a named pipe to act as the device, so this test needs a system that has the
		// mkfifo command.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		System.setProperty("com.esri.core.gps.ports", "/no/such/port," + fifo.getPath());
		try {
			List<SerialPortInfo> ports = SerialPortGPSWatcher.findGPSPorts();
			assertEquals(1, ports.size());
			SerialPortInfo port = ports.get(0);
			assertEquals(fifo.getPath(), port.getPortName());
			assertEquals(BaudRate.BAUD_4800, port.getBaudRate());
			assertEquals(Parity.NONE, port.getParity());
			assertEquals(StopBits.ONE, port.getStopBits());
			assertEquals(8, port.getDataBits());
			// The watcher built with no arguments takes the first port found.
			assertEquals(fifo.getPath(), new SerialPortGPSWatcher().getPortInfo().getPortName());

			Recorder recorder = new Recorder();
			SerialPortGPSWatcher watcher = new SerialPortGPSWatcher(port, recorder);
			// the device: a writer on the FIFO, which the driver's open waits for
			OutputStream[] device = new OutputStream[1];
			// Opening a FIFO for writing blocks until a reader opens it, so the writer runs on its
			// own thread and is started before the watcher.
			Thread writer = new Thread(() -> {
				try {
					device[0] = new FileOutputStream(fifo);
					device[0].write(Files.readAllBytes(new File(TRACK).toPath()));
					device[0].flush();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			writer.start();
			watcher.start();
			await(() -> recorder.positions.size() == 5);
			watcher.stop();
			writer.join();
			device[0].close();
			assertTrack(recorder);
			assertEquals(Arrays.asList(GPSStatus.RUNNING, GPSStatus.STOPPED), recorder.statuses);
		} finally {
			// Cleared in finally so later port lookups don't see the FIFO path.
			System.clearProperty("com.esri.core.gps.ports");
		}
	}
}
