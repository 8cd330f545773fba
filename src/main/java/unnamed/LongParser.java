package unnamed;

import com.google.android.gms.common.server.response.FastParser;

/**
 * Declares FastParser.a for Long values and adds no members.
 */
public final class LongParser implements FastParser.a<Long> {
}
