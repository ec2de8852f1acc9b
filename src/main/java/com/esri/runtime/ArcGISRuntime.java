package com.esri.runtime;

import com.esri.client.local.LicenseStatus;
import com.esri.client.local.LocalServer;
import com.esri.client.local.LocalServerStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

/**
 * Defines application-level runtime settings and the library loading process. Loading of native
 * shared libraries is not done in static initialization of this class, only the loading of Java
 * classes. Clients must call initialize() or loadGpsDependencies().
 */
public class ArcGISRuntime {

	public enum RenderEngine {
		OpenGL("opengl"),
		DirectX("directx");
		
		String s;
		/**
		 * Creates a new instance of this Runtime RenderEngine
		 */
		RenderEngine(String s) {
			this.s = s;
		}
		
		/**
		 * Returns the scripted name of this render engine
		 */
		public String getValue() {
			return s;
		}
		
		/**
		 * Returns the instance of the RenderEngine based on the string value passed in
		 */
		public static RenderEngine fromString(String value) {
			RenderEngine retval = null;
			if ("opengl".equals(value)) {
				retval = OpenGL;
			} else if ("directx".equals(value)) {
				retval = DirectX;
			}
			return retval;
		}
	}
	
	private enum OSType {Unknown, Win32, Win64, Linux}
	private static OSType osType = OSType.Unknown; // store the OS for future reference without doing work
	
	
	private static String baseDir = null;
	// Directory in which the client libraries reside
	private static String clientLibDir = null;
	// Directory in which the runtime binaries (LocalServer) reside
	private static String runtimeBinDir = null; 
	
	private static final String ENV_INSTALL_DIR_NAME = "ARCGISRUNTIMESDKJAVA_10_1_1";
	private static final String RUNTIME_FOLDER_NAME = "ArcGISRuntime10.1.1";

	private static StringBuilder runtimeSearchLog;
	private static StringBuilder clientSearchLog;
	private static boolean runtimeSearched = false;
	private static boolean clientSearched = false;

	private static boolean installDirResolved = false;
	private static AtomicBoolean installOk = null;
	private static String installDir = null; // client or runtime SDK directory

	private static final String LINUX_RUNTIME_SUBDIR = "/" + RUNTIME_FOLDER_NAME + "/LocalServerLx/bin";
	private static final String WIN64_RUNTIME_SUBDIR = "\\" + RUNTIME_FOLDER_NAME + "\\LocalServer64\\bin";
	private static final String WIN32_RUNTIME_SUBDIR = "\\" + RUNTIME_FOLDER_NAME + "\\LocalServer32\\bin";
	
	private static final String WIN32_CLIENT_SUBDIR = "\\" + RUNTIME_FOLDER_NAME + "\\Client32";
	private static final String WIN64_CLIENT_SUBDIR = "\\" + RUNTIME_FOLDER_NAME + "\\Client64";
	private static final String LINUX_CLIENT_SUBDIR = "/" + RUNTIME_FOLDER_NAME + "/ClientLx";

	private static final String CORE_LIB_NAME = "RuntimeCoreJava";
	private static final String LOCAL_SERVER_EXE_NAME = "RuntimeLocalServer.exe";

	private static byte[] licenseBytes = new byte[0]; // stored base64 encoded
	private static ArrayList<byte[]> licenseExtensions = new ArrayList<byte[]>();

	private static LicenseStatus licenseStatus = LicenseStatus.NOT_VALIDATED;
	private static boolean initialized = false;
	private static RenderEngine renderEngine;
	private static boolean gpsLoaded;
	
	private static float javaVersion;
	
	private static String tempDirectory = null;
	private static String appDataDirectory = null;
	
	static {
		renderEngine = RenderEngine.OpenGL;
		// Windows defaults to DirectX unless overridden by a system property
		switch (detectOsType()) {
		case Unknown:
		case Linux:
			renderEngine = RenderEngine.OpenGL;
			break;
		case Win32:
		case Win64:
			// Windows defaults to "directx". Case is ignored, and fromString returns null for any
			// other name.
			renderEngine = RenderEngine.fromString(System.getProperty("com.esri.runtime.renderEngine", "directx").toLowerCase());
			break;
		}
	}
	
	/**
	 * Returns the current RenderEngine being used
	 */
	public static RenderEngine getRenderEngine() {
		return renderEngine;
	}
	
	/**
	 * Sets the RenderEngine. This value must be set before the JMap is created.
	 */
	public static void setRenderEngine(RenderEngine renderEngine) {
		if (initialized == false) {
			// Any engine other than OpenGL on Linux is rejected, including null.
			if ((detectOsType() == OSType.Linux) && (renderEngine != RenderEngine.OpenGL)) {
				throw new RuntimeException("Only OpenGL rendering is supported on Linux");
			} else {
				ArcGISRuntime.renderEngine = renderEngine;
			}
		} else {
			throw new RuntimeException("The rendering engine can only be set before the JMap is created.");
		}
	}
	
	public static float getJavaVersion() {
		return ArcGISRuntime.javaVersion;
	}
		
	private static synchronized String findClientBinary(String libName) {
		String outputPath = "";
		
		// run search if not searched before
		if (!clientSearched) {
			String sdkInstallDir = getInstallDirectory();
			clientSearchLog =  new StringBuilder();
			if (sdkInstallDir != null) {
				// The directory is chosen by whether the first requested library exists there, and
				// later lookups reuse it for every library. If sdkInstallDir is null the flag
				// stays false and the next call searches again.
				clientLibDir = searchBinaryDirectory(sdkInstallDir, libName, SearchBinaryType.Client, clientSearchLog);
				clientSearched = true;
			}
		}
		
		// give lib path if found
		if (clientLibDir != null) {
			// check if binary exists, if not give blank path which will trigger errors if used.
			File currentFile = new File(clientLibDir, libName);
			if (currentFile.exists()) {		
				try {
					outputPath = currentFile.getCanonicalPath();
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
				}
			}
		}
		
		// Returns an empty string, not null, when the library is missing.
		return outputPath;	
	}
	
	private static String getClientBinaryDir() {
		if (clientLibDir == null) {
			getClientLibPath(CORE_LIB_NAME);
		}
		return clientLibDir;
	}
	
	/**
	 * Returns the absolute binary path. Throws exceptions if this can't be located.
	 */
	public synchronized static String getRuntimeBinaryPath(String libName) {
		String outputPath = null;
		
		// run search if not searched before
		if (!runtimeSearched) {
			String sdkInstallDir = getInstallDirectory();
			runtimeSearchLog = new StringBuilder();
			runtimeBinDir = searchBinaryDirectory(sdkInstallDir, libName, SearchBinaryType.Runtime, runtimeSearchLog);
			runtimeSearched = true;
		}
		
		if (runtimeBinDir == null) {
			// Once a search has failed, every later call throws until setInstallDirectory
			// re-enables searching.
			throw new RuntimeException("Unable to find runtime installation. Searched following places:\n" + runtimeSearchLog.toString());
		} else {
			File currentFile = new File(runtimeBinDir, libName);
			// check if binary exists, if not give blank path which will trigger errors if used.
			if (currentFile.exists()) {	
				// get absolute path
				try {
					outputPath = currentFile.getCanonicalPath();
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
				}
			}
		}
		
		// Returns null when the directory was found but this file is not in it.
		return outputPath;	
	}
	
	/**
	 * Returns the absolute path to the binaries directory. Throws exceptions if this can't be located.
	 */
	public static String getRuntimeBinariesDir() {
		if (runtimeBinDir == null) {
			getRuntimeBinaryPath(LOCAL_SERVER_EXE_NAME);
		}
		return runtimeBinDir;
	}

	/**
	 * Returns the absolute library path, or an empty string if the library can't be found.
	 */
	public static String getClientLibPath(String libName) {
		return findClientBinary(toPlatformLibName(libName));
	}
	
	private static String getRuntimeLibPath(String libName) {
		return getRuntimeBinaryPath(toPlatformLibName(libName));
	}
	
	/**
	 * This method loads minimum dependencies used by all API features and prints a banner message
	 * to console. It is safe to call multiple times, it will not execute more than once once the
	 * initialization succeeded.
	 */
	public static void initialize() {		
        
		// print banner only on first call
		if (!initialized) {
			String version = System.getProperty("java.version");
			// Splits on a literal dot. "1.8.0_45" gives 1 + 8*.1 = 1.8, and "9" gives 9. This runs
			// outside the try, so a non-numeric first or second part throws NumberFormatException
			// to the caller.
			Pattern pattern = Pattern.compile(".", Pattern.LITERAL);
			String[] components = pattern.split(version);
			
			ArcGISRuntime.javaVersion = Integer.parseInt(components[0]);
			
			if (components.length > 1)
			ArcGISRuntime.javaVersion += (Integer.parseInt(components[1])*.1);
			
			System.out.println("Java version : " + version + " (" + System.getProperty("java.vendor") + ")" + " " + System.getProperty("os.arch"));
			System.out.println("Rendering engine : " + ArcGISRuntime.getRenderEngine());
		}
		
		// main initialization
		try {
			// Once a license check has failed, status INVALID skips all loading until setLicense
			// resets it to NOT_VALIDATED. initialized turns true only after licenses validate, so
			// the banner prints on every call until then.
			if(!initialized && licenseStatus != LicenseStatus.INVALID) {
				// load standard libs if not Linux
				if (!isLinux()) {
					// These are loaded ahead of runtimecore_java.
					System.load(getClientLibPath("msvcr110"));
					System.load(getClientLibPath("msvcp110"));
				}
				
				// initialize core
				System.load(getClientLibPath("runtimecore_java"));
	
				// configure install directory
				nativeSetInstallPath(new File(getInstallDirectory(), RUNTIME_FOLDER_NAME).toString());
	
				// initialize licenses
				if (licenseStatus == LicenseStatus.NOT_VALIDATED) {
					initialized = validateLicense();
				} else {
					initialized = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * This method initializes the runtime for GPS use. It is safe to call multiple times,
	 * it will not execute more than once once it succeeded.
	 */
	public static void loadGpsDependencies() {
		try {
			if(!gpsLoaded && licenseStatus != LicenseStatus.INVALID) {
				initialize();
				
				if (initialized) {
				}
				// Mirrors initialized, so a failed initialize leaves GPS unloaded and allows a
				// retry.
				gpsLoaded = initialized;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns, if necessary, the search log as a string. Useful for diagnostics
	 * if loading runtime binaries (LocalServer) fail.
	 */
	public static String  getRuntimeBinaryLocationsSearched() {
		// Holds text only after getRuntimeBinaryPath has run a search.
		return runtimeSearchLog == null ? "" : runtimeSearchLog.toString();
	}
	
	/**
	 * Returns the search log as a string. Useful for diagnostics
	 * if loading client binaries fail.
	 */

	public static String getClientBinaryLocationsSearched() {
		return clientSearchLog == null ? "" : clientSearchLog.toString();
	}

	/**
	 * Called internally to find the installation directory of the SDK. Finds the
	 * first working install directory given the following order:
	 * <ol>
	 *    <li>The working directory, or the parent directory if it is a .jar path
	 *    <li>The directory pointed to by the installation's environment
	 *       variable
	 * </ol>
	 *
	 * @return the resolved installation directory.
	 * @throws RuntimeException if no working installation is found
	 */
	public static String getInstallDirectory() {

		if (!installDirResolved) {
			StringBuilder logBuilder = new StringBuilder();

			// start with the working directory
			String basePath = getBaseDirectory();
			if (basePath != null && new File(basePath, RUNTIME_FOLDER_NAME).isDirectory()) {
				installDir = new File(basePath).getAbsolutePath();
			} else {
				// Records the paths tried, for the exception message.
				logBuilder.append(basePath);

				// try env var
				basePath = System.getenv(ENV_INSTALL_DIR_NAME);
				if (basePath != null && new File(basePath, RUNTIME_FOLDER_NAME).isDirectory()) {
					installDir = new File(basePath).getAbsolutePath();
				} else {
					// that didn't work... assemble log of failed attempts as we can't find anything
					logBuilder.append('\n');
					if (basePath != null) {
						logBuilder.append(basePath);
					} else {
						logBuilder.append("Failed to read environment variable " + ENV_INSTALL_DIR_NAME);
					}
				}
			}
			// Only the first call can throw. installDirResolved is already true by then, so later
			// calls return the stored value, which is null after a failed search.
			installOk = new AtomicBoolean(installDir != null);
			installDirResolved = true;

			// decide if installation is okay
			if (!installOk.get()) {
				throw new RuntimeException("Unable to find runtime installation. Searched following places:\n" + logBuilder.toString());
			}
		}
		
		return installDir;
	}
	
	/**
	 * Sets the installation directory manually. Applications should not need to call this method unless internally configuring.
	 */
	public static synchronized void setInstallDirectory(String path) {
		ArcGISRuntime.installDir = path;
		ArcGISRuntime.installOk = null;
		// Marks the path as resolved so getInstallDirectory returns it without checking. Clearing
		// both search flags makes the next lookups search under the new path, and a null installOk
		// makes isInstallOK test again.
		ArcGISRuntime.installDirResolved = true;	
		ArcGISRuntime.clientSearched = false;
		ArcGISRuntime.runtimeSearched = false;
	}
	
	/**
	 * Called internally to check if the installation directory is configured properly.
	 * @return true if the installation was configured properly
	 */
	public static boolean isInstallOK() {
		// if called before installDirectory was tested
		if (installOk == null) {
			// Calling getClientLibPath here also runs the client directory search.
			boolean firstTestResult = getClientLibPath("runtimecore_java").length() > 0;
			installOk = new AtomicBoolean(firstTestResult);
		}
		return installOk.get();
	}

	/**
	 * Returns true if a valid license has been set. Returns false if not.
	 */
	public static boolean isLicensed() {	
		return (licenseStatus == LicenseStatus.VALID);
	}
	/**
	 * Sets the license. Must be called before the JMap is created.
	 * @param licenseBase64Encoded The license.
	 */
	public static void setLicense(String licenseBase64Encoded) {
		setLicense(licenseBase64Encoded, (String[]) null);
	}

	/**
	 * Sets the license and license extensions. Must be called before the JMap is created.
	 * Extensions are only added when a non-empty license is given.
	 * @param licenseBase64Encoded the license
	 * @param licenseExtensionsBase64Encoded an array of license extensions
	 */
	public static void setLicense(String licenseBase64Encoded, String... licenseExtensionsBase64Encoded) {
		if (initialized == false) {
			licenseStatus = LicenseStatus.NOT_VALIDATED;
			
			// set the base license
			if (licenseBase64Encoded == null || licenseBase64Encoded.length() == 0) {
				licenseBytes = new byte[0];
			} else {
				// The license string's bytes are Base64-encoded once more for storage.
				// validateLicense decodes them back to the string exactly as passed.
				licenseBytes = Base64.encodeBase64(licenseBase64Encoded.getBytes());	
 
				// set any extensions
				if (licenseExtensionsBase64Encoded != null && licenseExtensionsBase64Encoded.length > 0) {
					for (String license : licenseExtensionsBase64Encoded) {
						// Extensions are appended to a list that nothing here clears, so repeated
						// calls accumulate them.
						licenseExtensions.add(Base64.encodeBase64(license.getBytes()));
					}
				}
			}
		} else {
			throw new RuntimeException("The runtime license can only be set before the JMap is created.");
		}
	}
	
	/**
	 * Returns the status of the license(s).
	 */
	public static LicenseStatus getLicenseStatus() {
		return licenseStatus;
	}
	
	/**
	 * Returns the absolute path to the local temp directory
	 */
	public static String getTempDirectory() {
		return tempDirectory;
	}
	
	/**
	 * Sets the local temporary directory, only while the LocalServer is not initialized
	 */
	public static void setTempDirectory(String tempDirectory) {
		// Ignored without notice once the LocalServer has left NOT_INITIALIZED.
		if (LocalServer.getInstance().getStatus() == LocalServerStatus.NOT_INITIALIZED) {
			ArcGISRuntime.tempDirectory = tempDirectory;
		}
	}
	
	/**
	 * Returns the absolute path to the application data directory
	 */
	public static String getAppDataDirectory() {
		return appDataDirectory;
	}
	
	/**
	 * Sets the application data directory, only while the LocalServer is not initialized
	 */
	public static void setAppDataDirectory(String appDataDirectory) {
		if (LocalServer.getInstance().getStatus() == LocalServerStatus.NOT_INITIALIZED) {
			ArcGISRuntime.appDataDirectory = appDataDirectory;
		}
	}


	////////////////////// Private and protected members ///////////////////

	private native static void nativeInitLicenses(String baseLicense, String[] extensions);	
	private native static void nativeSetInstallPath(String path);

	protected static byte[] getLicenseBytes() {
		return licenseBytes;
	}

	protected static ArrayList<byte[]> getLicenseExtensions() {
		return licenseExtensions;
	}
	
	/**
	 * Returns the name with the platform-dependent prefix and suffix applied, but not the path.
	 */
	private static String toPlatformLibName(String libName) {
		String outString;
		if (isLinux()) {
			// For example, "runtimecore_java" becomes "libruntimecore_java.so" on Linux and
			// "runtimecore_java.dll" elsewhere.
			outString = "lib" + libName + ".so";
		} else {
			outString = libName + ".dll";
		}
		return outString;
	}
	
	private static String getBaseDirectory() {
		if (baseDir == null) {
			String basePath = System.getProperty("user.dir");			
			// if running from a .jar, fix up the path
			if (basePath.contains(".jar")) {
				File jarFile = new File(basePath);
				// point base path to the parent directory
				basePath = jarFile.getParent();
			}
			

			baseDir = basePath;	
		}

		return baseDir;
	}
	
	
	private static OSType detectOsType() {
		if (osType == OSType.Unknown) {
			if (isLinux()) {
				osType = OSType.Linux;
			} else if (isArch64Jvm()) {
				osType = OSType.Win64;
			} else {
				osType = OSType.Win32;
			}
		}
		
		return osType;
	}
	
	private static String searchBinaryDirectory(String sdkInstallDir, String libName, SearchBinaryType searchType, StringBuilder searchLog) {
		String outputDir = null;

		switch (detectOsType()) {
		case Linux:
			String linuxLibDir = sdkInstallDir + getSubdirectory(OSType.Linux, searchType);
			if (hasBinaryIn(linuxLibDir, libName, searchLog)) {
				outputDir = linuxLibDir;
			}
			break;
		case Win32:
			String win32LibDir = sdkInstallDir + getSubdirectory(OSType.Win32, searchType);
			if (hasBinaryIn(win32LibDir, libName, searchLog)) {
				outputDir = win32LibDir;
			}
			break;
		case Win64:
			String win64LibDir = sdkInstallDir + getSubdirectory(OSType.Win64, searchType);
			// A 64-bit JVM on Windows falls back to the 32-bit folder. Both attempts are logged.
			if (hasBinaryIn(win64LibDir, libName, searchLog)) {
				outputDir = win64LibDir;
			} else {
				// fall back to 32-bit binaries
				String win32LibDir2 = sdkInstallDir + getSubdirectory(OSType.Win32, searchType);
				if (hasBinaryIn(win32LibDir2, libName, searchLog)) {
					outputDir = win32LibDir2;
				}
			}
			break;
		}
		
		return outputDir;
	}
	

	private enum SearchBinaryType {Runtime, Client};
	
	private static String getSubdirectory(OSType osType, SearchBinaryType libSearchType) {
		String folder = null;
		
		switch (osType) {
		case Linux:
			switch (libSearchType) {
			case Client:
				folder = LINUX_CLIENT_SUBDIR;
				break;
			case Runtime:
				folder = LINUX_RUNTIME_SUBDIR;
				break;
			}
			break;
		case Win32:
			switch (libSearchType) {
			case Client:
				folder = WIN32_CLIENT_SUBDIR;
				break;
			case Runtime:
				folder = WIN32_RUNTIME_SUBDIR;
				break;
			}
			break;
		case Win64:
			switch (libSearchType) {
			case Client:
				folder = WIN64_CLIENT_SUBDIR;
				break;
			case Runtime:
				folder = WIN64_RUNTIME_SUBDIR;
				break;
			}
			break;
		}
		
		return folder;
	}
	
    private static AtomicBoolean linuxCheck;
    private static AtomicBoolean x64Check;

	/**
	 * Returns true if the operating system name contains "linux"
	 */
	public static boolean isLinux() {
		if (linuxCheck == null) {
			String osName = System.getProperty("os.name");
			linuxCheck = new AtomicBoolean(osName.toLowerCase().contains("linux"));
		}
		return linuxCheck.get();
	}

	/**
	 * Returns true if the architecture is 64-bit
	 */
	private static boolean isArch64Jvm() {
		if (x64Check == null) {
			String osName = System.getProperty("os.arch");
			x64Check = new AtomicBoolean(osName.contains("64"));
		}
		return x64Check.get();
	}
	
	private static boolean hasBinaryIn(String folderPath, String fileName, StringBuilder searchLog) {
		boolean outBool = false;
		
		if (searchLog != null) {
			// Every folder tried is logged, whether or not the file is found there.
			searchLog.append(folderPath).append("\n");
		}
		
		File currentFolder = new File(folderPath);
		if (currentFolder.isDirectory()) {
			String fullFileName = getAbsoluteFileIfExists(folderPath, fileName);
			if (fullFileName != null) {
				File foundFile = new File(fullFileName);

				if (foundFile != null && foundFile.exists()) {
					outBool = true;
				}
			}
		}
		return outBool;
	}
	
	private static String getAbsoluteFileIfExists(String folderPath, String fileToSearch) {
		String fileName = null;
		File parentDirectory = new File(folderPath);
		File currentFile = new File(parentDirectory, fileToSearch);
		if (currentFile.exists()) {
			fileName = currentFile.getAbsolutePath();
		}	
		return fileName;
	}
	
	private static boolean validateLicense() {
		boolean outStatus = false;
		
		if (detectOsType() == OSType.Linux) {
			// Linux skips the native check and is always reported VALID.
			outStatus = true;
			licenseStatus = LicenseStatus.VALID;
		} else {
			String baseLicense = new String(Base64.decodeBase64(licenseBytes));

			String[] esriLicenses = new String[licenseExtensions.size()];
			for (int i = 0; i < licenseExtensions.size(); i++) {
				esriLicenses[i] = new String(Base64.decodeBase64(licenseExtensions.get(i)));
			}

			try {
				nativeInitLicenses(baseLicense, esriLicenses);
				licenseStatus = LicenseStatus.VALID;
				outStatus = true;
			} catch (RuntimeException ex) {
				// INVALID blocks later initialize and loadGpsDependencies attempts.
				licenseStatus = LicenseStatus.INVALID;
				ex.printStackTrace();
			} 
		}
		return outStatus;
	}
}
