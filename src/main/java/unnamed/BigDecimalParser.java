/*
 * Declares a FastParser.a implementation for BigDecimal with no members of its own.
 */
package unnamed;

import com.google.android.gms.common.server.response.FastParser;

import java.math.BigDecimal;

public final class BigDecimalParser implements FastParser.a<BigDecimal> {
}
