/*
 * Runs Launcher in a separate JVM with an app folder as its working directory. The first test
 * checks four things: files under the update folder overwrite their counterparts, the update
 * folder is removed, the demo class is started from the lib jar with the folder's canonical path
 * as its argument, and the update is logged. The second test checks exit code 1 and a log entry
 * when launcher.ini names no main class.
 */
package cn.torbedex.app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void updatesTheAppFolderThenStartsAppMainFromLib() throws Exception {
		File app = tmp.newFolder("app");
		// app.main names the class to start, and the two paths are folders relative to the app
		// folder.
		write(new File(app, "launcher.ini"), "app.main=demo.Main\nlibrary.path=lib\nupdate.path=update\n");
		write(new File(app, "auction/about.html"), "old");
		write(new File(app, "update/auction/about.html"), "new");
		File source = new File(tmp.getRoot(), "demo/Main.java");
		write(source, "package demo; public class Main { public static void main(String[] a) throws Exception {"
				+ " java.nio.file.Files.writeString(java.nio.file.Path.of(a[0], \"started.txt\"), a[0]); } }");
		// This needs a JDK. javac with no -d option writes Main.class next to Main.java, where the
		// jar step reads it.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
		new File(app, "lib").mkdir();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(app, "lib/demo.jar")))) {
			jar.putNextEntry(new ZipEntry("demo/Main.class"));
			jar.write(Files.readAllBytes(new File(tmp.getRoot(), "demo/Main.class").toPath()));
		}

		assertEquals(0, launch(app));
		assertEquals("new", read(new File(app, "auction/about.html")));
		assertFalse(new File(app, "update").exists());
		assertEquals(app.getCanonicalPath(), read(new File(app, "started.txt")));
		// The expected log line is built with '/' separators, as on Unix paths.
		assertTrue(read(new File(app, "launcher.log")).contains("更新文件成功:" + app.getCanonicalPath() + "/auction/about.html"));
	}

	@Test
	public void stopsWithAnErrorWithoutAppMain() throws Exception {
		File app = tmp.newFolder("app");
		write(new File(app, "launcher.ini"), "library.path=lib\n");
		assertEquals(1, launch(app));
		assertTrue(read(new File(app, "launcher.log")).contains("启动目录:"));
	}

	private static int launch(File dir) throws Exception {
		// The test's own class path makes Launcher and its libraries loadable.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Launcher.class.getName()).directory(dir).redirectErrorStream(true).start();
		// The merged output is drained before waitFor so the child cannot stall on a full pipe.
		IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		return process.waitFor();
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
