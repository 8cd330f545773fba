/*
 * Data holder for one poll option: id, text, vote count and weight.
 */
package unnamed;

public class PollChoice {
    public Integer id;
    public String text;
    public Integer votes;
    public Integer weight;
}
