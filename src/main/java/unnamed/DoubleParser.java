package unnamed;

import com.google.android.gms.common.server.response.FastParser;

/**
 * Declares FastParser.a for Double values and adds no members.
 */
public final class DoubleParser implements FastParser.a<Double> {
}
