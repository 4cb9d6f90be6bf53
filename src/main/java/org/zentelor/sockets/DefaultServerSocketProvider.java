/*
 * Supplies a new unbound ServerSocket through the supplier interface, and rethrows any failure
 * during construction unchecked.
 */
package org.zentelor.sockets;

import java.net.ServerSocket;

import org.zentelor.util.ThrowingSupplier;

/**
 * 创建未绑定的 ServerSocket。
 */
public class DefaultServerSocketProvider implements ThrowingSupplier {

    public ServerSocket create() {
        try {
            return new ServerSocket();
        } catch (Throwable thrown) {
            // 不声明受检异常，原样抛出
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object get() {
        return create();
    }

    /**
     * The cast to the inferred type parameter lets a checked exception pass with no throws clause,
     * and the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
