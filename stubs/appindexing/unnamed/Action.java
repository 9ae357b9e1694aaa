/*
 * Stand-in for Google App Indexing (play-services-appindexing, which no registry here serves): a
 * plain no-op; nothing is sent and no result is used.
 */
package unnamed;

public final class Action {

    public static final class ActionBuilder {
        public ActionBuilder(String type) {
        }

        public ActionBuilder setObject(Thing thing) {
            return this;
        }

        public ActionBuilder setActionStatus(String status) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
