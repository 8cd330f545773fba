/*
 * Data holder whose one field carries the comment text.
 */
package unnamed;

public class CommentBody {
    public String comment;
}
