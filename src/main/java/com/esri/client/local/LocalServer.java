/*
 * Starts, tracks and stops a local server child process through one shared LocalServer instance.
 * initialize or initializeAsync moves the status to INITIALIZING and registers a shutdown hook,
 * then ServerLauncher builds the command line, starts the process, writes license data to its
 * stdin and reads its output until a startup success or failure line decides the status. Parsed
 * output fills the static server, services and shutdown URLs, and later "!message:" lines are
 * routed to registered services. shutdown or shutdownAsync runs ServerStopper, which posts to the
 * shutdown URL, waits for the process, clears the service registry and returns the status to
 * NOT_INITIALIZED.
 */
package com.esri.client.local;

import com.esri.runtime.ArcGISRuntime;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

//
// The LocalServer class is a singleton.  The first time getInstance is called, an instance
// is created and then returned to the caller.  getInstance() allows the user to access
// the LocalServer object, add listeners for server messages, initialize() the server, and get
// a list of all running services.
//
public final class LocalServer {
  static { ArcGISRuntime.initialize(); }
	/**
	 * Reflects the last transition made by tryBeginInitialize, tryBeginShutdown,
	 * finishInitialization, ServerLauncher's failure paths or ServerStopper, which may run on
	 * other threads.
	 */
	public LocalServerStatus getStatus() {
		return this.status;
	}

	/**
	 * Holds the message from a finishInitialization call with a non-empty error; null before any
	 * such failure.
	 */
	public String getInitializationError() {
		return this.initializationError;
	}

	//**********************

	class ServerLauncher implements Runnable {

		/**
		 * Takes over the process output once startup is decided, so later lines, including service
		 * messages, still pass through handleOutputLine.
		 */
		class OutputReader implements Runnable {
			BufferedReader reader;

			public OutputReader(BufferedReader rd) {
				this.reader = rd;
			}

			/**
			 * Reads until end of stream, which happens when the process closes its output, and
			 * closes the reader whatever happens.
			 */
			public void run() {

				try {
					String line = this.reader.readLine();

					while (line != null) {
						ServerLauncher.this.handleOutputLine(line);
						line = this.reader.readLine();
					}
				} catch (IOException e) {
					e.printStackTrace();

				} finally {
					try {
						this.reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

		/**
		 * Does nothing unless ArcGISRuntime reports a license; in that case the status stays
		 * INITIALIZING.
		 */
		public void run() {
			if (ArcGISRuntime.isLicensed()) {

				log("Starting server");
				String runtimeDir = ArcGISRuntime.getRuntimeBinariesDir();

				if (runtimeDir != null) {
					String pid = currentPid();
					String runtimeBinaryPath = ArcGISRuntime.getRuntimeBinaryPath(RUNTIME_EXE_NAME);

					List<String> commandLine = new ArrayList<String>();

					// On Linux the runtimeLauncher script in the runtime directory is run and made
					// executable if needed; elsewhere the executable path is quoted.
					if (LocalServer.this.isLinux()) {

						File rtLauncher = new File(runtimeDir + "/runtimeLauncher");
						if (rtLauncher.exists() && (rtLauncher.canExecute() == false)) {
							rtLauncher.setExecutable(true);
						}
						commandLine.add(runtimeDir + "/runtimeLauncher");
					} else {

						commandLine.add("\"" + runtimeBinaryPath + "\"");
					}
					commandLine.add("appPid=" + pid);

					if (LocalServer.this.isLinux()) {
						commandLine.add("onLinux");
					}
					// Pass the application state directory to the server process
					String appDataDir = ArcGISRuntime.getAppDataDirectory();
					if (appDataDir != null && appDataDir.trim().length() > 0) {
						appDataDir = toAbsolutePath(appDataDir.trim());
						// On Linux a path starting with a slash gets a drive prefix, e.g.
						// "/home/u/app" becomes "Z:/home/u/app".
						if (ArcGISRuntime.isLinux() && (appDataDir.startsWith("/") || appDataDir.startsWith("\\"))) {
							appDataDir = "Z:" + appDataDir;
						}
						commandLine.add("AppStateDir=" + appDataDir);
					}

					String tempDir = ArcGISRuntime.getTempDirectory();
					if (tempDir != null && tempDir.trim().length() > 0) {
						tempDir = toAbsolutePath(tempDir.trim());
						commandLine.add("DataDir=" + tempDir);
					}

					ProcessBuilder pb = new ProcessBuilder();
					// Adds a trailing separator to the runtime directory before it becomes the
					// working directory.
					if (!runtimeDir.endsWith(File.separator)) {
						runtimeDir += File.separator;
					}

					pb.command(commandLine);
					pb.directory(new File(runtimeDir));
					// Merges stderr into stdout so a single reader sees every line, including the
					// error lines that handleOutputLine matches.
					pb.redirectErrorStream(true);

					LocalServer.this.logAll(pb.command());
					LocalServer.this.log(pb.directory().toString());

					BufferedOutputStream os = null;
					BufferedReader reader = null;
					try {
						// The stdin protocol is: license bytes, newline, the extension count in
						// hex, newline, then each extension followed by a newline; e.g. 12
						// extensions are announced as "c".
						LocalServer.this.process = pb.start();
						try {
							Method getLicenceMethod = ArcGISRuntime.class.getDeclaredMethod("getLicenseBytes");
							getLicenceMethod.setAccessible(true);
							os = new BufferedOutputStream(LocalServer.this.process.getOutputStream());
							os.write((byte[]) getLicenceMethod.invoke((Object)null, (Object[])null));

							os.write('\n');

							Method getExtensionsMethod = ArcGISRuntime.class.getDeclaredMethod("getLicenseExtensions");
							getExtensionsMethod.setAccessible(true);
							ArrayList<byte[]> extensions = (ArrayList<byte[]>) getExtensionsMethod.invoke((Object)null, (Object[])null);

							os.write(Integer.toHexString(extensions.size()).getBytes());
							os.write('\n');

							for (byte b[] : extensions) {
								os.write(b);
								os.write('\n');
							}
						} catch (SecurityException e1) {
							e1.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} finally {
							os.close();
						}

						// Reads on this thread only until the status becomes INITIALIZED or
						// INITIALIZE_FAILED, then hands the open reader to an OutputReader thread,
						// so initialize() returns once startup is decided.
						reader = new BufferedReader(new InputStreamReader(LocalServer.this.process.getInputStream()));
						String line = reader.readLine();

						while (line != null) {
							this.handleOutputLine(line);
							if ((LocalServer.this.getStatus() == LocalServerStatus.INITIALIZED) || (LocalServer.this.getStatus() == LocalServerStatus.INITIALIZE_FAILED)) {
								Thread readerThread = new Thread(new OutputReader(reader));
								readerThread.start();
								break;
							}
							line = reader.readLine();
						}
						// The output ended before a startup success or failure line.
						if (line == null) {
							reader.close();
							this.finishInitialization("LocalServer startup failed: the server's output ended");
						}
					} catch (IOException e) {
						// This path sets the status directly, so no initialized event or error
						// message event is fired.
						LocalServer.this.status = LocalServerStatus.INITIALIZE_FAILED;
						e.printStackTrace();
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
				} else {
					// No runtime directory was found; listeners get no event, and the searched
					// locations are only logged.
					LocalServer.this.status = LocalServerStatus.INITIALIZE_FAILED;
					LocalServer.this.log("Failed to find local server runtime in the following location(s):\n" + ArcGISRuntime.getRuntimeBinaryLocationsSearched());
				}
			}
		}

		/**
		 * Markers are tested in order and the first match wins; every line is then also logged
		 * (unless it is a pion line) and sent as an info event.
		 */
		private void handleOutputLine(String line) {
			if (line.contains("Message : Server listening on :")) {
				// Splitting on ": " isolates the address: "Message : Server listening on : X"
				// gives ["Message ", "Server listening on ", "X"], so index 2 is X.
				LocalServer.serverAddress = line.split(": ")[2];
				LocalServer.shutdownUrl = LocalServer.serverAddress + "/admin/shutdown?f=json";
				LocalServer.servicesUrl = LocalServer.serverAddress + "/services";
				this.finishInitialization(null);
			} else if (line.contains("ERROR: transport error 202: bind failed: Address already in use")) {
				this.finishInitialization("Server Error Port issue: " + line);
			} else if (line.contains("Message: Server startup failed: ")) {
				this.finishInitialization("LocalServer startup failed: " + line);
			} else if (line.contains("!message:")) {
				LocalServer.this.handleServerMessage(line);
			} else if (line.contains("Invalid license provided") || line.contains("Message : No license provided") || line.contains("Invalid extension license provided")) {
				this.finishInitialization("LocalServer startup failed: " + line);
			}
			// pion log lines are not written to the console
			if (!(line.contains("INFO pion") || line.contains("ERROR pion"))) {
				LocalServer.this.log(line);
			}

			LocalServer.instance.fireServerInfoMessageEvent(line);
		}

		//
		// Handle initialization completion
		//
		private void finishInitialization(String error) {
			// A null or empty error means success.
			if ((error != null) && (error.length() > 0)) {
				LocalServer.this.status = LocalServerStatus.INITIALIZE_FAILED;
				LocalServer.this.initializationError = error;
				LocalServer.this.fireServerErrorMessageEvent(error);
			} else {
				LocalServer.this.status = LocalServerStatus.INITIALIZED;
			}

			// Fires on failure as well as success, so listeners must check getStatus.
			LocalServer.this.fireServerInitializedEvent();
		}

		/**
		 * The runtime bean name has the form pid@host, e.g. "1234@box", from which "1234" is kept.
		 */
		private String currentPid() {
			return ManagementFactory.getRuntimeMXBean().getName().split("@")[0].toString();
		}
	}

	/**
	 * On Linux, a path containing ":/" or "\:" counts as absolute; elsewhere, one starting with a
	 * slash or backslash does. Failing that, File.isAbsolute decides. Relative paths are joined to
	 * user.dir, e.g. "data" under "/opt/app" becomes "/opt/app/data".
	 */
	private String toAbsolutePath(String dirPath) {
		boolean isAbsolute = ArcGISRuntime.isLinux() ? dirPath.contains(":/") || dirPath.contains("\\:") : dirPath.startsWith("\\") || dirPath.startsWith("/");
		if (!isAbsolute) {
			File f = new File(dirPath);
			isAbsolute = f.isAbsolute();
		}
		String returnString;
		if (isAbsolute) returnString = dirPath;
		else {
			String currentDir = System.getProperty("user.dir");
			returnString = currentDir + LocalServer.fileSeparator + dirPath;
		}

		return returnString;
	}

	class ServerStopper implements Runnable {

		public ServerStopper() {
		}

		/**
		 * Any failure to reach the shutdown URL, including one that was never set, is ignored, and
		 * the process is still awaited.
		 */
		public void run() {
			LocalServer.this.log("Stopping server");

			try {
				URL url = new URL(shutdownUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.connect();

				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

				reader.close();
			} catch (Exception e) {
			}

			// Stays 0 when there is no process or the wait is interrupted.
			int retCode = 0;
			try {
				if (LocalServer.this.process != null) {
					retCode = LocalServer.this.process.waitFor();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Registered services are dropped without being notified individually.
			LocalServer.this.services.clear();

			String msg = "Local server exited, code: " + retCode;

			System.out.println(msg);
			LocalServer.this.fireServerInfoMessageEvent(msg);

			// Returning to NOT_INITIALIZED lets tryBeginInitialize accept a new start.
			LocalServer.this.status = LocalServerStatus.NOT_INITIALIZED;
			LocalServer.this.fireServerShutdownEvent();
		}
	};

	private Process process;
	private static LocalServer instance = null;
	/**
	 * These static URLs are set only when the "Server listening" line is parsed, and they stay
	 * null until then.
	 */
	private static String serverAddress;
	private static String servicesUrl;
	private static String shutdownUrl;

	private LocalServerStatus status;
	private String initializationError = null;

	private Map<String, LocalService> services;
	private ServerMessageListener messageListener;
	private ServerLifetimeListener lifetimeListener;
	// Set to 'false' to turn off log messages
	private boolean infoMessagesEnabled = true;
	private static final String RUNTIME_EXE_NAME = "RuntimeLocalServer.exe";

	/**
	 * Computed lazily on the first isLinux call and then cached.
	 */
	private AtomicBoolean linuxFlag = null;
	/**
	 * One ServerStopper thread is registered as a JVM shutdown hook while the server runs, so JVM
	 * exit stops the process; an explicit shutdown removes it so the stopper does not run twice.
	 */
	private Thread shutdownHookThread = new Thread(new ServerStopper());
	private static String fileSeparator = System.getProperty("file.separator");

	//
	// PUBLIC introduction points
	//

	private LocalServer() {
		this.services = new HashMap<String, LocalService>();
		this.status = LocalServerStatus.NOT_INITIALIZED;
	}

	/**
	 * Returns at once; the outcome arrives through the lifetime listener's initialized event.
	 */
	public void initializeAsync() {

		if (this.tryBeginInitialize()) {
			Thread runner = new Thread(new ServerLauncher());
			runner.start();
		}
	}

	/**
	 * Runs the launcher on the caller's thread and returns the status once startup is decided or
	 * the launch fails.
	 */
	public LocalServerStatus initialize() {

		if (this.tryBeginInitialize()) {
			ServerLauncher launcher = new ServerLauncher();
			launcher.run();
		}
		return this.getStatus();
	}

	private boolean tryBeginInitialize() {

		boolean retval = false;
		// Allowed from NOT_INITIALIZED, INITIALIZE_FAILED or SHUTTING_DOWN; a retry after a
		// failure finds the hook still registered, and adding a hook twice throws, so it is
		// removed first.
		if ((this.status != LocalServerStatus.INITIALIZING) && (!this.isInitialized())) {
			this.status = LocalServerStatus.INITIALIZING;
			Runtime.getRuntime().removeShutdownHook(this.shutdownHookThread);
			Runtime.getRuntime().addShutdownHook(this.shutdownHookThread);
			retval = true;
		} else {
			this.log("Server is already running");
		}
		return retval;
	}

	public void shutdownAsync() {

		if (this.tryBeginShutdown()) {
			Thread runner = new Thread(new ServerStopper());
			runner.start();
		}
	}

	public LocalServerStatus shutdown() {

		if (this.tryBeginShutdown()) {
			ServerStopper stopper = new ServerStopper();
			stopper.run();
		}
		return this.getStatus();
	}

	private boolean tryBeginShutdown() {

		boolean retval = false;

		// Shutdown is accepted only from INITIALIZED.
		if ((this.status != LocalServerStatus.SHUTTING_DOWN) && (this.isInitialized())) {
			this.status = LocalServerStatus.SHUTTING_DOWN;
			Runtime.getRuntime().removeShutdownHook(this.shutdownHookThread);
			retval = true;
		} else {
			this.log("Server is not running");
		}
		return retval;
	}

	public boolean isInitialized() {
		return (status == LocalServerStatus.INITIALIZED);
	}

	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized LocalServer getInstance() {

		if (instance == null) {
			instance = new LocalServer();
		}
		return instance;
	}

	/**
	 * A read-only view over the live map, so it reflects later registrations and removals.
	 */
	public Collection<LocalService> getServices() {
		return Collections.unmodifiableCollection(this.services.values());
	}

	/**
	 * The multicaster chains listeners, and the field is replaced under the instance lock.
	 */
	public synchronized void addServerMessageListener(ServerMessageListener l) {
		messageListener = ServerEventMulticaster.add(messageListener, l);
	}

	public synchronized void removeServerMessageListener(ServerMessageListener l) {
		messageListener = ServerEventMulticaster.remove(messageListener, l);
	}

	public synchronized void addServerLifetimeListener(ServerLifetimeListener l) {
		lifetimeListener = ServerEventMulticaster.add(lifetimeListener, l);
	}

	public synchronized void removeServerLifetimeListener(ServerLifetimeListener l) {
		lifetimeListener = ServerEventMulticaster.remove(lifetimeListener, l);
	}

	//
	// INTERNAL introduction points
	//

	String getServerAddress() {
		return serverAddress;
	}

	String getServicesUrl() {
		return servicesUrl;
	}

	/**
	 * Keyed by the service's current name; a different service with the same name would replace
	 * the existing entry, which assignUniqueName avoids when called first.
	 */
	void registerService(LocalService service) {
		if (!services.values().contains(service)) {
			services.put(service.getServiceName(), service);
		}
	}

	/**
	 * Appends 2, 3 and so on to the base name while the name is taken.
	 */
	void assignUniqueName(LocalService service) {
		String baseName = service.getBaseServiceName();
		String uniqueName = baseName;
		int x = 2;
		// E.g., with "roads.mpk" and "roads.mpk2" taken, the result is "roads.mpk3".
		while (services.containsKey(uniqueName)) {
			uniqueName = baseName + (x++);
		}
		service.setServiceName(uniqueName);
	}

	void unregisterService(LocalService service) {
		services.remove(service.getServiceName());
	}

	protected void fireServerInfoMessageEvent(String info) {
		// Info events use id 2000 and are suppressed when infoMessagesEnabled is false; error
		// events use 2001 and are always sent to any listener.
		if ((this.infoMessagesEnabled) && (messageListener != null)) {
			ServerMessageEvent msg = new ServerMessageEvent(this, 2000, info);
			messageListener.handleMessage(msg);
		}
	}

	protected void fireServerErrorMessageEvent(String error) {
		if (messageListener != null) {
			ServerMessageEvent msg = new ServerMessageEvent(this, 2001, error);
			messageListener.handleMessage(msg);
		}
	}

	protected void fireServerInitializedEvent() {
		if (lifetimeListener != null) {
			// Id 2000 marks initialization and 2001 marks shutdown.
			ServerLifetimeEvent event = new ServerLifetimeEvent(this, 2000);
			lifetimeListener.serverLifetimeInitialized(event);
		}
	}

	protected void fireServerShutdownEvent() {
		if (lifetimeListener != null) {
			ServerLifetimeEvent event = new ServerLifetimeEvent(this, 2001);
			lifetimeListener.serverLifetimeShutdown(event);
		}
	}

	//
	// Private helper methods
	//

	private void log(String str) {
		if (this.infoMessagesEnabled) {
			System.out.println(str);
		}
	}

	private void logAll(List<String> strings) {
		for (String s : strings) {
			this.log(s);
		}
	}

	//
	// Handling messages
	//

	private static final String SOCKET_EXIT_MARKER = "socexit";
	private static final String MESSAGE_PREFIX = "!message:";
	private static final String INVALID_LICENSE_MESSAGE = "Invalid license provided";
	private static final String INVALID_EXTENSION_LICENSE_MESSAGE = "Invalid extension license provided";
	private static final String NO_LICENSE_MESSAGE = "Message : No license provided";

	/**
	 * Called from handleOutputLine when a line contains the prefix; it strips the prefix's length
	 * from the start, e.g. "!message:socexit:{...}" gives type "socexit" and value "{...}". Only
	 * socexit messages cause any action.
	 */
	private void handleServerMessage(String line) {
		// Strip the message prefix and process the message
		String body = line.substring(MESSAGE_PREFIX.length());
		// The body is TYPE:VALUE; only the first colon separates them
		String[] split = body.split(":", 2);
		String type = split[0];
		String value = split[1];

		if (type.equals(SOCKET_EXIT_MARKER)) {
			this.handleServiceError(value);
		}
	}

	/**
	 * Parses the JSON value into a map, finds the service registered under its "name" entry and
	 * passes it the "error" entry; unknown names are ignored.
	 */
	private void handleServiceError(String msg) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> errorMap = mapper.readValue(msg, HashMap.class);
			LocalService ls = services.get(errorMap.get("name"));
			if (ls != null) {
				ls.reportServiceError(errorMap.get("error").toString());
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected boolean isLinux() {

		// Logs the OS name once, on the first call.
		if (this.linuxFlag == null) {
			String osName = System.getProperty("os.name");
			this.log("OS Name: " + osName);
			this.linuxFlag = new AtomicBoolean(osName.toLowerCase().contains("linux"));
		}
		return this.linuxFlag.get();
	}
}
