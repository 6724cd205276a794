/*
 * Stand-in for the Flutter host's reply to a method call (the engine's type under its obfuscated
 * name). The host hands it to the plug-in; success delivers the call's answer.
 */
package a4;

public interface q_2 {

    void success(Object result);
}
