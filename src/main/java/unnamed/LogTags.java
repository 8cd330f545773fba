/*
 * Builds log tags by putting the eight-character "MediaApp" prefix in front of a class's simple
 * name and cutting long names short.
 */
package unnamed;

public final class LogTags {
    private static final int PREFIX_LENGTH;

    static {
        PREFIX_LENGTH = 8;
    }

    // Prefix plus suffix is kept below 23 characters.
    private static String buildTag(String suffix) {
        if (suffix.length() > 23 - PREFIX_LENGTH) {
            // Names longer than 15 characters are cut to 14; for example, a 20-character name
            // keeps 14 characters, giving a 22-character tag.
            return "MediaApp" + suffix.substring(0, 23 - PREFIX_LENGTH - 1);
        }
        return "MediaApp" + suffix;
    }

    public static String getTag(Class cls) {
        return buildTag(cls.getSimpleName());
    }
}
