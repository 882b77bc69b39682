/*
 * Carries a jar task for Jackson: jarURI is written as jar_uri, mainClassName as main_class_name
 * and parameters as a list of strings. Any of them left null is dropped from the JSON. Equality
 * and the hash code compare all three, and the parameter lists are compared by element and order
 * through List.equals.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * A task that runs the main class of a jar with the given parameters.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SparkJarTask implements Serializable {
    private String jarURI;
    private String mainClassName;
    /**
     * The setter stores the list it is given, not a copy, so later changes made by the caller show
     * up in this task and in its hash code.
     */
    private List<String> parameters;

    @JsonProperty("jar_uri")
    public String getJarURI() {
        return jarURI;
    }

    @JsonProperty("jar_uri")
    public void setJarURI(String value) {
        this.jarURI = value;
    }

    @JsonProperty("main_class_name")
    public String getMainClassName() {
        return mainClassName;
    }

    @JsonProperty("main_class_name")
    public void setMainClassName(String value) {
        this.mainClassName = value;
    }

    @JsonProperty("parameters")
    public List<String> getParameters() {
        return parameters;
    }

    @JsonProperty("parameters")
    public void setParameters(List<String> value) {
        this.parameters = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SparkJarTask)) return false;
        SparkJarTask that = (SparkJarTask) other;
        return Objects.equals(jarURI, that.jarURI)
            && Objects.equals(mainClassName, that.mainClassName)
            && Objects.equals(parameters, that.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(jarURI, mainClassName, parameters);
    }
}
