package utils;

import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ports for the metadata service, kept apart among the tests of one JVM.
 */
public final class MdsTestUtil {

  public static final String DEFAULT_HTTP_ADVERTISED_HOST = "http://localhost";

  private static final Set<Integer> HANDED_OUT = ConcurrentHashMap.newKeySet();

  private MdsTestUtil() {
  }

  /** A port that is free now and not already handed out in this JVM. */
  public static int getUniqueishMdsPort() {
    while (true) {
      try (ServerSocket socket = new ServerSocket(0)) {
        if (HANDED_OUT.add(socket.getLocalPort())) {
          return socket.getLocalPort();
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  public static int lookupActualMdsPort(RbacClusters rbacClusters) {
    return rbacClusters.metadataServerPort();
  }

  public static void releasePort(int port) {
    HANDED_OUT.remove(port);
  }
}
