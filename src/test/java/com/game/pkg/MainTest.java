/*
 * Runs Main.main end to end on a small game tree built under a temporary folder, then checks what
 * it prints and the JSON manifests it writes. Each test starts from setUp, which writes six
 * fixture files under game/src and points user.dir at an empty work folder; tearDown restores the
 * old user.dir afterwards. The run helper captures standard output around each call. Assertions
 * compare manifest entries against MD5 sums computed here from the same fixture files.
 */
package com.game.pkg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Runs the tool as a user runs the jar, on a game folder made in a temporary folder, with
 * user.dir pointed there so that src/res/ is written beside it.
 */
public class MainTest {
	/**
	 * TemporaryFolder gives each test a fresh root, so out and work never hold output from an
	 * earlier test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String userDir;
	private File work;
	private File src;
	private File out;

	@Before
	public void setUp() throws Exception {
		// System properties are shared by the whole JVM, so the old value is kept here for
		// tearDown to put back.
		userDir = System.getProperty("user.dir");
		work = tmp.newFolder("work");
		System.setProperty("user.dir", work.getAbsolutePath());
		src = new File(tmp.getRoot(), "game/src");
		// The out folder is not created here; tests that expect nothing written assert it still
		// does not exist.
		out = new File(tmp.getRoot(), "out");
		write("app/a.lua", "print(1)");
		write("app/b.zip", "zip");
		write("res/ui/a.png", "PNGDATA"); // its MD5 begins with 0
		write("app/x.manifest", "{}");
		write("main.lua", "main");
		write("other/o.lua", "other");
	}

	@After
	public void tearDown() {
		System.setProperty("user.dir", userDir);
	}

	private void write(String path, String text) throws Exception {
		File file = new File(src, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * BigInteger drops leading zero bytes, so the %032x padding keeps a digest that begins with 0
	 * at full width.
	 */
	private static String md5(File file) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
		return String.format("%032x", new BigInteger(1, digest));
	}

	private static JsonObject read(File file) throws Exception {
		return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
				.getAsJsonObject();
	}

	/**
	 * The finally block puts the old stream back even if main throws, so later output is not lost.
	 */
	private static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setOut(new PrintStream(text));
		try {
			Main.main(args);
		} finally {
			System.setOut(old);
		}
		return text.toString();
	}

	@Test
	public void modelModeListsAndCopiesTheIncludedFiles() throws Exception {
		run("-src", src.getAbsolutePath(), "-dest", "d", "-o", out.getAbsolutePath(), "-pkgUrl",
				"http://localhost/u/", "-v", "1.0.1", "-ev", "3.15.1", "-m", "game", "-includes", "app,res");
		File dir = new File(out, "1.0.1/game");
		File project = new File(dir, "project_dev.manifest");
		JsonObject manifest = read(project);
		assertEquals("http://localhost/u/", manifest.get("packageUrl").getAsString());
		assertEquals("http://localhost/u/project_dev.manifest", manifest.get("remoteManifestUrl").getAsString());
		assertEquals("1.0.1", manifest.get("version").getAsString());
		assertEquals("3.15.1", manifest.get("engineVersion").getAsString());
		JsonObject assets = manifest.getAsJsonObject("assets");
		// The app and res folders hold four files, but app/x.manifest is left out, so three assets
		// remain.
		assertEquals(3, assets.size());
		for (String key : new String[] { "src/app/a.lua", "src/app/b.zip", "src/res/ui/a.png" }) {
			File copied = new File(dir, key);
			assertTrue(key, copied.isFile());
			// Asset keys begin with src/, so prefixing game/ to the temporary root points at the
			// fixture file itself.
			assertEquals(md5(new File(tmp.getRoot(), "game/" + key)), assets.getAsJsonObject(key).get("md5").getAsString());
			// The key compressed is expected on .zip entries and on no other entry.
			assertEquals(key.endsWith(".zip"), assets.getAsJsonObject(key).has("compressed"));
		}
		assertEquals("0b75926ab9a9f9fe7d6008245c09352e", assets.getAsJsonObject("src/res/ui/a.png").get("md5").getAsString());
		assertEquals("true", assets.getAsJsonObject("src/app/b.zip").get("compressed").getAsString());
		assertEquals("1.0.1", read(new File(dir, "version_dev.manifest")).get("version").getAsString());
		// The manifest copied under work/src/res must be byte for byte the same as the one written
		// to out.
		assertArrayEquals(Files.readAllBytes(project.toPath()),
				Files.readAllBytes(new File(work, "src/res/game/project.manifest").toPath()));
		assertTrue(new File(work, "src/res/game/version.manifest").isFile());
		// A module whose folders hold no file still gets a valid manifest with an empty asset list.
		run("-src", src.getAbsolutePath(), "-dest", "d", "-o", out.getAbsolutePath(), "-v", "1.0.1", "-m", "empty", "-includes", "none");
		assertEquals(0, read(new File(out, "1.0.1/empty/project_dev.manifest")).getAsJsonObject("assets").size());
	}

	@Test
	public void allModeListsEveryFileButManifestsIntoTheTemplate() throws Exception {
		run("-src", src.getAbsolutePath(), "-dest", "d", "-o", out.getAbsolutePath(), "-v", "1.0.1", "-a", "y",
				"-m", "game", "-includes", "app");
		JsonObject assets = read(new File(work, "src/res/template/project.manifest")).getAsJsonObject("assets");
		// All six fixture files are listed except x.manifest, giving five, even though -includes
		// names only app.
		assertEquals(5, assets.size());
		assertEquals(md5(new File(src, "main.lua")), assets.getAsJsonObject("src/main.lua").get("md5").getAsString());
		assertTrue(assets.has("src/other/o.lua"));
		assertEquals("1.0.1", read(new File(work, "src/res/template/version.manifest")).get("version").getAsString());
		// In this mode only the template manifests are written, with no output folder and no
		// per-module folder.
		assertFalse(out.exists());
		assertFalse(new File(work, "src/res/game").exists());
	}

	@Test
	public void helpPrintsTheUsageAndWritesNothing() {
		String text = run("-src", src.getAbsolutePath(), "-dest", "d", "-o", out.getAbsolutePath(), "-h");
		assertTrue(text, text.contains("-includes"));
		assertFalse(text.contains("success"));
		assertFalse(out.exists());
		// An empty work folder shows that nothing was written under user.dir.
		assertEquals(0, work.list().length);
	}

	@Test
	public void withoutDestNothingIsWrittenButSuccessIsPrinted() {
		// The -dest option is left out here, yet the success text is still expected and nothing is
		// written.
		String text = run("-src", src.getAbsolutePath(), "-o", out.getAbsolutePath(), "-m", "game", "-includes", "app");
		assertTrue(text.contains("success !!!"));
		assertFalse(out.exists());
		assertEquals(0, work.list().length);
	}

	@Test
	public void oneGenPkgMakesTwoModelsInTurn() throws Exception {
		// The same instance builds two modules in a row. Each manifest must list only its own
		// folders: two app files for one and one res file for two.
		GenPkg gen = new GenPkg(src.getAbsolutePath(), "d", out.getAbsolutePath(), "http://localhost/u/", "2.0.0", "3.15.1");
		gen.excute("one", new String[] { "app" });
		gen.excute("two", new String[] { "res" });
		JsonObject one = read(new File(out, "2.0.0/one/project_dev.manifest")).getAsJsonObject("assets");
		JsonObject two = read(new File(out, "2.0.0/two/project_dev.manifest")).getAsJsonObject("assets");
		assertEquals(2, one.size());
		assertTrue(one.has("src/app/a.lua"));
		assertEquals(1, two.size());
		assertTrue(two.has("src/res/ui/a.png"));
	}
}
