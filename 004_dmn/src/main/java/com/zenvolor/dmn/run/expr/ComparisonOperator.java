/*
 * Contract for a two-argument comparison that returns a DmnLogical for lhs against rhs.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnLogical;

public interface ComparisonOperator {

	DmnLogical eval(DmnObject lhs, DmnObject rhs);

}
