package result;

/**
 * Result of a file operation, as reported to its listener.
 */
public enum OperationResult {
    EXITO,
    ERROR,
    FALTAN_PERMISOS,
    OPERACION_ABORTADA,
    CONFLICTO_NOMBRE
}
