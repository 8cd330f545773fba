package unnamed;

import com.google.android.gms.common.server.response.FastParser;

/**
 * Declares FastParser.a for Integer values and adds no members.
 */
public final class IntegerParser implements FastParser.a<Integer> {
}
