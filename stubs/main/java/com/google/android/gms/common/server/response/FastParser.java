// Stand-in for Play services' FastParser (play-services-base, not served): only the per-type field parser interface the *Parser classes implement.
package com.google.android.gms.common.server.response;

public class FastParser {
    public interface a<O> {
    }
}
