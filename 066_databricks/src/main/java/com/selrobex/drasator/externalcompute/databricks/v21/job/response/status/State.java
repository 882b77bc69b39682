/*
 * Holds the state part of a run status: a life-cycle string, a result string, a
 * cancelled-or-timed-out flag and a message, with equals and hashCode based on the values of all
 * four.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

@JsonInclude(NON_NULL)
public class State implements Serializable {
    private String lifeCycleState;
    private String resultState;
    /**
     * Primitive, so a missing key reads as false and the flag is always written out.
     */
    private boolean userCancelledOrTimedout;
    /**
     * Starts as the empty string rather than null, so a response without state_message keeps it
     * empty, and NON_NULL still writes it back. Only setStateMessage(null) or a JSON null makes it
     * null.
     */
    private String stateMessage = "";

    @JsonProperty("life_cycle_state")
    public String getLifeCycleState() { return lifeCycleState; }
    @JsonProperty("life_cycle_state")
    public void setLifeCycleState(String value) { this.lifeCycleState = value; }

    @JsonProperty("result_state")
    public String getResultState() { return resultState; }
    @JsonProperty("result_state")
    public void setResultState(String value) { this.resultState = value; }

    @JsonProperty("user_cancelled_or_timedout")
    public boolean getUserCancelledOrTimedout() { return userCancelledOrTimedout; }
    @JsonProperty("user_cancelled_or_timedout")
    public void setUserCancelledOrTimedout(boolean value) { this.userCancelledOrTimedout = value; }

    @JsonProperty("state_message")
    public String getStateMessage() { return stateMessage; }
    @JsonProperty("state_message")
    public void setStateMessage(String value) { this.stateMessage = value; }

    /**
     * Checks the flag first, then the three strings with the null-safe test. The message is
     * compared too, so two states with the same life-cycle and result but different text are
     * unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof State)) {
            return false;
        }

        State otherStats = (State) other;

        if (getUserCancelledOrTimedout() != otherStats.getUserCancelledOrTimedout()) {
            return false;
        }
        if (getLifeCycleState() != null ? !getLifeCycleState().equals(otherStats.getLifeCycleState()) : otherStats.getLifeCycleState() != null) {
            return false;
        }
        if (getResultState() != null ? !getResultState().equals(otherStats.getResultState()) : otherStats.getResultState() != null) {
            return false;
        }
        return getStateMessage() != null ? getStateMessage().equals(otherStats.getStateMessage()) : otherStats.getStateMessage() == null;
    }

    @Override
    public int hashCode() {
        // Folds the four fields in declaration order with the factor 31, over the same fields that
        // equals compares; a null string adds 0.
        int result = getLifeCycleState() != null ? getLifeCycleState().hashCode() : 0;
        result = 31 * result + (getResultState() != null ? getResultState().hashCode() : 0);
        result = 31 * result + (getUserCancelledOrTimedout() ? 1 : 0);
        result = 31 * result + (getStateMessage() != null ? getStateMessage().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "State{" +
                "lifeCycleState='" + lifeCycleState + '\'' +
                ", resultState='" + resultState + '\'' +
                ", userCancelledOrTimedout=" + userCancelledOrTimedout +
                ", stateMessage='" + stateMessage + '\'' +
                '}';
    }
}
