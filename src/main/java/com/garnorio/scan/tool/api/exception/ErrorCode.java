/*
 * Fixed catalogue of scan errors, each pairing an ErrorCategory, a numeric code unique only within
 * its category, and a description. The constructor validates the format and builds a label from
 * the category code and the number; because it runs while the enum class initializes, one
 * malformed constant would make the whole enum fail to load.
 */
package com.garnorio.scan.tool.api.exception;

public enum ErrorCode {

    /**
     * Numbers restart at 1001 in every category, so the same errorCode string appears under
     * several categories; use the label or the constant itself to tell them apart.
     */
    ERR01_1001(ErrorCategory.EXTERNAL_COMMUNICATION, "1001", "ScanCLI REST communication error"),
    ERR01_1002(ErrorCategory.EXTERNAL_COMMUNICATION, "1002", "Host name could not be resolved"),
    ERR01_1003(ErrorCategory.EXTERNAL_COMMUNICATION, "1003", "ScanCLI Host connection error"),

    ERR02_1001(ErrorCategory.INTERNAL_COMMUNICATION, "1001", "Unknown Connection error"),

    ERR03_1001(ErrorCategory.RESOURCE_ALLOCATION, "1001", "Failed to establish the validity of the server's certificate"),
    ERR03_1002(ErrorCategory.RESOURCE_ALLOCATION, "1002", "Failed to establish a secure connection to the server"),
    ERR03_1003(ErrorCategory.RESOURCE_ALLOCATION, "1003", "Failed to verify the server certificate for host"),
    ERR03_1004(ErrorCategory.RESOURCE_ALLOCATION, "1004", "Unable to secure the connection to the host"),
    ERR03_1005(ErrorCategory.RESOURCE_ALLOCATION, "1005", "File not found"),

    ERR04_1001(ErrorCategory.INTERNAL_ERROR, "1001", "Unable to update scan status"),
    ERR04_1002(ErrorCategory.INTERNAL_ERROR, "1002", "Unable to persist results to scan database"),
    ERR04_1003(ErrorCategory.INTERNAL_ERROR, "1003", "Unrecognized error"),
    ERR04_1004(ErrorCategory.INTERNAL_ERROR, "1004", "Failed to run the scan."),
    ERR04_1005(ErrorCategory.INTERNAL_ERROR, "1005", "FS scan waiting period was surpassed"),

    ERR05_1001(ErrorCategory.EXTERNAL_ERROR, "1001", "Cannot create output directory"),
    ERR05_1002(ErrorCategory.EXTERNAL_ERROR, "1002", "Username missing"),
    ERR05_1003(ErrorCategory.EXTERNAL_ERROR, "1003", "Authorization failure"),
    ERR05_1004(ErrorCategory.EXTERNAL_ERROR, "1004", "Bad exclude file"),
    ERR05_1005(ErrorCategory.EXTERNAL_ERROR, "1005", "Provided bdio archive has wrong format"),
    ERR05_1006(ErrorCategory.EXTERNAL_ERROR, "1006", "Failed exclude file"),
    ERR05_1007(ErrorCategory.EXTERNAL_ERROR, "1007", "Failed global exclude file"),
    ERR05_1008(ErrorCategory.EXTERNAL_ERROR, "1008", "Invalid key store"),
    ERR05_1009(ErrorCategory.EXTERNAL_ERROR, "1009", "Failed key store"),
    ERR05_1010(ErrorCategory.EXTERNAL_ERROR, "1010", "Certificate password missing"),
    ERR05_1011(ErrorCategory.EXTERNAL_ERROR, "1011", "Invalid certificate password"),
    ERR05_1012(ErrorCategory.EXTERNAL_ERROR, "1012", "Failed key pair"),
    ERR05_1013(ErrorCategory.EXTERNAL_ERROR, "1013", "Invalid dry run file"),
    ERR05_1014(ErrorCategory.EXTERNAL_ERROR, "1014", "Server scan was not found."),
    ERR05_1015(ErrorCategory.EXTERNAL_ERROR, "1015", "Server scan is in error state."),
    ERR05_1016(ErrorCategory.EXTERNAL_ERROR, "1016", "Authorization failure."),

    ERR06_1001(ErrorCategory.STOPPED_BY_USER, "1001", "Scan Stopped by user");

    private final String errorCode;
    private final ErrorCategory errorCategory;
    private final String label;
    private final String errorDescription;

    private ErrorCode(
            ErrorCategory errorCategory,
            String errorCode,
            String errorDescription) {

        String categoryCode = errorCategory.getCategoryCode();
        // The number must consist only of digits, at least one, and the category code must contain
        // ERR anywhere in it; for example "1001" under ERR01 passes, while "10a1" fails.
        if (errorCode.matches("[0-9]+") && categoryCode.contains("ERR")) {
            this.errorCode = errorCode;
            this.errorCategory = errorCategory;
            // For ERR01_1001 this gives "ERR01" + "_" + "1001" = "ERR01_1001"; each label here
            // matches its constant's name.
            this.label = categoryCode + "_" + errorCode;
            this.errorDescription = errorDescription;
        } else {
            throw new IllegalArgumentException("Illegal error code format for error code: " + errorCode + "and errorCategory code: " + categoryCode);
        }

    }

    /**
     * Returns only the numeric part, such as "1001", which alone does not identify the error;
     * getLabel includes the category.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public ErrorCategory getErrorCategory() {
        return errorCategory;
    }

    public String getLabel() {
        return label;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
