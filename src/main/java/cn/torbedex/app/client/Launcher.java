/*
 * Starts a desktop application from the working directory: it reads optional settings from
 * launcher.ini, then moves any pending files from an update directory over the install directory,
 * and finally loads the configured main class through a fresh class loader built from the jars in
 * the library directory. launch drives the whole sequence and owns the log writer that log,
 * updateApp, updateDir and updateFile share, so those helpers only work while launch is running.
 * Any exception during startup is printed and ends the process with exit status 1.
 */
package cn.torbedex.app.client;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class Launcher {

    private String appDir;

    private static final String CONFIG = "launcher.ini";

    /**
     * Opened in launch before the first log call; log throws if it is used before then.
     */
    private PrintWriter log;

    private Launcher(String appDir) {
        this.appDir = appDir;
    }

    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");

    private void log(String msg) {
        msg = sdf.format(new Date()) + ":" + msg;
        log.println(msg);
        System.out.println(msg);
    }

    /**
     * 启动
     */
    public void launch() {
        try {
            Properties properties = new Properties();
            // Opened in append mode with autoflush, so each run adds to the same log file and
            // every line is written at once.
            log = new PrintWriter(new FileOutputStream(appDir + "/launcher.log", true), true);
            log("启动目录:" + appDir);
            File configFile = new File(appDir + "/" + CONFIG);
            // Without the file, every key falls back to its default, and the missing app.main then
            // stops startup with an exception.
            if (configFile != null && configFile.exists()) {
                FileInputStream input = new FileInputStream(configFile);
                properties.load(input);
                input.close();
            }
            String updatePath = properties.getProperty("update.path", "update");
            String libPath = properties.getProperty("library.path", "lib");
            String appClass = properties.getProperty("app.main", null);
            if (appClass == null) {
                throw new Exception("找不到启动配置.app.main");
            }
            log("检查安装环境,检查更新目录" + updatePath);
            // Updates are applied before the class loader opens the library jars, so replaced jars
            // are the ones that get loaded.
            updateApp(updatePath);
            log("启动应用程序");
            ClassLoader primaryloader = new AppClassloader(appDir + "/" + libPath);
            Method main = primaryloader.loadClass(appClass).getMethod("main", new Class[] { String[].class });
            // The application receives the install directory as its only argument.
            main.invoke(main, new Object[] { new String[] { appDir } });
            log("启动应用程序成功");

        } catch (Exception e) {
            System.err.println("启动出错：" + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        } finally {
            if (log != null)
                log.close();
        }
    }

    private void updateApp(String dir) throws Exception {
        File updateDir = new File(appDir + "/" + dir);
        File destDir = new File(appDir);
        // For example, with update.path unset, appDir/update/lib/a.jar is copied to
        // appDir/lib/a.jar.
        if (updateDir.exists()) {
            log("检查更新..");
            updateDir(updateDir, destDir);
            log("更新完成");
        }
    }

    /**
     * Mirrors src into dest recursively. Each source file is removed after it is copied, and then
     * src itself is deleted.
     */
    private void updateDir(File src, File dest) throws Exception {
        if (!src.isDirectory() || !src.canRead()) {
            return;
        }
        File[] files = src.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Entries named update are never copied, at any depth, so they stay in the source
                // tree.
                if ("update".equals(pathname.getName())) {
                    return false;
                }
                return true;
            }
        });
        // The target directory is created only when there is something to copy into it.
        if (files != null && files.length > 0 && !dest.exists()) {
            dest.mkdir();
        }
        if (!dest.canWrite() || !dest.isDirectory()) {
            log("更新目录出错:" + dest.getAbsolutePath());
            return;
        }
        for (int i = 0; files != null && i < files.length; i++) {
            File srcFile = files[i];
            File destFile = new File(dest, srcFile.getName());
            if (srcFile.isDirectory()) {
                updateDir(srcFile, destFile);
            } else if (srcFile.isFile()) {
                updateFile(srcFile, destFile);
            }
        }
        // File.delete removes a directory only when it is empty, so a tree that still holds
        // skipped or undeleted entries is left in place.
        src.delete();
    }

    private void updateFile(File srcFile, File destFile) throws Exception {
        if (destFile.exists() && destFile.isDirectory()) {
            log("更新文件出错：" + destFile.getAbsolutePath());
        }
        FileInputStream input = new FileInputStream(srcFile);
        FileOutputStream output = null;
        long count = 0;
        try {
            // Overwrites any existing target file.
            output = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024 * 4];
            int n = 0;
            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
                count += n;
            }
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (output != null)
                    output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A size mismatch aborts startup through launch's exception handler.
        if (srcFile.length() != destFile.length()) {
            throw new IOException("更新文件出错:" + destFile);
        }
        destFile.setLastModified(srcFile.lastModified());
        // The source is removed only after the copy and its size check succeed. The success line
        // is logged only if that delete works.
        if (srcFile.delete()) {
            log("更新文件成功:" + destFile.getAbsolutePath() + ",大小:" + count);
        }
    }

    /**
     * Collects the regular .jar files directly inside libDir as canonical file URLs.
     * Subdirectories are not searched.
     */
    private URL[] generateURLs(String libDir) {
        File[] jars = new File(libDir).listFiles(new FileFilter() {
            // 接受所有jar文件
            @Override
            public boolean accept(File file) {
                if (file.isFile() && file.getName().endsWith(".jar")) {
                    return true;
                } else
                    return false;
            }
        });
        URL[] urls = new URL[jars.length];
        try {
            for (int i = 0; i < jars.length; i++) {
                urls[i] = jars[i].getCanonicalFile().toURI().toURL();
                System.out.print(urls[i] + " ; ");
            }
        } catch (Exception e) {
            System.err.println("Invalid classpath detected\n");
            e.printStackTrace();
            System.exit(1);
        }

        return urls;
    }

    private class AppClassloader extends URLClassLoader {
        public AppClassloader(String libDir) {
            // Its parent is the system loader's parent rather than the system loader, so
            // application classes come from the library jars and not from the launcher's own
            // classpath.
            super(generateURLs(libDir), getSystemClassLoader().getParent());
        }
    }

    public static void main(String[] args) throws Exception {
        // The working directory is used as the install root for the config, the log, updates and
        // libraries.
        String appDir = System.getProperty("user.dir");
        Launcher launcher = new Launcher(appDir);
        launcher.launch();
    }
}
