/*
 * Stand-in for the Flutter host's event sink of a stream (the engine's type under its obfuscated
 * name). The plug-in only holds it and casts it to h_2, the host's implementation.
 */
package a4;

public interface g_2 {
}
