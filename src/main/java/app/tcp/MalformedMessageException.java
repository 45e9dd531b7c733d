package app.tcp;

/**
 * A frame from the server that does not follow the protocol, or a stream that ended inside one.
 */
public class MalformedMessageException extends Exception {
}
