/*
 * Saves the stack trace of an uncaught exception to a file and then passes the exception on to the
 * default handler that was installed before. The next run reads the trace back once through
 * getCrashMessage. init must run before either method, because it sets the file path. init also
 * makes the shared instance the process default handler.
 */
package framework;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 未捕获异常处理：把异常堆栈写入文件，下次启动时显示一次
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String CRASH_FILE = ".crash";

    private static final CrashHandler instance = new CrashHandler();

    private Thread.UncaughtExceptionHandler previous = null;
    private File crashFile = null;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Activity activity, File dir) {
        crashFile = new File(dir, CRASH_FILE);
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // If this handler is already the default, previous keeps its value; setting it to this
        // would make uncaughtException call itself without end.
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        try {
            // Files.write creates or truncates the file, so only the latest crash's trace is kept.
            Files.write(crashFile.toPath(), trace.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != previous) {
            previous.uncaughtException(thread, ex);
        }
    }

    /**
     * @return the trace saved by the last run, once; null when there is none
     */
    public String getCrashMessage() {
        try {
            // The file is deleted after a successful read, so a second call returns null.
            String message = new String(Files.readAllBytes(crashFile.toPath()), StandardCharsets.UTF_8);
            crashFile.delete();
            return message;
        } catch (IOException e) {
            return null;
        }
    }
}
