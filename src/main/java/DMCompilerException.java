/**
 * Error raised by DMCompiler and DMSerialCommLib; the type text is what the GUIs print as
 * "ERROR: (type)".
 */
@SuppressWarnings("serial")
public class DMCompilerException extends Exception {

    /**
     * The type text given at construction, kept apart from getMessage so callers can print it
     * alone.
     */
    private String exceptionType;

    public DMCompilerException(String exceptionType) {
        super(exceptionType);
        this.exceptionType = exceptionType;
    }

    public DMCompilerException(String exceptionType, Throwable cause) {
        super(exceptionType, cause);
        this.exceptionType = exceptionType;
    }

    public String getExceptionType() {
        return exceptionType;
    }
}
