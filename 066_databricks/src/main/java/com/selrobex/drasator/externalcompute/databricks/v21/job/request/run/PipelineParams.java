package com.selrobex.drasator.externalcompute.databricks.v21.job.request.run;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The PipelineParams defines a structure that contains parameters for a pipeline job run within a job run
 * request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PipelineParams implements Serializable {
    /**
     * A primitive boolean is never null, so NON_NULL never drops it: an unset value goes out as
     * full_refresh false.
     */
    private boolean fullRefresh;

    /**
     * Whether the pipeline run uses a full refresh.
     * @return (boolean) true use full refresh else false
     */
    @JsonProperty("full_refresh")
    public boolean getFullRefresh() { return fullRefresh; }

    @JsonProperty("full_refresh")
    public void setFullRefresh(boolean v) { this.fullRefresh = v; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PipelineParams)) return false;

        PipelineParams otherPipelineParams = (PipelineParams) other;

        return this.getFullRefresh() == otherPipelineParams.getFullRefresh();
    }

    @Override
    public int hashCode() {
        // Only two hash values are possible, 1 for true and 0 for false.
        return (getFullRefresh() ? 1 : 0);
    }

    @Override
    public String toString() {
        return "PipelineParams{" +
                "fullRefresh=" + fullRefresh +
                '}';
    }
}
