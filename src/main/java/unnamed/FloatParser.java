package unnamed;

import com.google.android.gms.common.server.response.FastParser;

/**
 * Declares FastParser.a for Float values and adds no members.
 */
public final class FloatParser implements FastParser.a<Float> {
}
