/*
 * Integration tests that check the built updater jar from the outside: each test gets a fresh
 * temporary install directory, fills it with put, launches the jar with run, and then checks the
 * resulting files and the kdupdates.log text. The checks cover where files from u are moved
 * (kdl.jar to the root, other jars to kdl_lib, docx and xlsx files to Templates), SQL scripts run
 * against the H2 database, the no-updates case, and the launch of ukd.exe.
 */
package zenlezo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.sql.*;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Запускает собранный target/kdlu.jar через java -jar во временном каталоге установки,
 * как его запускает пользователь.
 */
class KdluIT {

	/**
	 * JUnit supplies a new empty directory for each test, so no test sees files left by another.
	 */
	@TempDir
	Path dir;

	// кладет файл в каталог установки
	private Path put(String name, String text) throws Exception {
		// Creating the parent directories lets callers write nested names such as u/sub/x.jar in
		// one call.
		Path p = dir.resolve(name);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, text);
	}

	private String run() throws Exception {
		return run("");
	}

	// запуск обновления (limit - команды sh перед запуском), возвращает текст лога
	private String run(String limit) throws Exception {
		// The jar and the ukd.exe stub are copied again on every run, so a test can call run
		// twice; COPY_ATTRIBUTES keeps the stub's file attributes.
		Files.copy(Paths.get("target/kdlu.jar"), dir.resolve("kdlu.jar"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Paths.get("stubs/ukd.exe"), dir.resolve("ukd.exe"), StandardCopyOption.COPY_ATTRIBUTES,
			StandardCopyOption.REPLACE_EXISTING);
		// The java binary and the jar path are passed as $0 and $1 so paths with spaces stay
		// intact; limit runs in the same shell before exec, so a setting such as ulimit -f applies
		// to the java process itself.
		Process p = new ProcessBuilder("sh", "-c", limit + "exec \"$0\" -Dfile.encoding=UTF-8 -jar \"$1\"",
			System.getProperty("java.home") + "/bin/java", dir.resolve("kdlu.jar").toString())
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// Exit code 0 is required even when an update fails, as in the ulimit case, so failures
		// are detected only through the log.
		assertEquals(0, p.exitValue());
		return Files.readString(dir.resolve("kdupdates.log"), StandardCharsets.UTF_8);
	}

	private String url() {
		// The URL has no file extension; with MV_STORE=FALSE, H2 stores this database as
		// KDLg.h2.db, the file name checked in scriptWithoutDatabaseStays.
		return "jdbc:h2:" + dir + File.separator + "KDLg";
	}

	@Test
	void jarsGoToRootAndLib() throws Exception {
		put("kdl.jar", "old");
		put("u/kdl.jar", "new");
		put("u/extra.jar", "lib");
		String log = run();
		assertEquals("new", Files.readString(dir.resolve("kdl.jar")));
		assertEquals("lib", Files.readString(dir.resolve("kdl_lib/extra.jar")));
		assertFalse(Files.exists(dir.resolve("u/kdl.jar")) || Files.exists(dir.resolve("u/extra.jar")));
		assertTrue(log.contains("файл обновлен " + dir.resolve("kdl.jar")), log);
		assertTrue(log.contains("файл обновлен " + dir.resolve("kdl_lib/extra.jar")), log);
		assertFalse(Files.exists(dir.resolve("kdl.jar.old")));
		// копия не записана (больше ulimit -f) - старый файл остается, обновление в u
		put("u/kdl.jar", "x".repeat(100000));
		// A 100000-byte kdl.jar is larger than the ulimit -f 8 allows, so the copy fails; the root
		// copy must stay "new" and u/kdl.jar must remain for the next run.
		log = run("ulimit -f 8; ");
		assertEquals("new", Files.readString(dir.resolve("kdl.jar")));
		assertTrue(Files.exists(dir.resolve("u/kdl.jar")) && log.contains("!ошибка! kdl.jar"), log);
	}

	@Test
	void kdlJarInAnyCaseGoesToRootOtherFilesStay() throws Exception {
		put("u/KDL.Jar", "new");
		put("u/notes.txt", "t");
		put("u/sub/x.jar", "x");
		run();
		assertTrue(Files.exists(dir.resolve("KDL.Jar")));
		assertFalse(Files.exists(dir.resolve("kdl_lib")));
		assertTrue(Files.exists(dir.resolve("u/notes.txt")) && Files.exists(dir.resolve("u/sub/x.jar")));
	}

	@Test
	void templatesGoToTemplates() throws Exception {
		put("u/a.docx", "d");
		put("u/b.xlsx", "x");
		run();
		assertEquals("d", Files.readString(dir.resolve("Templates/a.docx")));
		assertEquals("x", Files.readString(dir.resolve("Templates/b.xlsx")));
		assertFalse(Files.exists(dir.resolve("u/a.docx")) || Files.exists(dir.resolve("u/b.xlsx")));
	}

	@Test
	void scriptsRunOnDatabase() throws Exception {
		// The database and the NOTE table exist before the updater runs, so good.sql can insert
		// into them.
		try (Connection c = DriverManager.getConnection(url() + ";MV_STORE=FALSE", "sa", "")) {
			c.createStatement().execute("CREATE TABLE NOTE(ID INT)");
		}
		put("u/good.sql", "INSERT INTO NOTE VALUES(1);\nINSERT INTO NOTE VALUES(2);\n");
		put("u/bad.sql", "INSERT INTO NOPE VALUES(1);\n");
		String log = run();
		try (Connection c = DriverManager.getConnection(url(), "sa", "");
			ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM NOTE")) {
			rs.next();
			// A count of 2 shows that both statements of good.sql ran, even though bad.sql failed
			// in the same run.
			assertEquals(2, rs.getInt(1));
		}
		assertFalse(Files.exists(dir.resolve("u/good.sql")));
		assertTrue(Files.exists(dir.resolve("u/bad.sql")));
		assertTrue(log.contains("Ошибка при выполнении скрипта") && log.contains("NOPE"), log);
	}

	@Test
	void scriptWithoutDatabaseStays() throws Exception {
		put("u/good.sql", "CREATE TABLE NOTE(ID INT);\n");
		String log = run();
		assertTrue(Files.exists(dir.resolve("u/good.sql")));
		assertTrue(log.contains("Не найден файл базы данных"), log);
		assertFalse(Files.exists(dir.resolve("KDLg.h2.db")));
	}

	@Test
	void noUpdates() throws Exception {
		// First with no u directory, then with an empty one; both cases must log the same message.
		assertTrue(run().contains("обновления отутсвуют"));
		Files.delete(dir.resolve("kdupdates.log"));
		Files.createDirectory(dir.resolve("u"));
		assertTrue(run().contains("обновления отутсвуют"));
	}

	@Test
	void startsUkdAfterUpdates() throws Exception {
		put("u/extra.jar", "lib");
		run();
		Path mark = dir.resolve("ukd.started");
		// ukd.exe is only checked after run returns, so the test polls for its marker file for up
		// to 5 seconds (50 × 100 ms).
		for (int i = 0; i < 50 && !Files.exists(mark); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.readString(mark).startsWith("ukd.exe started"));
		assertTrue(Files.exists(dir.resolve("kdl_lib/extra.jar")));
	}
}
