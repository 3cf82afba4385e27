package testutil;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * Host side of the network under Robolectric: Volley's HurlStack runs on the JDK's
 * HttpURLConnection, which refuses PATCH (Android's accepts it). The JDK checks the method against
 * a fixed list, so PATCH takes the place of TRACE, which the app never sends.
 */
public final class HostNetwork {
    private HostNetwork() {
    }

    public static synchronized void allowPatch() {
        try {
            Field f = HttpURLConnection.class.getDeclaredField("methods");
            f.setAccessible(true);
            String[] methods = (String[]) f.get(null);
            int trace = Arrays.asList(methods).indexOf("TRACE");
            if (trace >= 0) methods[trace] = "PATCH";
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
