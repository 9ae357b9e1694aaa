/*
 * Empty abstract base typed by an ApiRequest subtype, with no state or behaviour of its own.
 */
package unnamed;

public abstract class ResultHolder<R extends ApiRequest> {
}
