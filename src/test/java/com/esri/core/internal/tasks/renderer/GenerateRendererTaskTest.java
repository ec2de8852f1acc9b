/*
 * Runs GenerateRendererTask against the Schools layer, layer 0 of the Town map service on a local
 * REST server, and checks the renderer it returns. A ClassificationDef chooses class breaks on a
 * numeric field or unique values over one or more fields; it is wrapped in GenerateRendererParams,
 * and the result of execute is cast to the matching renderer kind. The server is started once for
 * the class and stopped after both tests.
 */
package com.esri.core.internal.tasks.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.esri.core.internal.value.ClassificationDef;
import com.esri.core.internal.value.RampDefinition;
import com.esri.core.renderer.ClassBreakInfo;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.UniqueValueInfo;
import com.esri.core.renderer.UniqueValueRenderer;
import com.esri.core.symbol.SimpleMarkerSymbol;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.RestServer;

public class GenerateRendererTaskTest {

	static RestServer server;
	static String schools;

	@BeforeClass
	public static void start() throws Exception {
		server = new RestServer(0, new File("stubs/data"));
		schools = server.getRestUrl() + "/services/Town/MapServer/0";
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void classBreaksAreComputedFromTheFieldValues() throws Exception {
		// With equal intervals the expected minimum 150 and breaks 500, 850 and 1200 step by 350,
		// since (1200 - 150) / 3 = 350.
		ClassificationDef definition = ClassificationDef.createClassBreaks("PUPILS", ClassificationDef.Method.EqualInterval, 3);
		// The ramp runs from its first color to its second, so the first class must get the start
		// color and the last class the end color.
		definition.setColorRamp(new RampDefinition(0xff0000ff, 0xffff0000, RampDefinition.Algorithm.HSV));

		ClassBreaksRenderer renderer = (ClassBreaksRenderer) new GenerateRendererTask(new GenerateRendererParams(definition),
				schools, null).execute();

		assertEquals("PUPILS", renderer.getAttributeName());
		assertEquals(150.0, renderer.getMinimumValue(), 0);
		List<ClassBreakInfo> breaks = renderer.getClassBreaks();
		assertEquals(3, breaks.size());
		assertEquals(500.0, breaks.get(0).getMaximum(), 0);
		assertEquals(850.0, breaks.get(1).getMaximum(), 0);
		assertEquals(1200.0, breaks.get(2).getMaximum(), 0);
		assertEquals(0xff0000ff, ((SimpleMarkerSymbol) breaks.get(0).getSymbol()).getColor().getRGB());
		assertEquals(0xffff0000, ((SimpleMarkerSymbol) breaks.get(2).getSymbol()).getColor().getRGB());
	}

	@Test
	public void uniqueValuesAreThoseOfTheFeaturesTheWhereClauseKeeps() throws Exception {
		GenerateRendererParams params = new GenerateRendererParams(ClassificationDef.createUniqueValues("DISTRICT", "TYPE"));
		// The where clause filters the features before their values are gathered, so only DISTRICT
		// and TYPE pairs of schools under 1000 pupils may appear; four are expected.
		params.setWhere("PUPILS < 1000");

		UniqueValueRenderer renderer = (UniqueValueRenderer) new GenerateRendererTask(params, schools, null).execute();

		List<UniqueValueInfo> values = renderer.getUniqueValues();
		assertEquals(4, values.size());
		assertEquals("E", values.get(0).getValue()[0]);
		assertEquals("1", values.get(0).getValue()[1]);
		// With two fields the label joins the pair with a comma, here giving S,2.
		assertEquals("S,2", values.get(3).getLabel());
		assertNotEquals(((SimpleMarkerSymbol) values.get(0).getSymbol()).getColor(),
				((SimpleMarkerSymbol) values.get(3).getSymbol()).getColor());
	}
}
