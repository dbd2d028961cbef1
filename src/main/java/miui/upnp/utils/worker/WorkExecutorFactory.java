/*
 * Builds the executor for a type; SERIAL gives a SerialWorkExecutor.
 */
package miui.upnp.utils.worker;

public final class WorkExecutorFactory {

    private WorkExecutorFactory() {}

    public static WorkExecutor create(WorkExecutor.Type type) {
        switch (type) {
            case SERIAL: return new SerialWorkExecutor();
        }
        return null;
    }
}
