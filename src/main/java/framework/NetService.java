/*
 * Starts the engine when the service is bound, using the library path passed in the intent's
 * "lib-path" extra. On destruction it stops the engine, which also drops the shared wrapper.
 */
package framework;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 后台服务：绑定时以 "lib-path" 启动引擎，销毁时停止
 */
public class NetService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        ServerWrapper.getInstance().start(intent.getStringExtra("lib-path"));
        return new Binder();
    }

    @Override
    public void onDestroy() {
        ServerWrapper wrapper = ServerWrapper.getInstance();
        if (null != wrapper) {
            wrapper.stop();
        }
        super.onDestroy();
    }
}
