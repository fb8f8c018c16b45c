/*
 * Builds a fresh SQLite digikam database in a temporary folder for each test and creates a scratch
 * directory under /dev/shm, which the album root resolves to. It then runs DigikamDBValidator
 * checks, or main, against the rows the test inserts. Standard output and error are captured, so
 * each test asserts on both the error counts returned and the text printed. tearDown restores the
 * streams and user.home and deletes the scratch directory.
 */
package com.jalvilin.digikamdbvalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Comparator;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DigikamDBValidatorTest {

	@Rule
	public TemporaryFolder		tmp		= new TemporaryFolder();

	/**
	 * Replaced by each newDatabase call; sql always writes through the latest connection.
	 */
	private Connection			db;
	private String				dbFolder;
	private File				shm;
	private ByteArrayOutputStream	out		= new ByteArrayOutputStream();
	private ByteArrayOutputStream	err		= new ByteArrayOutputStream();
	private PrintStream			stdout	= System.out;
	private PrintStream			stderr	= System.err;
	private String				home	= System.getProperty("user.home");

	@Before
	public void setUp() throws Exception {
		newDatabase();
		// Album root 1 resolves to /dev/shm, so any relative path starting with "/" plus this
		// directory's name lands inside it; this needs a Linux host where /dev/shm exists.
		shm = Files.createTempDirectory(Paths.get("/dev/shm"), "ddbv").toFile();
		// Output accumulates across calls in one test, so a test that runs main several times
		// checks only the end of the text, or uses contains.
		System.setOut(new PrintStream(out));
		System.setErr(new PrintStream(err));
	}

	/** Makes a new database with the schema, the schema version and an album root. */
	private void newDatabase() throws Exception {
		// The trailing slash lets callers append the file name directly, and it is also what
		// runMain writes as the database name.
		dbFolder = tmp.newFolder().getPath() + "/";
		db = DriverManager.getConnection("jdbc:sqlite:" + dbFolder + "digikam4.db");
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole
		// resource as one string.
		String schema = new Scanner(getClass().getResourceAsStream("/schema.sql"), "UTF-8").useDelimiter("\\A").next();
		// Splitting on ";" assumes no statement or literal in the schema contains a semicolon; the
		// blank piece after the final semicolon is skipped.
		for(String sql : schema.split(";")) {
			if(!sql.trim().isEmpty()) {
				sql(sql);
			}
		}
		// Version 5 is the value the schemaVersion test expects to be accepted for full
		// validation.
		sql("INSERT INTO Settings VALUES('DBVersion', ?)", "5");
		// Album roots of type 3 at /dev/shm resolve to a real mounted folder
		sql("INSERT INTO AlbumRoots VALUES(1, 'shm', 3, 'mountpath=%2Fdev%2Fshm', '/')");
	}

	@After
	public void tearDown() throws Exception {
		System.setOut(stdout);
		System.setErr(stderr);
		System.setProperty("user.home", home);
		// Reverse order visits children before their parent directories, so each directory is
		// already empty when deleted.
		Files.walk(shm.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}

	/**
	 * JDBC parameters are 1-based, so values[0] binds to the first "?".
	 */
	private void sql(String sql, Object... values) throws Exception {
		PreparedStatement prep = db.prepareStatement(sql);
		for(int i = 0; i < values.length; i++) {
			prep.setObject(i + 1, values[i]);
		}
		prep.executeUpdate();
		prep.close();
	}

	/** The validator reads the database once the test has filled it, album roots first as in main. */
	private DigikamDBValidator validator() {
		DigikamDBValidator v = new DigikamDBValidator(dbFolder + "digikam4.db");
		v.validateAlbumRoots();
		return v;
	}

	/** Whether this process still holds the file open. */
	private boolean isOpen(String path) throws Exception {
		// Each entry in /proc/self/fd is a link to an open file, and its canonical path is that
		// file's path; this works only on Linux.
		String file = new File(path).getCanonicalPath();
		for(File fd : new File("/proc/self/fd").listFiles()) {
			if(fd.getCanonicalPath().equals(file)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Relative to album root 1, so it resolves to the "album" folder inside shm.
	 */
	private String album() {
		return "/" + shm.getName() + "/album";
	}

	/**
	 * The configuration is written under the temporary root, and user.home points there so main
	 * finds it; null writes nothing and leaves any earlier file in place.
	 */
	private void runMain(String digikamrc) throws Exception {
		File config = new File(tmp.getRoot(), ".kde/share/config");
		config.mkdirs();
		if(digikamrc != null) {
			Files.write(new File(config, "digikamrc").toPath(), digikamrc.getBytes("UTF-8"));
		}
		System.setProperty("user.home", tmp.getRoot().getPath());
		DigikamDBValidator.main(new String[0]);
	}

	@Test
	public void mainPrintsSummaryOrRefuses() throws Exception {
		String rc = "[Database Settings]\nDatabase Type=QSQLITE\nDatabase Name=";
		runMain(rc + dbFolder);
		// Every check passes: AlbumRoots, Albums, eight image tables, Images, Tags, the tag tree and TagsTree twice
		assertEquals(15, out.toString().split("\\.\\.\\.OK\n").length - 1);
		assertTrue(out.toString().endsWith("No error found - Your Digikam database is integer\n"));
		assertFalse(isOpen(tmp.getRoot() + "/.kde/share/config/digikamrc"));

		// A tag whose parent 42 is not a tag, and a comment for image 99 that does not exist, give
		// the two errors expected.
		newDatabase();
		sql("INSERT INTO Tags VALUES(1, 42, 'orphan')");
		sql("INSERT INTO ImageComments VALUES(1, 99)");
		runMain(rc + dbFolder);
		assertTrue(out.toString().endsWith("2 errors have been identified in your Digikam database\n"));

		// A fresh empty folder holds no database file, so main reports it cannot open one.
		runMain(rc + tmp.newFolder().getPath() + "/");
		assertTrue(err.toString().contains("Cannot open Digikam database at "));

		runMain(rc.replace("QSQLITE", "QMYSQL"));
		assertTrue(err.toString().contains("Database Backend is not SQLite"));
		// Removing the file makes the next run meet a missing configuration.
		new File(tmp.getRoot(), ".kde/share/config/digikamrc").delete();
		runMain(null);
		assertTrue(err.toString().contains("Cannot read Digikam configuration file at " + tmp.getRoot() + "/.kde/share/config/digikamrc"));
	}

	@Test
	public void schemaVersion() throws Exception {
		new DigikamDBValidator(dbFolder + "digikam4.db");
		assertTrue(out.toString().contains("Database Schema version is 5 - All tables will be validated"));
		// The validator that still stands has let go of the database
		sql("UPDATE Settings SET value=? WHERE keyword='DBVersion'", "6");
		// 6 exceeds the supported 5, so a warning is printed.
		new DigikamDBValidator(dbFolder + "digikam4.db");
		assertTrue(out.toString().contains("higher than currently supported version of 5"));
	}

	@Test
	public void albumRoots() throws Exception {
		// Root 2 names a mount path that is not mounted, and root 3 names a volume id that no
		// device carries.
		sql("INSERT INTO AlbumRoots VALUES(2, 'nfs', 3, 'mountpath=%2Fnot%2Fmounted', '/')");
		sql("INSERT INTO AlbumRoots VALUES(3, 'usb', 1, 'volumeid:?uuid=0000-ABSENT', '/')");
		// Type 0 with an empty identifier is expected to be reported as nonexistent.
		sql("INSERT INTO AlbumRoots VALUES(4, 'odd', 0, '', '/')");
		// Only a part of the mount point /dev/shm
		sql("INSERT INTO AlbumRoots VALUES(5, 'nfs', 3, 'mountpath=%2Fdev%2Fsh', '/')");
		// Four roots are reported, yet the returned count asserted is 1.
		assertEquals(1, new DigikamDBValidator(dbFolder + "digikam4.db").validateAlbumRoots());
		// The mount table read during the check must be closed afterwards.
		assertFalse(isOpen("/etc/mtab"));
		String s = out.toString();
		assertFalse(s.contains("AlbumRoot 1 "));
		assertTrue(s.contains("AlbumRoot 2 is on a device which is currently not mounted"));
		assertTrue(s.contains("AlbumRoot 3 is on a device which is not currently connected"));
		assertTrue(s.contains("AlbumRoot 4 doesn't exist"));
		assertTrue(s.contains("AlbumRoot 5 is on a device which is currently not mounted"));
	}

	@Test
	public void albums() throws Exception {
		new File(shm, "album").mkdir();
		new File(shm, "file").createNewFile();
		// Album 1 refers to root 9, which is not in AlbumRoots.
		sql("INSERT INTO Albums VALUES(1, 9, '/x')");
		sql("INSERT INTO Albums VALUES(2, 1, ?)", "/" + shm.getName() + "/missing");
		sql("INSERT INTO Albums VALUES(3, 1, ?)", "/" + shm.getName() + "/file");
		sql("INSERT INTO Albums VALUES(4, 1, ?)", album());
		assertEquals(3, validator().validateAlbums());
		String s = out.toString();
		assertTrue(s.contains("Album 1 points to inexistiant AlbumRoot"));
		// The printed path is the root's path joined with the album's relative path.
		assertTrue(s.contains("Album 2 doesn't exist\t\t/dev/shm" + "/" + shm.getName() + "/missing"));
		assertTrue(s.contains("Album 3 does not point to a directory"));
		assertFalse(s.contains("Album 4 "));
	}

	@Test
	public void imageTables() throws Exception {
		for(int id = 1; id <= 3; id++) {
			sql("INSERT INTO Images VALUES(?, 1, 'i.jpg', 1, '2011-12-01')", id);
		}
		sql("INSERT INTO Tags VALUES(5, 0, 't')");
		sql("INSERT INTO ImageInformation VALUES(1)");
		for(String table : new String[] {"ImageComments", "ImageCopyright", "ImageHaarMatrix", "ImageInformation", "ImageMetadata", "ImagePositions", "ImageProperties"}) {
			sql("INSERT INTO " + table + "(imageid) VALUES(99)");
		}
		// Image 99 does not exist and tag 77 does not exist, one error each.
		sql("INSERT INTO ImageTags VALUES(99, 5)");
		sql("INSERT INTO ImageTags VALUES(1, 77)");
		DigikamDBValidator v = validator();
		assertEquals(1, v.validateImageComments());
		assertEquals(1, v.validateImageCopyright());
		assertEquals(1, v.validateImageHaarMatrix());
		// One orphan row, and 3 images with 2 information rows
		assertEquals(2, v.validateImageInformation());
		assertEquals(1, v.validateImageMetadata());
		assertEquals(1, v.validateImagePositions());
		assertEquals(1, v.validateImageProperties());
		assertEquals(2, v.validateImageTags());
		assertTrue(out.toString().contains("Image Tag 2 points to inexistiant Tag"));
	}

	@Test
	public void images() throws Exception {
		new File(shm, "album/dir.jpg").mkdirs();
		new File(shm, "album/a.jpg").createNewFile();
		sql("INSERT INTO Albums VALUES(1, 1, ?)", album());
		sql("INSERT INTO Images VALUES(1, 9, 'a.jpg', 1, '2011-12-01')");
		sql("INSERT INTO Images VALUES(2, 1, 'a.jpg', 1, '2011-12-01')");
		sql("INSERT INTO Images VALUES(3, 1, 'missing.jpg', 1, '2011-12-01')");
		sql("INSERT INTO Images VALUES(4, 1, 'dir.jpg', 1, '2011-12-01')");
		// Image 5 also names missing album 9 but has status 3, and no message for it is expected.
		sql("INSERT INTO Images VALUES(5, 9, 'gone.jpg', 3, '2011-12-01')");
		assertEquals(3, validator().validateImages());
		String s = out.toString();
		// The image's file still exists under album 1, and the message names that album.
		assertTrue(s.contains("Image 1 points to inexistiant Album 9 but similar image also found in album 1"));
		assertTrue(s.contains("Image 3 doesn't exist\t\t/dev/shm" + album() + "/missing.jpg"));
		assertTrue(s.contains("Image 4 does not point to a file"));
		assertFalse(s.contains("Image 2 "));
		assertFalse(s.contains("Image 5 "));
	}

	@Test
	public void tags() throws Exception {
		sql("INSERT INTO Tags VALUES(1, 0, 'top')");
		sql("INSERT INTO Tags VALUES(2, 42, 'orphan')");
		assertEquals(1, validator().validateTags());
		assertTrue(out.toString().contains("Tag 2 has invalid parent Tag"));
		assertFalse(out.toString().contains("Tag 1 "));
	}

	@Test
	public void tagsTree() throws Exception {
		// Each pair is {id, pid}, building chains 1, 2, 3 and 4, 5 under the root 0.
		int[][] tags = {{1, 0}, {2, 1}, {3, 2}, {4, 0}, {5, 4}};
		for(int[] tag : tags) {
			sql("INSERT INTO Tags VALUES(?, ?, 't')", tag[0], tag[1]);
		}
		// One row for a tag and each of its ancestors, the root 0 included, as the host writes them;
		// (5, 0) is missing, pid 50 is no tag and tag 4 is not under tag 1
		int[][] rows = {{1, 0}, {2, 1}, {2, 0}, {3, 2}, {3, 1}, {3, 0}, {4, 0}, {5, 4}, {1, 50}, {4, 1}};
		for(int[] row : rows) {
			sql("INSERT INTO TagsTree VALUES(?, ?)", row[0], row[1]);
		}
		// One error each for the missing (5, 0) row, the unknown pid 50 and the (4, 1) row.
		assertEquals(3, validator().validateTagsTree());
		String s = out.toString();
		assertTrue(s.contains("Missing TagsTree entry for id=5 and pid=0"));
		assertTrue(s.contains("refers to missing pid\t\t50"));
		assertTrue(s.contains("points to incorrect id\t\tid=4 pid=1"));
	}
}
