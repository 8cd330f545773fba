package unnamed;

/**
 * Single-field holder; comment stays null until assigned.
 */
public class Comment2 {
    public String comment;
}
