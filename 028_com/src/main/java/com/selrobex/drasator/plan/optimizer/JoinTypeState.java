/*
 * States a join algorithm can hold in join-restriction maps.
 */
package com.selrobex.drasator.plan.optimizer;

public enum JoinTypeState {
  ENABLED, DISABLED, NON_ADAPTIVE
}
