/*
 * Process-wide holder of the app Context and a WebView, with helpers that keep small UTF-8 text
 * files in the app's files directory. setContext must be called before any file helper, because
 * each one builds its path from context.getFilesDir().
 */
package framework;

import android.content.Context;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 应用上下文与应用文件目录中的缓存文件
 */
public class ApplicationRef {
    /**
     * Created once when the class loads, so getInstance never returns null.
     */
    private static final ApplicationRef instance = new ApplicationRef();

    private Context context = null;
    private WebView webView = null;

    public static ApplicationRef getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    private File cacheFile(String name) {
        return new File(context.getFilesDir(), name);
    }

    public boolean setAssetsCacheFile(String name, String text) {
        try {
            // Files.write with no options creates or truncates the file, so the old text is
            // replaced, not appended to.
            Files.write(cacheFile(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return the file's text, or null when it is absent or unreadable
     */
    public String getAssetsCacheFile(String name) {
        try {
            return new String(Files.readAllBytes(cacheFile(name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public void clearLoginCache(String name) {
        // The boolean from delete is ignored, so a missing file and a failed delete look the same.
        cacheFile(name).delete();
    }

    public boolean isExistLoginCache(String name) {
        // isFile is false both for a missing path and for a directory of that name.
        return cacheFile(name).isFile();
    }
}
