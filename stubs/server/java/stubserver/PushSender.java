/*
 * Stand-in part: the way the app's backend hands a data message to the push service (FCM),
 * which can't be had here. StubServer calls it for each device token of the user a login request
 * is for; the caller wires it to the push stand-in.
 */
package stubserver;

import java.util.Map;

public interface PushSender {
    void send(String token, Map<String, String> data);
}
