/*
 * Checks that initialize uses target/runtime as the install directory, finds the runtimecore_java
 * library there, reports a valid licence and then refuses setLicense.
 */
package com.esri.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import com.esri.client.local.LicenseStatus;

public class ArcGISRuntimeTest {

	@Test
	public void initializeLoadsTheEngineFromTheInstallFolderAndFixesTheLicense() throws Exception {
		ArcGISRuntime.initialize();

		assertEquals(new File("target/runtime").getCanonicalPath(), ArcGISRuntime.getInstallDirectory());
		assertTrue(new File(ArcGISRuntime.getClientLibPath("runtimecore_java")).isFile());
		// on Linux the licence is reported valid without a licence check
		assertEquals(LicenseStatus.VALID, ArcGISRuntime.getLicenseStatus());
		try {
			ArcGISRuntime.setLicense("license");
			// fail throws an AssertionError, which the RuntimeException catch below does not
			// swallow.
			fail("a license set after initialization must be refused");
		} catch (RuntimeException expected) {
		}
	}
}
