/*
 * Tests that DalroNix.main splits an OSM-style XML file into tile files under neu/tiles at a scale
 * argument of 3. Each test writes an input through source, runs the split, then reads tiles back
 * line by line. The exit-code test starts a second JVM instead, because exit codes are only
 * observable from a separate process.
 */
package dalronix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DalroNixTest {

	/**
	 * Each tile is expected to begin with these two lines verbatim, so they are compared as whole
	 * lines.
	 */
	static final String HEADER0 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	static final String HEADER1 = "<osm version=\"0.3\" generator=\"test\">";
	// Kachel 3888 bei 3°: lat 52.5, lon 13.4; Kachel 3631: lat 1, lon 1
	static final String TILE_A = "63243888";
	static final String TILE_B = "63243631";

	/**
	 * JUnit gives each test a fresh directory, so tile files from one test never leak into
	 * another.
	 */
	@TempDir
	Path dir;

	/**
	 * Wraps the given body lines in both headers and a closing osm tag, one line each, and writes
	 * them as UTF-8 to in.osm.
	 */
	Path source(String... body) throws IOException {
		Path file = dir.resolve("in.osm");
		StringBuilder text = new StringBuilder(HEADER0 + "\n" + HEADER1 + "\n");
		for (String line : body) {
			text.append(line).append('\n');
		}
		text.append("</osm>\n");
		Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	void split(Path file) {
		DalroNix.main(new String[] {"3", file.toString(), dir.resolve("neu/tiles").toString()});
	}

	List<String> tile(String name) throws IOException {
		return Files.readAllLines(dir.resolve("neu/tiles").resolve(name), StandardCharsets.UTF_8);
	}

	/**
	 * Counts exact whole-line matches, so indentation must match the generated output.
	 */
	static long count(List<String> lines, String line) {
		return lines.stream().filter(line::equals).count();
	}

	@Test
	void splitsNodesSegmentsAndWaysIntoTiles() throws IOException {
		split(source(
				"  <node id=\"1\" lat=\"52.5\" lon=\"13.4\"/>",
				"  <node id=\"2\" lat=\"52.6\" lon=\"13.5\">",
				"    <tag k=\"name\" v=\"A\"/>",
				"  </node>",
				"  <node id=\"3\" lat=\"1.0\" lon=\"1.0\"/>",
				"  <segment id=\"10\" from=\"1\" to=\"2\"/>",
				"  <way id=\"20\">",
				"    <seg id=\"10\"/>",
				"  </way>"));
		// Sorted lexically, TILE_B ("63243631") comes before TILE_A ("63243888"), hence the
		// expected order.
		String[] names = dir.resolve("neu/tiles").toFile().list();
		Arrays.sort(names);
		assertEquals(Arrays.asList(TILE_B, TILE_A), Arrays.asList(names));
		// Node 2's tag lines and closing tag travel with it, and segment 10 and way 20 follow
		// because both their nodes lie in this tile.
		assertEquals(Arrays.asList(HEADER0, HEADER1,
				"  <node id=\"1\" lat=\"52.5\" lon=\"13.4\"/>",
				"  <node id=\"2\" lat=\"52.6\" lon=\"13.5\">",
				"    <tag k=\"name\" v=\"A\"/>",
				"  </node>",
				"  <segment id=\"10\" from=\"1\" to=\"2\"/>",
				"  <way id=\"20\">",
				"    <seg id=\"10\"/>",
				"  </way>",
				"</osm>"), tile(TILE_A));
		assertEquals(Arrays.asList(HEADER0, HEADER1,
				"  <node id=\"3\" lat=\"1.0\" lon=\"1.0\"/>",
				"</osm>"), tile(TILE_B));
	}

	@Test
	void keepsOnlySegmentsWithinOneTileAndWaysOncePerTileAndAppendsOnRerun() throws IOException {
		Path file = source(
				"  <node id=\"1\" lat=\"52.5\" lon=\"13.4\"/>",
				"  <node id=\"2\" lat=\"52.6\" lon=\"13.5\"/>",
				"  <node id=\"3\" lat=\"1.0\" lon=\"1.0\"/>",
				"  <node id=\"4\" lat=\"1.1\" lon=\"1.1\"/>",
				"  <segment id=\"10\" from=\"1\" to=\"2\"/>",
				"  <segment id=\"11\" from=\"2\" to=\"1\"/>",
				"  <segment id=\"12\" from=\"3\" to=\"4\"/>",
				"  <segment id=\"13\" from=\"2\" to=\"3\"/>",
				"  <segment id=\"14\" from=\"1\" to=\"99\"/>",
				"  <way id=\"20\">",
				"    <seg id=\"10\"/>",
				"    <seg id=\"11\"/>",
				"    <seg id=\"12\"/>",
				"  </way>",
				"  <way id=\"21\">",
				"    <seg id=\"13\"/>",
				"    <seg id=\"14\"/>",
				"  </way>");
		split(file);
		List<String> a = tile(TILE_A);
		List<String> b = tile(TILE_B);
		// Segment 13 joins nodes in two different tiles and segment 14 names the unknown node 99,
		// so neither is written anywhere.
		assertTrue(a.contains("  <segment id=\"10\" from=\"1\" to=\"2\"/>"));
		assertTrue(b.contains("  <segment id=\"12\" from=\"3\" to=\"4\"/>"));
		for (List<String> lines : Arrays.asList(a, b)) {
			assertFalse(lines.contains("  <segment id=\"13\" from=\"2\" to=\"3\"/>"));
			assertFalse(lines.contains("  <segment id=\"14\" from=\"1\" to=\"99\"/>"));
			// Way 20 has segments 10 and 11 in A and 12 in B, yet appears once per tile; way 21
			// keeps no segment and is written nowhere.
			assertEquals(1, count(lines, "  <way id=\"20\">"));
			assertFalse(lines.contains("  <way id=\"21\">"));
		}

		// A second run over the same output appends instead of overwriting, so headers, nodes and
		// closing tags each appear twice.
		split(file);
		a = tile(TILE_A);
		assertEquals(2, count(a, HEADER1));
		assertEquals(2, count(a, "  <node id=\"1\" lat=\"52.5\" lon=\"13.4\"/>"));
		assertEquals(2, count(a, "</osm>"));
	}

	Process run(String... args) throws IOException, InterruptedException {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The four extra slots hold the java binary, -cp, the test class path and the main class
		// name.
		String[] command = new String[args.length + 4];
		command[0] = java;
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = DalroNix.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		// Merging stderr into stdout lets the test read the message from one stream, whichever
		// stream it is printed on.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// exitValue throws IllegalThreadStateException until the process has ended, so the test
		// must wait first.
		process.waitFor();
		return process;
	}

	@Test
	void exitsWithOneOnWrongArgumentsOrMissingFile() throws IOException, InterruptedException {
		// Two arguments instead of three trigger the usage message.
		Process usage = run("3", "only-two");
		assertEquals(1, usage.exitValue());
		assertTrue(new String(usage.getInputStream().readAllBytes()).startsWith("Bitte richtige Argumente"));

		String missing = dir.resolve("fehlt.osm").toString();
		Process notFound = run("3", missing, dir.resolve("tiles").toString());
		assertEquals(1, notFound.exitValue());
		assertEquals("Datei nicht gefunden. " + missing, new String(notFound.getInputStream().readAllBytes()).trim());
	}
}
