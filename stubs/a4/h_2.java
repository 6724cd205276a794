/*
 * Stand-in for the Flutter host's implementation of the event sink g_2 (obfuscated name). With no
 * Dart side to pass events to, it prints each event or error as one line to standard output.
 */
package a4;

public class h_2 implements g_2 {

    /** Sends one event to the stream. */
    public void b(Object event) {
        System.out.println("event " + event);
    }

    /** Sends an error to the stream. */
    public void a(String code, String message) {
        System.out.println("error " + code + " " + message);
    }
}
