package conflicts;

/**
 * Thrown when the target name of a file operation already exists.
 */
public class NameConflictException extends RuntimeException {
}
