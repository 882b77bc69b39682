/*
 * Describes a JAR task inside a run status: a main class name, a REPL flag, a JAR location and a
 * list of string parameters, each bound to a snake_case JSON key. Equality treats the parameter
 * list as a multiset and ignores order, and hashCode matches this by hashing the parameters as a
 * set.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

@JsonInclude(NON_NULL)
public class SparkJarTask implements Serializable {
    private String mainClassName;
    /**
     * Primitive boolean, so it is always written even under NON_NULL, and it reads as false when
     * the key is missing.
     */
    private boolean runAsRepl;
    private String jarURI;
    private List<String> parameters;

    @JsonProperty("main_class_name")
    public String getMainClassName() {
        return mainClassName;
    }

    @JsonProperty("main_class_name")
    public void setMainClassName(String value) {
        this.mainClassName = value;
    }

    @JsonProperty("run_as_repl")
    public boolean getRunAsRepl() {
        return runAsRepl;
    }

    @JsonProperty("run_as_repl")
    public void setRunAsRepl(boolean value) {
        this.runAsRepl = value;
    }

    @JsonProperty("jar_uri")
    public String getJarURI() {
        return jarURI;
    }

    @JsonProperty("jar_uri")
    public void setJarURI(String theJarURI) {
        jarURI = theJarURI;
    }

    @JsonProperty("parameters")
    public List<String> getParameters() {
        return parameters;
    }

    /**
     * Stores the caller's list itself, so changing that list afterwards changes this task's
     * equality and hash.
     */
    @JsonProperty("parameters")
    public void setParameters(List<String> theParameters) {
        parameters = theParameters;
    }

    /**
     * Checks the boolean first, then the two strings null-safely. The parameter lists must both be
     * null, or must hold the same elements the same number of times, since
     * CollectionUtils.isEqualCollection counts each element. For example, [a, b] equals [b, a],
     * but [a, a, b] does not equal [a, b, b], and a null list never equals an empty one.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof SparkJarTask)) {
            return false;
        }

        SparkJarTask otherSparkJarTask = (SparkJarTask) other;

        if (getRunAsRepl() != otherSparkJarTask.getRunAsRepl()) {
            return false;
        }
        if (getMainClassName() != null ? !getMainClassName().equals(otherSparkJarTask.getMainClassName()) : otherSparkJarTask.getMainClassName() != null) {
            return false;
        }
        if (getJarURI() != null ? !getJarURI().equals(otherSparkJarTask.getJarURI()) : otherSparkJarTask.getJarURI() != null) {
            return false;
        }
        // parameters are compared irrespective of order
        return getParameters() != null ? otherSparkJarTask.getParameters() != null && CollectionUtils.isEqualCollection(getParameters(), otherSparkJarTask.getParameters()) : otherSparkJarTask.getParameters() == null;
    }

    @Override
    public int hashCode() {
        int result = getMainClassName() != null ? getMainClassName().hashCode() : 0;
        result = 31 * result + (getRunAsRepl() ? 1 : 0);
        result = 31 * result + (getJarURI() != null ? getJarURI().hashCode() : 0);
        // A HashSet drops order and duplicates, so every pair that equals accepts gets the same
        // hash; [a, a, b] and [a, b, b] share a hash without being equal, and an empty list adds
        // 0, just like null.
        result = 31 * result + (getParameters() != null ? new HashSet<>(getParameters()).hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SparkJarTask{" +
                "mainClassName='" + mainClassName + '\'' +
                ", runAsRepl=" + runAsRepl +
                ", jarURI='" + jarURI + '\'' +
                ", parameters=" + parameters +
                '}';
    }
}
