package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * List of parameters for the pipeline updates
 */
@JsonInclude (JsonInclude.Include.NON_NULL)
public class PipelineParams implements Serializable {
    // Primitive, so a missing full_refresh deserializes as false, and NON_NULL never omits it:
    // every serialized instance writes full_refresh.
    private boolean fullRefresh;

    /**
     * full_refresh (boolean, optional)
     *      If the update is a full refresh.
     * example: { "full_refresh": false }
     */
    @JsonProperty("full_refresh")
    public boolean getFullRefresh() {
        return fullRefresh;
    }

    /**
     * full_refresh (boolean, optional)
     *      If the update is a full refresh.
     * example: { "full_refresh": false }
     */
    @JsonProperty("full_refresh")
    public void setFullRefresh(boolean fullRefresh) {
        this.fullRefresh = fullRefresh;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof PipelineParams)) {
            return false;
        }

        PipelineParams otherPipelineParams = ((PipelineParams) other);

        return this.getFullRefresh() == otherPipelineParams.getFullRefresh();
    }

    @Override
    public int hashCode() {
        // 1 for true and 0 for false; this only has to agree with equals, which compares this one
        // flag.
        return this.getFullRefresh() ? 1
                                     : 0;
    }

    @Override
    public String toString() {
        return "PipelineParams{" +
               "fullRefresh=" + fullRefresh +
               '}';
    }
}
