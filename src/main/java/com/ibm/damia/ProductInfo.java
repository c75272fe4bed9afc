package com.ibm.damia;

/**
 * Version information of the engine and of the flow dialect it compiles.
 */
public class ProductInfo {

    /**
     * Dialect version 2.0, in the form ExecutionContext.schemaVersionIsAtLeast takes.
     */
    public static final short[] SCHEMA_VERSION_2_0 = { 2, 0 };

    private static final ProductInfo instance = new ProductInfo();

    private ProductInfo() {
    }

    public static ProductInfo getInstance() {
        return instance;
    }

    /**
     * @return the version of the flow dialect that flows are migrated to
     */
    public String getSchemaVersionString() {
        return "2.0";
    }

    /**
     * @return the version of the engine
     */
    public String getFullVersionString() {
        return "2.0.0";
    }
}
