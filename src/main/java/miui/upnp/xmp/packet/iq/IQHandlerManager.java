/*
 * Routes received IQs, requests by the extension key in their query and replies by id. A sent
 * request's class and response handler are recorded under its id, and handle removes both when the
 * reply comes, so each response handler runs at most once and the reply is rebuilt as the same
 * class as its request.
 */
package miui.upnp.xmp.packet.iq;

import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import miui.upnp.xmp.IXmpConnection;

/**
 * Hands a received request to the handler registered for its extension (name and namespace),
 * and a received reply to the one waiting for its id. Handlers are called outside the lock.
 */
public class IQHandlerManager {
    private static final String TAG = IQHandlerManager.class.getSimpleName();

    private final Map<String, IQHandler> requestHandlers = new HashMap<String, IQHandler>();
    private final Map<String, Class<? extends ExtensionIQ>> pendingClasses = new HashMap<String, Class<? extends ExtensionIQ>>();
    private final Map<String, IQResponseHandler> pendingHandlers = new HashMap<String, IQResponseHandler>();

    public synchronized void addHandler(IQHandler handler) {
        // A second handler for the same extension replaces the first. Example: Get is filed under
        // "get urn:bxmp:document".
        requestHandlers.put(handler.getName() + " " + handler.getNamespace(), handler);
    }

    /**
     * Must be called before the request is sent, or a fast reply finds no entry and is dropped.
     */
    public synchronized void addHandler(ExtensionIQ request, IQResponseHandler handler) {
        pendingClasses.put(request.getId(), request.getClass());
        pendingHandlers.put(request.getId(), handler);
    }

    public void handle(IXmpConnection connection, String id, IQ.Type type, JSONObject query, JSONObject error) {
        try {
            if (type == IQ.Type.get || type == IQ.Type.set) {
                IQHandler handler = null;
                // A request without a query has no extension key and is dropped.
                if (query != null) {
                    synchronized (this) {
                        handler = requestHandlers.get(query.optString("name") + " " + query.optString("namespace"));
                    }
                }
                if (handler == null) {
                    Log.d(TAG, "no handler for request " + id + ": " + query);
                    return;
                }
                handler.getRequestHandler().handleIqRequest(connection, create(handler.getIqClass(), id, type, query, error));
            } else if (type != null) {
                Class<? extends ExtensionIQ> iqClass;
                IQResponseHandler handler;
                synchronized (this) {
                    // Removing under the lock means a second reply with the same id finds no
                    // handler and is only logged.
                    iqClass = pendingClasses.remove(id);
                    handler = pendingHandlers.remove(id);
                }
                if (handler == null) {
                    Log.d(TAG, "no request waits for reply " + id);
                    return;
                }
                handler.handleIqResponse(connection, create(iqClass, id, type, query, error));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(TAG, "handle " + id, e);
        }
    }

    private static ExtensionIQ create(Class<? extends ExtensionIQ> iqClass, String id, IQ.Type type,
                                      JSONObject query, JSONObject error) throws ReflectiveOperationException {
        // Reflection needs the public no-arg constructor; readQuery then fills the subclass's
        // fields, and an error object sets code and description.
        ExtensionIQ iq = iqClass.getConstructor().newInstance();
        iq.setId(id);
        iq.setType(type);
        if (query != null) {
            iq.readQuery(query);
        }
        if (error != null) {
            iq.setErrorCode(error.optInt("code"));
            iq.setErrorDescription(error.optString("description", null));
        }
        return iq;
    }
}
