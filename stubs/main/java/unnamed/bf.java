// Stand-in for the constraint-layout solver's ArrayRow (bf), whose row update the served 1.1.3 keeps package-private.
package unnamed;

public class bf {
    final Variables d = new Variables();

    static final class Variables {
        private bf definition;

        /**
         * Marks the row as rewritten with the new definition of one of its variables.
         */
        void a(bf row, bf definition) {
            this.definition = definition;
        }
    }
}
