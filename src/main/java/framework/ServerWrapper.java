/*
 * Holds the one MainControl for the process and the ServerEngine that runs it. createInstance
 * builds the instance only once and points the control at its configuration file. Without the
 * service it starts the engine at once from the library findLibraryPath locates; with the service
 * it only marks itself ready. stop clears the static instance under the class lock, so the next
 * createInstance builds a fresh control. The login and start flags are plain fields that other
 * code sets.
 */
package framework;

import com.framework.core.engine.ServerEngine;

import java.io.File;

/**
 * 进程内唯一的服务实例：持有 MainControl 并启停网络引擎
 */
public class ServerWrapper {
    private static final String LIBRARY_NAME = "server";

    private static ServerWrapper instance = null;

    private MainControl control = new MainControl();
    private ServerEngine engine = null;
    private boolean bready = false;
    private boolean blogin = false;
    private boolean bstart = false;

    public static synchronized ServerWrapper createInstance(File dir, String confName, boolean service) {
        if (null == instance) {
            instance = new ServerWrapper();
            instance.control.setConfigFile(dir, confName);
            // with the service the engine starts once it is bound
            instance.bready = service || instance.start(findLibraryPath());
        }
        return instance;
    }

    public static ServerWrapper getInstance() {
        return instance;
    }

    /**
     * 引擎库的路径：java.library.path 中找到的库文件，找不到时为库名
     */
    public static String findLibraryPath() {
        String name = System.mapLibraryName(LIBRARY_NAME);
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File file = new File(dir, name);
            if (file.isFile()) {
                return file.getAbsolutePath();
            }
        }
        // When no directory holds the file, the bare mapped name is returned, for example
        // libserver.so on Linux.
        return name;
    }

    public synchronized boolean start(String libPath) {
        if (null == engine) {
            engine = new ServerEngine(control);
            // A failed start leaves engine null, so a later call tries again with a new
            // ServerEngine.
            if (!engine.start(libPath)) {
                engine = null;
            }
        }
        return null != engine;
    }

    /**
     * 停止引擎；下一次 createInstance 重新建立实例
     */
    public synchronized void stop() {
        if (null != engine) {
            engine.stop();
            engine = null;
        }
        // The class lock matches the one held by the synchronized static createInstance. The
        // identity check stops a stale wrapper from clearing a newer instance.
        synchronized (ServerWrapper.class) {
            if (this == instance) {
                instance = null;
            }
        }
    }

    public boolean isReady() {
        return bready;
    }

    public boolean isLogin() {
        return blogin;
    }

    public void setLogin(boolean login) {
        blogin = login;
    }

    public boolean isStart() {
        return bstart;
    }

    public void setStart(boolean start) {
        bstart = start;
    }
}
