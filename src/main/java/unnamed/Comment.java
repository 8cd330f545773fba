package unnamed;

/**
 * A comment on a post (nid), or a reply to another comment (pid; 0 for a comment on the post).
 */
public class Comment {
    public int id;
    public int nid;
    public int pid;
    public int uid;
    public String username;
    public String content;
    public int children;
    /** In seconds, as the API gives it. */
    public long created;

    public int getId() {
        return id;
    }

    public int getNid() {
        return nid;
    }

    public int getPid() {
        return pid;
    }

    public int getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getContent() {
        return content;
    }

    public int getChildren() {
        return children;
    }

    public long getCreated() {
        return created;
    }

}
