/*
 * Exposes an artist id, a bundle source of type ArtistColours, and a subtitle.
 */
package unnamed;

public interface BundlesHost {
    Integer getArtistId();

    ArtistColours getBundleSource();

    String getSubtitle();
}
