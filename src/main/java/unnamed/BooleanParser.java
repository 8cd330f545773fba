/*
 * Declares a FastParser.a implementation typed to Boolean, adding no members of its own.
 */
package unnamed;

import com.google.android.gms.common.server.response.FastParser;

public final class BooleanParser implements FastParser.a<Boolean> {
}
