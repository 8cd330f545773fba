/*
 * Declares a FastParser.a implementation typed to String, with no members.
 */
package unnamed;

import com.google.android.gms.common.server.response.FastParser;

public final class StringParser implements FastParser.a<String> {
}
