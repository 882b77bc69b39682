package com.selrobex.drasator.reasoning;

/**
 * <p>Enum the conveys the status of a particular proof.</p>
 * 
 */
public enum ProofType {

  /**
   * An expression that is asserted in the KB.
   */
  ASSERTED, 

  /**
   * An expression that used to be asserted in the KB.
   */
  NOT_ASSERTED, 

  /**
   * An inferred expression
   */
  INFERRED, 

  /**
   * An expression that used to be INFERRED.  This expression is no longer entailed by the current KB.
   */
  NOT_INFERRED, 

  /**
   * An expression used in an explanation that violates constraints.
   */
  VIOLATED;

}
