/*
 * Declares a FastParser.a implementation for BigInteger, with an empty class body.
 */
package unnamed;

import com.google.android.gms.common.server.response.FastParser;

import java.math.BigInteger;

public final class BigIntegerParser implements FastParser.a<BigInteger> {
}
