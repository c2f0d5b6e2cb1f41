/*
 * Installs debug mocks by reflection: if the infra class is on the classpath, its static
 * installAll(Context) is called; otherwise nothing happens.
 */
package com.garbenor.waiqing.mock;

import android.content.Context;
import android.util.Log;

/**
 * 反射桥：classpath 上有 MockInfra 时反射调用其 installAll，否则静默跳过。
 */
public final class DebugMockBridge {

    private static final String INFRA_FQN = "com.garbenor.core.mock.MockInfra";

    private DebugMockBridge() {
    }

    /**
     * 尝试装 mock。
     */
    public static void tryInstall(Context ctx) {
        try {
            Class<?> c = Class.forName(INFRA_FQN);
            c.getMethod("installAll", Context.class).invoke(null, ctx);
        } catch (ClassNotFoundException e) {
            // mock 未编入 → 静默
        } catch (Throwable t) {
            // Any other failure, such as a missing method or an exception inside installAll, is
            // only logged.
            Log.w("DebugMockBridge", "tryInstall 失败 " + t);
        }
    }

}
