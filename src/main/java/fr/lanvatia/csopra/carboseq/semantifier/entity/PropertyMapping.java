/*
 * Pairs an application file name with a case-insensitive string-to-string map that callers fill
 * through getMapping.
 */
package fr.lanvatia.csopra.carboseq.semantifier.entity;

import java.util.TreeMap;

public class PropertyMapping {
    private String appFileName;
    private TreeMap<String, String> mapping;

    public PropertyMapping(String appFileName) {
        this.appFileName=appFileName;
        this.mapping = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Leaves both fields null, so getMapping returns null for such an instance.
     */
    public PropertyMapping() {
    }

    public String getAppFileName() {
        return appFileName;
    }

    public TreeMap<String, String> getMapping() {
        return mapping;
    }

    @Override
    public String toString() {
        return "PropertyMapping{" +
                "appFileName='" + appFileName + '\'' +
                ", mapping=" + mapping +
                '}';
    }
}
