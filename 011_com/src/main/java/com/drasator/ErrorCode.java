package com.drasator;

public interface ErrorCode {
  /**
   * Declared from least to most severe, so ordinal order matches severity.
   */
  public enum Severity {
    WARNING("1"),
    OPERATION_FAILURE("2"),
    CRITICAL("3"),
    FATAL("4");

    private final String formattedVersion;
    Severity(final String theFormattedVersion) {
      formattedVersion = theFormattedVersion;
    }

    /**
     * Returns a single-digit string, "1" for WARNING through "4" for FATAL.
     */
    public String getEncodedString() {
      return formattedVersion;
    }
    
  }
    /**
     * The formatted error code.
     */
    public String getFormattedString();

    /**
     * Severity: one of warning, operation failure, critical or fatal;
     * each of these has its own encoded form.
     */
    public Severity getSeverity();

    /**
     * Get the 'kind' of error based on the category code.
     */
    public String getCategory();
}
